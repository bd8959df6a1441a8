package com.elvalio.itelmobiledialer.service;

/**
 * The pause alarm fired (3 minutes of screen off): registration is paused and the service stops.
 */
final class StopRegistrationRunnable implements Runnable {

    final DialerService service;

    StopRegistrationRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.pauseRegistration();
    }
}
