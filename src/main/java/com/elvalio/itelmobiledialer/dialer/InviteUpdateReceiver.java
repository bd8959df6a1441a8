/*
 * Handles the update_info and update_registration_image keys, the same ones the dialpad receiver
 * reads. Each key becomes a runnable posted to the activity's UI thread: one sets the info text,
 * the other sets the status icon chosen from the boolean.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The service's dialpad updates that the invite screen shows too: info text and registration state.
 */
final class InviteUpdateReceiver extends BroadcastReceiver {

    final InviteFriendsActivity activity;

    InviteUpdateReceiver(InviteFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String prefix = "com.elvalio.itelmobiledialer.message.";
        if (intent.hasExtra(prefix + "update_info")) {
            activity.runOnUiThread(new InviteInfoRunnable(activity, intent.getStringExtra(prefix + "update_info")));
        }
        if (intent.hasExtra(prefix + "update_registration_image")) {
            boolean registered = intent.getBooleanExtra(prefix + "update_registration_image", false);
            // false, which is also the result when the extra is not a boolean, picks the inactive
            // icon.
            activity.runOnUiThread(new InviteStatusRunnable(activity, registered ? R.drawable.active : R.drawable.inactive));
        }
    }
}
