/*
 * ITelMobileDialerGUI registers this receiver on the local dialpad filter. Each update key maps to
 * one dialpad view: the registration flag sets the status icon, the text keys fill their
 * TextViews, and the number keys set the typed-number field. Every key is tested separately, so
 * one intent can update several views, and views whose key is absent keep their content.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * DialerService's dialpad broadcasts: each key carries what one part of the dialpad shows.
 */
final class DialpadUpdateReceiver extends BroadcastReceiver {

    final ITelMobileDialerGUI activity;

    DialpadUpdateReceiver(ITelMobileDialerGUI activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String prefix = "com.elvalio.itelmobiledialer.message.";
        if (intent.hasExtra(prefix + "update_registration_image")) {
            // A value that is not a boolean falls back to false, which shows the inactive icon.
            activity.setRegistrationStatus(intent.getBooleanExtra(prefix + "update_registration_image", false));
        }
        if (intent.hasExtra(prefix + "update_info")) {
            activity.showText(R.id.info, intent.getStringExtra(prefix + "update_info"));
        }
        if (intent.hasExtra(prefix + "update_display_status")) {
            activity.showText(R.id.display_status, intent.getStringExtra(prefix + "update_display_status"));
        }
        if (intent.hasExtra(prefix + "update_balance")) {
            activity.showText(R.id.balance, intent.getStringExtra(prefix + "update_balance"));
        }
        if (intent.hasExtra(prefix + "update_operator_website")) {
            activity.showText(R.id.operator_website, intent.getStringExtra(prefix + "update_operator_website"));
        }
        // rate_duration is read without the message prefix, unlike every other key here.
        if (intent.hasExtra("rate_duration")) {
            activity.showText(R.id.rate_duration, intent.getStringExtra("rate_duration"));
        }
        // update_number is applied before reset_text, so an intent carrying both leaves the field
        // empty.
        if (intent.hasExtra(prefix + "update_number")) {
            activity.setNumber(intent.getStringExtra(prefix + "update_number"));
        }
        // reset_text clears the typed number.
        if (intent.hasExtra(prefix + "reset_text")) {
            activity.setNumber("");
        }
    }
}
