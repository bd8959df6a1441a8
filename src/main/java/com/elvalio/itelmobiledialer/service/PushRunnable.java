package com.elvalio.itelmobiledialer.service;

/**
 * A push says a call or message waits: registration is brought up so it can arrive.
 */
final class PushRunnable implements Runnable {

    final DialerService service;

    PushRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        DialerService.pushPending = true;
        service.registerIfReady();
    }
}
