/*
 * When run, sets the background of the given RateActivity's registration_status ImageView to the
 * stored drawable resource id, so the status icon can be changed by posting this to a handler.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class RateStatusRunnable implements Runnable {

    final RateActivity activity;
    final int iconResId;

    RateStatusRunnable(RateActivity activity, int iconResId) {
        this.activity = activity;
        this.iconResId = iconResId;
    }

    @Override
    public final void run() {

        ((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(iconResId);

    }
}
