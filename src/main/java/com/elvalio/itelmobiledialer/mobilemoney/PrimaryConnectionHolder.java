package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;

/**
 * Watches the money server connection after the dialer login (country list, banks, quotes,
 * transfers): when the server ends it, a toast tells so.
 */
final class PrimaryConnectionHolder {
    final MoneyTransferActivity activity;
    final Context context;

    PrimaryConnectionHolder(MoneyTransferActivity activity) {
        this.activity = activity;
        this.context = activity;
    }

    /** Called on the connection's thread. */
    void connectionClosed() {
        activity.handler.post(new PrimaryConnectionToastRunnable(this));
    }
}
