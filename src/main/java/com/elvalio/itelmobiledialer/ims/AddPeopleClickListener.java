package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Opens the people picker to add members (request 1001). A one-to-one chat becomes a new group.
 */
final class AddPeopleClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    AddPeopleClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.optionsPanel.setVisibility(View.GONE);
        Intent intent = new Intent(activity, IMSPeopleSelectionActivity.class);
        intent.putExtra("showgroupname", !SendMessageActivity.isGroup);
        activity.startActivityForResult(intent, 1001);
    }
}
