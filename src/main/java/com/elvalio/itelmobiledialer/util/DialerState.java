package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Tells screens whether the dialer service can take requests now.
 */
public final class DialerState {

    private DialerState() {
    }

    /**
     * True while DialerService runs and is not busy placing a call-through call.
     */
    public static boolean isReady() {
        return DialerService.serviceRunning && DialerService.dialerReady;
    }
}
