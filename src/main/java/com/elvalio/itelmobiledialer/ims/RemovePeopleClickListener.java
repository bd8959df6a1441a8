package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Opens the people picker over the group's members to pick those to remove (request 1002).
 */
final class RemovePeopleClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    RemovePeopleClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.optionsPanel.setVisibility(View.GONE);
        Intent intent = new Intent(activity, IMSPeopleSelectionActivity.class);
        intent.putExtra("members", activity.selectedNumbers);
        activity.startActivityForResult(intent, 1002);
    }
}
