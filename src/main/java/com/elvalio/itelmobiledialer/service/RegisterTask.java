package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Run on its own thread by registerIfReady: creates the SIP provider once and starts
 * registration (provisioning first when needed). The service counts as running from the first
 * attempt on. If the attempt fails with an error, retryTask runs 30 seconds later. Runs are
 * serialized on this one instance.
 */
final class RegisterTask implements Runnable {

    static final long RETRY_DELAY = 30000;

    final DialerService service;

    RegisterTask(DialerService service) {
        this.service = service;
    }

    @Override
    public synchronized void run() {
        DialerService.serviceRunning = true;
        try {
            if (service.sipProvider == null) {
                service.sipProvider = new SIPProvider(service);
            }
            service.sipProvider.startRegistration();
        } catch (RuntimeException e) {
            Log.e("DialerService", "Registration failed", e);
            if (service.handler != null) {
                service.handler.postDelayed(service.retryTask, RETRY_DELAY);
            }
        }
    }
}
