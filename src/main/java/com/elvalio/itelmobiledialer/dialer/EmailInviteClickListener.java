/*
 * Dialog button handler that invites one address typed into the dialog's EditText. It builds an
 * ACTION_SEND plain-text intent with its subject and body from string resources and the address as
 * the recipient, then starts it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class EmailInviteClickListener implements OnClickListener {
    final InviteFriendsActivity activity;
    final EditText input;

    EmailInviteClickListener(InviteFriendsActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String email = input.getText().toString();
        // An empty field sends nothing.
        if (email.length() != 0) {
            String[] emails = {email};
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
            i.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.email_content));
            // EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
            i.putExtra(Intent.EXTRA_EMAIL, emails);
            activity.startActivity(i);
        }
    }
}
