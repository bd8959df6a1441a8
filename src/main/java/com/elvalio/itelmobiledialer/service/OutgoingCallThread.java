package com.elvalio.itelmobiledialer.service;

/**
 * Places the VoIP call through the SIP provider; without a provider there is nothing to call
 * through.
 */
final class OutgoingCallThread extends Thread {

    final DialerService service;
    final String number;

    OutgoingCallThread(DialerService service, String number) {
        this.service = service;
        this.number = number;
    }

    @Override
    public void run() {
        if (service.sipProvider != null) {
            service.sipProvider.makeCall(number);
        }
    }
}
