package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Posted by RegisterTask after a registration attempt failed with an error: tries again unless
 * the service is stopping or registration came up meanwhile.
 */
final class RetryTask implements Runnable {

    final DialerService service;

    RetryTask(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (DialerService.instance == service && !SIPProvider.registered) {
            service.registerIfReady();
        }
    }
}
