/*
 * Dialog button handler that sends an SMS invite to one number typed into the dialog's EditText.
 * It does not send the SMS itself. Instead it sends a local dialerguiintent broadcast with a
 * sendsms extra, the number as a one-element to1 array and the invite text from sms_content.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class SmsInviteClickListener implements OnClickListener {

    final InviteFriendsActivity activity;
    final EditText input;

    SmsInviteClickListener(InviteFriendsActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String number = input.getText().toString();
        // An empty field sends nothing.
        if (number.length() != 0) {
            String[] to1 = {number};

            Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            i.putExtra("sendsms", "");
            i.putExtra("to1", to1);
            i.putExtra("compose", activity.getString(R.string.sms_content));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
        }
    }
}
