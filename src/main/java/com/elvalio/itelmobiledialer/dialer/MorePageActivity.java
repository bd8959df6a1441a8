package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

/**
 * The More tab: a grid of icons for the screens that have no other way in. Each opens inside the
 * tab host, over this page.
 */
public class MorePageActivity extends Activity {

    /** Side of a square grid cell, in pixels: a third of the screen width (more_page has 3 columns). */
    int itemSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_page);
        GridView grid = (GridView) findViewById(R.id.more_grid);
        itemSize = getResources().getDisplayMetrics().widthPixels / 3;

        ArrayList<MorePageItem> items = new ArrayList<MorePageItem>();
        items.add(new MorePageItem(R.drawable.more_settings, R.string.more_settings,
                new Intent(this, SettingsActivity.class)));
        items.add(new MorePageItem(R.drawable.more_invite, R.string.more_invite,
                new Intent(this, InviteFriendsActivity.class)));
        items.add(new MorePageItem(R.drawable.more_money, R.string.more_money,
                new Intent(this, MoneyTransferActivity.class)));
        grid.setAdapter(new MorePageAdapter(this, items));
    }

    final void performAction(Intent action) {
        ((RootActivity) getParent()).openInTab(action);
    }
}
