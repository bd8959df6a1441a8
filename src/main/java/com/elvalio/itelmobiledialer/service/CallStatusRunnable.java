package com.elvalio.itelmobiledialer.service;

/**
 * For postCallStatus: the call's status text goes to the call screen.
 */
final class CallStatusRunnable implements Runnable {

    final DialerService service;
    final String status;

    CallStatusRunnable(DialerService service, String status) {
        this.service = service;
        this.status = status;
    }

    @Override
    public void run() {
        service.displayStatus(status);
    }
}
