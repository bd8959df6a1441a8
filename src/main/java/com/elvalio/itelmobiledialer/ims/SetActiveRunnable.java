package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Shows whether the dialer is registered (active or inactive picture) on the main thread.
 */
final class SetActiveRunnable implements Runnable {
    final SendMessageActivity activity;
    final int drawableRes;

    SetActiveRunnable(SendMessageActivity activity, int drawableRes) {
        this.activity = activity;
        this.drawableRes = drawableRes;
    }

    @Override
    public void run() {
        ((ImageView) activity.findViewById(R.id.active_indicator)).setImageResource(drawableRes);
    }
}
