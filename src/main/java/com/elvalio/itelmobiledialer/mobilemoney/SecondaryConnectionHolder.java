package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;

/**
 * Watches the money server connection during the dialer login: when the server ends it (a refused
 * login), a toast tells so.
 */
final class SecondaryConnectionHolder {
    final MoneyTransferActivity activity;
    final Context context;

    SecondaryConnectionHolder(MoneyTransferActivity activity) {
        this.activity = activity;
        this.context = activity;
    }

    /** Called on the connection's thread. */
    void connectionClosed() {
        activity.handler.post(new SecondaryConnectionToastRunnable(this));
    }
}
