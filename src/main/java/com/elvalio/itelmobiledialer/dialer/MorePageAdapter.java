/*
 * Supplies MorePageItem entries to an AbsListView as square cells, each showing an icon and a
 * label. getView inflates a cell only when no recycled view is passed in. It sizes the cell to the
 * activity's itemSize and the icon to about half of that, and keeps the child views in a
 * MorePageViewHolder tag. Every call then refreshes the icon, label and action from the item at
 * that position and sets a MenuIconClickListener for this adapter on the icon.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

final class MorePageAdapter extends BaseAdapter {

    private ArrayList items;
    final MorePageActivity activity;


    /**
     * items is kept by reference, and its entries must be MorePageItem for getMenuItem's cast to
     * succeed.
     */
    public MorePageAdapter(MorePageActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return getMenuItem(position);
    }

    private MorePageItem getMenuItem(int position) {
        return (MorePageItem) items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position serves as the id, so an id follows the slot, not the item.
        return position;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {

        View cell;

        MorePageViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            cell = inflater.inflate(R.layout.morepage_item_layout, null);
            cell.setLayoutParams(new AbsListView.LayoutParams(activity.itemSize, activity.itemSize));
            viewHolder = new MorePageViewHolder();
            viewHolder.label = (TextView) cell.findViewById(R.id.menu_icon_text);
            viewHolder.icon = (ImageView) cell.findViewById(R.id.menu_icon);
            // Icon takes half of the cell size
            int iconSize = activity.itemSize - activity.itemSize / 2;
            // With itemSize 150 the icon is 150 - 75 = 75. With 151 it is 151 - 75 = 76, because
            // the integer half rounds down and the remainder rounds up.
            viewHolder.icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            cell.setTag(viewHolder);
        } else {
            cell = convertView;
            viewHolder = (MorePageViewHolder) cell.getTag();

        }
        viewHolder.icon.setImageResource(getMenuItem(pos).iconResId);
        viewHolder.label.setText(getMenuItem(pos).label);
        // action is refreshed together with icon and label, so a recycled cell never keeps the
        // previous item's action.
        viewHolder.action = getMenuItem(pos).action;
        viewHolder.icon.setOnClickListener(new MenuIconClickListener(this));

        return cell;
    }


}
