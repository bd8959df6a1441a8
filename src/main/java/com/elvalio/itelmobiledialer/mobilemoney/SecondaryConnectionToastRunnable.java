/*
 * Same connection-closed toast as the primary variant, but taking its context from a
 * SecondaryConnectionHolder; it must run on a thread with a Looper.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class SecondaryConnectionToastRunnable implements Runnable {
    final SecondaryConnectionHolder holder;

    SecondaryConnectionToastRunnable(SecondaryConnectionHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        // The holder's context supplies the message.
        Toast.makeText(holder.context, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
