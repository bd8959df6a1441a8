package com.elvalio.itelmobiledialer.service;

/**
 * Requests the balance anew off the caller's thread (screen back on while registered).
 */
final class RefreshThread extends Thread {

    final DialerService service;

    RefreshThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.refreshBalance();
    }
}
