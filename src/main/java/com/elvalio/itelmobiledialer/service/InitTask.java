package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Background initialisation once prefs are loaded: the operator settings known so far are taken
 * from the SIP provider, so call routing and chat have them before provisioning reports.
 */
final class InitTask extends AsyncTask<Void, Void, Void> {

    final DialerService service;

    InitTask(DialerService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (service.stunInfo == null) {
            service.stunInfo = SIPProvider.getStunInfo();
        }
        return null;
    }
}
