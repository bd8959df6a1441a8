/*
 * Gets the phone number of each checked contact from selectedContactData. It sends them on the
 * same dialer GUI intent action that the dialpad uses to start calls, marked by the sendsms key.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Dialog OK handler that asks the service, by local broadcast, to send the invite SMS to the
 * checked contacts' numbers.
 */
final class ContactsSmsInviteListener implements DialogInterface.OnClickListener {

    final InviteFriendsActivity activity;

    ContactsSmsInviteListener(InviteFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] to1 = activity.selectedContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER);
        // Nothing is broadcast when no checked contact has a number, so this path never sends an
        // empty recipient list.
        if (to1.length != 0) {
            Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            i.putExtra("sendsms", "");
            // to1 carries the recipients as a String array, and compose carries the message text.
            i.putExtra("to1", to1);
            i.putExtra("compose", activity.getString(R.string.sms_content));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
        }
    }
}
