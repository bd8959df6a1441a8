/*
 * Dialogs are built by id through onCreateDialog, and each has a Cancel button. Their OK listeners
 * get recipients from selectedContactData, which runs one ContactsContract query per checked
 * contact id to turn it into a number or address. Starting values for the info text and
 * registration icon come from SIPProvider's static fields. From onCreate to onDestroy the dialpad
 * broadcast keeps them current.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ScrollStateListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

/**
 * Invite friends: the contacts list (InviteFriendsFragment) and its invite dialogs, by SMS through
 * the service or by email, to the checked contacts or to one typed number or address.
 */
public class InviteFriendsActivity extends FragmentActivity {

    static ScrollStateListener scrollListener;
    static Context appContext;
    /** The checked contact ids (boxed Long), as the list's adapter keeps them. */
    ArrayList selectedContacts = new ArrayList();
    /**
     * Unregistered in onDestroy so that LocalBroadcastManager no longer holds this activity.
     */
    private final BroadcastReceiver dialpadReceiver = new InviteUpdateReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends);
        // onCreate already runs on the UI thread, so runOnUiThread runs these runnables at once
        // with the values SIPProvider holds now.
        runOnUiThread(new InviteInfoRunnable(this, SIPProvider.infoText));
        runOnUiThread(new InviteStatusRunnable(this, SIPProvider.registered ? R.drawable.active : R.drawable.inactive));
        // The receiver is registered after the starting values are shown, so the starting snapshot
        // cannot overwrite a later update.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    /** 101/102: SMS/email to the checked contacts; 103/104: to one typed number/address. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // All four dialogs share this Cancel button; its null listener just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setNegativeButton(android.R.string.cancel, null);
        switch (id) {
            case 101:
                return builder.setMessage(R.string.invite_sms_to_selected)
                        .setPositiveButton(android.R.string.ok, new ContactsSmsInviteListener(this)).create();
            case 102:
                return builder.setMessage(R.string.invite_email_to_selected)
                        .setPositiveButton(android.R.string.ok, new ContactsEmailInviteListener(this)).create();
            case 103:
                // The same EditText is both shown in the dialog and handed to the OK listener.
                EditText number = new EditText(this);
                number.setInputType(InputType.TYPE_CLASS_PHONE);
                return builder.setTitle(R.string.invite_enter_number).setView(number)
                        .setPositiveButton(android.R.string.ok, new SmsInviteClickListener(this, number)).create();
            case 104:
                EditText address = new EditText(this);
                address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                return builder.setTitle(R.string.invite_enter_email).setView(address)
                        .setPositiveButton(android.R.string.ok, new EmailInviteClickListener(this, address)).create();
            // Any other id goes to the base class, which returns no dialog.
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The values of one data column (a phone number, an email address) of each checked contact,
     * read from a ContactsContract data table.
     */
    final String[] selectedContactData(Uri table, String column) {
        ArrayList<String> values = new ArrayList<String>();
        // Each id is a boxed Long. String.valueOf turns it into the text of the selection
        // argument, so 42 becomes "42".
        for (Object id : selectedContacts) {
            // try-with-resources closes every cursor, even when reading it throws.
            try (Cursor c = getContentResolver().query(table, new String[]{column},
                    "contact_id = ?", new String[]{String.valueOf(id)}, null)) {
                // Only the first row of each contact is used. A contact with two numbers adds one
                // value and a contact with none adds nothing, so the result can be shorter than
                // the selection.
                if (c != null && c.moveToFirst()) {
                    values.add(c.getString(0));
                }
            }
        }
        // An empty selection gives an empty array, which both OK listeners treat as nothing to
        // send.
        return values.toArray(new String[0]);
    }
}
