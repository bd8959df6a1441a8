package com.elvalio.itelmobiledialer.service;

/**
 * For requestRefresh: the balance is requested again on the service thread.
 */
final class RefreshRunnable implements Runnable {

    final DialerService service;

    RefreshRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.refreshBalance();
    }
}
