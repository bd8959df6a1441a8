package com.elvalio.itelmobiledialer.service;

import android.os.Binder;

/**
 * Binder returned by DialerService.onBind; gives a bound client the running service.
 */
final class LocalBinder extends Binder {

    final DialerService service;

    LocalBinder(DialerService service) {
        this.service = service;
    }

    DialerService getService() {
        return service;
    }
}
