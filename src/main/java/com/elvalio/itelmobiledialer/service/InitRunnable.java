package com.elvalio.itelmobiledialer.service;

/**
 * The last start-up step of onCreate: starts the periodic registration check on the service
 * thread.
 */
final class InitRunnable implements Runnable {

    final DialerService service;

    InitRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handler.post(service.checkTask);
    }
}
