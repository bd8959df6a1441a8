package com.elvalio.itelmobiledialer.service;

import android.os.SystemClock;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Registration check, run on the service thread every intervalMillis from InitRunnable on. When
 * registration comes up (elapsedMark still 0) it marks the time and posts startupTask; when it
 * goes down the mark is cleared, so the next registration posts it again. sinceMark is the time of
 * the last check.
 */
final class CheckTask implements Runnable {

    final DialerService service;

    CheckTask(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (DialerService.instance != service) {
            return;
        }
        service.sinceMark = SystemClock.elapsedRealtime();
        if (SIPProvider.registered) {
            if (service.elapsedMark == 0) {
                service.elapsedMark = service.sinceMark;
                service.handler.post(service.startupTask);
            }
        } else {
            service.elapsedMark = 0;
        }
        service.handler.postDelayed(this, service.intervalMillis);
    }
}
