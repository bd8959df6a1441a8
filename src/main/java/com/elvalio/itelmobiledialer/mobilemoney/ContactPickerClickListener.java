/*
 * Opens the contacts provider's phone picker from the input fragment; the picked number comes back
 * to that fragment's onActivityResult.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Picks a contact's phone number for the transaction number (request 12321).
 */
final class ContactPickerClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    ContactPickerClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Request code 12321 tells this pick apart from the notification number pick, which uses
        // 12323.
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 12321);
    }
}
