/*
 * Opens the contacts provider's phone picker from the input fragment for the notification number;
 * the picked number comes back to that fragment's onActivityResult.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Picks a contact's phone number for the notification number (request 12323).
 */
final class NotificationPickerClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    NotificationPickerClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Request code 12323 keeps this pick apart from the transaction number pick, which uses
        // 12321.
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 12323);
    }
}
