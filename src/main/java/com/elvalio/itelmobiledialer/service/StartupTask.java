package com.elvalio.itelmobiledialer.service;

/**
 * The start-up step that follows each registration (CheckTask posts it): the dialpad is sent the
 * operator's website line (balance and status come from the SIP provider itself).
 */
final class StartupTask implements Runnable {

    final DialerService service;

    StartupTask(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.sendOperatorWebsite();
    }
}
