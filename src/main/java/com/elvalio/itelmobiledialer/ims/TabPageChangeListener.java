/*
 * Keeps the three tab headers of IMSFragmentActivity in step with the ViewPager page. The selected
 * tab gets its "selected" background and white text, and the other two get plain backgrounds and
 * black text. The action buttons are shown on pages 0 and 1 and hidden on page 2. Scroll state
 * changes are also used to leave the selection modes of the messages and group messages fragments.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
    final IMSFragmentActivity activity;

    TabPageChangeListener(IMSFragmentActivity activity)
    {
        this.activity = activity;
    }

    public final void onPageSelected(int position)
    {
        switch(position)
        {
        case 0:
            activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
            activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
            activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
            activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.white));
            activity.groupMessagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
            activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.black));
            // Pages 0 and 1 show the action buttons, and only page 2 hides them.
            IMSFragmentActivity.showActionButtons(activity);
            return;

        case 1:
            activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
            activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
            activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
            activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
            activity.groupMessagesTab.setTextColor(activity.getResources().getColor(android.R.color.white));
            activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.black));
            IMSFragmentActivity.showActionButtons(activity);
            return;

        case 2:
            activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
            activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
            activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
            activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
            activity.groupMessagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
            activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.white));
            IMSFragmentActivity.hideActionButtons(activity);
            return;

        default:
            return;
        }
    }

    public final void onPageScrolled(int position, float positionOffset, int offsetPixels)
    {
    }

    public final void onPageScrollStateChanged(int i)
    {
        // The values are ViewPager's scroll states: 0 is idle, 1 is dragging, and 2, settling,
        // falls to the default and does nothing.
        switch(i)
        {
        default:
            return;

        case 0:
            // When the pager comes to rest, the messages list leaves selection mode.
            activity.messagesFragment.exitSelectionMode();
            return;

        case 1:
            // As soon as a drag starts, group selection mode is turned off.
            activity.groupMessagesFragment.disableSelectionMode();
            return;
        }
    }
}
