/*
 * Gets the email address of each checked contact from InviteFriendsActivity.selectedContactData.
 * It then passes all of them, with the invite subject and body strings, to whichever app handles
 * ACTION_SEND.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Dialog OK handler that opens an email composer with the invite for the checked contacts'
 * addresses.
 */
final class ContactsEmailInviteListener implements DialogInterface.OnClickListener {

    final InviteFriendsActivity activity;

    ContactsEmailInviteListener(InviteFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] emails = activity.selectedContactData(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS);
        // If no addresses are found, because nothing is checked or no checked contact has an
        // email, the dialog closes and no activity is started.
        if (emails.length != 0) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
            i.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.email_content));
            // EXTRA_EMAIL takes an array of recipients, so every address goes into a single
            // message.
            i.putExtra(Intent.EXTRA_EMAIL, emails);
            activity.startActivity(i);
        }
    }
}
