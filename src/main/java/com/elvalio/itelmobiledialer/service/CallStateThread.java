package com.elvalio.itelmobiledialer.service;

/**
 * placeCall while a call is already in progress: no second call is placed; the dialpad shows the
 * "call in progress" status.
 */
final class CallStateThread extends Thread {

    final DialerService service;

    CallStateThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.sendDisplayStatus(service.getStatusText(8));
    }
}
