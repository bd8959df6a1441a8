package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The phone has booted: the service starts when Settings' "Start with the phone" is on (the
 * "autostart" pref holds the chosen button's id).
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getInt("autostart", R.id.auto_start_no) == R.id.auto_start_yes) {
            context.startService(new Intent(context, DialerService.class));
        }
    }
}
