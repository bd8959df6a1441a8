package com.elvalio.itelmobiledialer.service;

/**
 * For handleStatus: the status text goes to the dialpad.
 */
final class StatusRunnable implements Runnable {

    final DialerService service;
    final String status;

    StatusRunnable(DialerService service, String status) {
        this.service = service;
        this.status = status;
    }

    @Override
    public void run() {
        service.sendDisplayStatus(status);
    }
}
