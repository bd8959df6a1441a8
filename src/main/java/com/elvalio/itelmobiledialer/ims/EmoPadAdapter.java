/*
 * Grid adapter with one square image per emoticon entry. A tap does not pass the entry itself: it
 * passes the cell's position to the fragment's emoListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.EmoticonEntry;

import java.util.List;

/**
 * One picture per emoticon; a tap hands its index to the fragment's host.
 */
final class EmoPadAdapter extends BaseAdapter {
    final EmoPadFragment fragment;
    /**
     * Raw list; getView casts each element to EmoticonEntry.
     */
    final List emoticons;

    EmoPadAdapter(EmoPadFragment fragment, List emoticons) {
        this.fragment = fragment;
        this.emoticons = emoticons;
    }

    @Override
    public int getCount() {
        return emoticons.size();
    }

    @Override
    public Object getItem(int position) {
        return emoticons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are cast straight to ImageView, because this adapter creates only
        // ImageViews.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(parent.getContext());
            // 40 dp converted to pixels, e.g. density 2.0 gives 80 px per side.
            int size = (int) (40 * parent.getResources().getDisplayMetrics().density);
            view.setLayoutParams(new GridView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        view.setImageResource(((EmoticonEntry) emoticons.get(position)).drawableId);
        view.setContentDescription(((EmoticonEntry) emoticons.get(position)).text);
        // A fresh listener is set on each bind, capturing this position, so a recycled cell
        // reports the entry it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (fragment.emoListener != null) {
                    fragment.emoListener.insertEmoticon(position);
                }
            }
        });
        return view;
    }
}
