package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service's background handler: runs every posted task in order. A message sent through
 * DialerService.newMessage()/sendMessage() carries a status code in what (see getStatusText),
 * which is shown on the dialpad.
 */
final class ServiceHandler extends Handler {

    ServiceHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        DialerService service = DialerService.instance;
        if (service != null) {
            service.sendDisplayStatus(service.getStatusText(msg.what));
        }
    }
}
