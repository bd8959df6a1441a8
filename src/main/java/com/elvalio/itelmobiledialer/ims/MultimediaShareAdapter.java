/*
 * Supplies the four icons of the media share grid, one ImageButton per entry of iconResIds. Each
 * button gets a ShareOptionClickListener that carries this adapter and the button's position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class MultimediaShareAdapter extends BaseAdapter
{
    /**
     * The array order fixes the positions: 0 is the camera icon and 3 the collection icon, and
     * these indices reach the click listener.
     */
    public Integer[] iconResIds = { R.drawable.device_access_camera, R.drawable.device_access_video, R.drawable.ic_content_picture, R.drawable.collections_collection};
    private Context  context;
    final MultimediaShareFragment fragment;

    public MultimediaShareAdapter(MultimediaShareFragment multimediaSharefragment, Context context)
    {
        super();
        fragment = multimediaSharefragment;
        this.context = context;
    }

    public final int getCount()
    {
        return iconResIds.length;
    }

    public final Object getItem(int position)
    {
        return iconResIds[position];
    }

    public final long getItemId(int position)
    {
        // Every item reports id 0.
        return 0L;
    }

    public final View getView(int position, View view, ViewGroup parent)
    {
        // A new view is inflated on every call; the view passed in for reuse is ignored.
        view = LayoutInflater.from(context).inflate(R.layout.multimedia_sharing_grid_item, parent, false);
        ImageButton button = (ImageButton)view.findViewById(R.id.sharing_icon);
        button.setImageResource(iconResIds[position]);
        button.setOnClickListener(new ShareOptionClickListener(this, position));
        return view;
    }
}
