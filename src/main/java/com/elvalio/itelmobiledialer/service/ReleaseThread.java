package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The rest of releaseResources: unregisters and closes the SIP connection, stops the call audio,
 * cancels the pause alarm and ends the service thread. Running it twice does no harm.
 */
final class ReleaseThread extends Thread {

    final DialerService service;

    ReleaseThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        DialerService.stopping = true;
        try {
            SIPProvider sipProvider = service.sipProvider;
            if (sipProvider != null) {
                sipProvider.stopRegistration();
                sipProvider.closeConnection();
            }
            service.stopMedia();
            if (service.alarmManager != null) {
                service.alarmManager.cancel(service.pauseIntent);
            }
            if (service.handler != null) {
                service.handler.getLooper().quitSafely();
            }
            // The flags are cleared once the provider has had time to unregister and close.
            Thread.sleep(500);
            SIPProvider.registered = false;
            SIPProvider.published = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            DialerService.stopping = false;
        }
    }
}
