package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * For requestUpdate (contacts changed): the message screens are told to reload their lists, so
 * the names shown follow the contacts.
 */
final class UpdateRunnable implements Runnable {

    final DialerService service;

    UpdateRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}
