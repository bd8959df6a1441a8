package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Posted by ConnectivityReceiver when a network comes up: registers again unless already
 * registered.
 */
final class ReconnectTask implements Runnable {

    final DialerService service;

    ReconnectTask(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!SIPProvider.registered) {
            service.registerIfReady();
        }
    }
}
