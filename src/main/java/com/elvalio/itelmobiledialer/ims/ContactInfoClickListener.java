package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The contact bar opens the members dialog: the group's members, or the one chat partner.
 */
final class ContactInfoClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ContactInfoClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String[] numbers = SendMessageActivity.isGroup ? activity.selectedNumbers
                : new String[]{SendMessageActivity.phoneNumber};
        SendMessageActivity.showMembersDialog(activity, numbers);
    }
}
