/*
 * Checks the invite screen's SMS path. A test receiver on the GUI-to-service action captures each
 * intent the screen broadcasts, and dialogs are reached through ShadowAlertDialog. With no contact
 * checked the screen asks for a number and broadcasts a send request. With contacts checked
 * through the list fragment's adapter, it keeps their row ids and asks for confirmation with a
 * message addressed to the selected contacts.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    @Test
    public void smsInviteToATypedNumberAsksTheServiceToSendIt() {
        InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        // Filled on the main thread when the looper is idled, so it is read only after that idle.
        final ArrayList<Intent> sent = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // No contact checked: the screen asks for one number.
        activity.findViewById(R.id.invite_by_sms).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("15550100001");
        // Confirming the dialog with its positive button sends the typed number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, sent.size());
        // The request is marked by a "sendsms" extra with an empty value; the recipients travel as
        // a string array under "to1" and the text is the app's sms_content string.
        assertEquals("", sent.get(0).getStringExtra("sendsms"));
        assertArrayEquals(new String[]{"15550100001"}, sent.get(0).getStringArrayExtra("to1"));
        assertEquals(activity.getString(R.string.sms_content), sent.get(0).getStringExtra("compose"));
    }

    @Test
    public void checkedContactsAreKeptByIdAndInvitedTogether() {
        InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        InviteFriendsFragment list = (InviteFriendsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.invite_friends_fragment);
        // Two rows with ids 7 and 9, at positions 0 and 1, and no photo.
        MatrixCursor contacts = new MatrixCursor(new String[]{"_id", "display_name", "photo_id"});
        contacts.addRow(new Object[]{7L, "Ann", null});
        contacts.addRow(new Object[]{9L, "Bob", null});
        list.adapter.swapCursor(contacts);
        ListView rows = (ListView) activity.findViewById(android.R.id.list);
        // Laying the list out at 480 by 800 makes it create row views, so the checkboxes can be
        // reached by position.
        rows.layout(0, 0, 480, 800);

        ((CheckBox) rows.getChildAt(1).findViewById(R.id.invite)).setChecked(true);
        // Selection is kept by row id, not by position: checking position 1 gives id 9.
        assertEquals(Collections.singletonList(9L), list.adapter.getSelectedIds());
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.invite)).setChecked(false);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.invite)).setChecked(true);
        // Unchecking removes the id, so after the switch only 7 remains.
        assertEquals(Collections.singletonList(7L), list.adapter.getSelectedIds());

        // With a selection, the SMS button shows a confirmation message to the selected contacts
        // instead of asking for a number.
        activity.findViewById(R.id.invite_by_sms).performClick();
        assertEquals(activity.getString(R.string.invite_sms_to_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
