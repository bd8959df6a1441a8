/*
 * Sends the COUNTRIES request, which has no parameters, off the UI thread. Without a connection it
 * sends nothing; the reply comes later as a local broadcast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

/**
 * Asks the money server for its country (service) list.
 */
final class ServiceListTask extends AsyncTask<Void, Void, Void> {
    final MoneyTransferInputFragment fragment;

    ServiceListTask(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (MoneyTransferActivity.mobileMoney.isConnected()) {
            TransferResultHandler.sendRequest(MoneyTransferActivity.mobileMoney.getConnection(), TransferResultHandler.COUNTRIES, new String[0]);
        }
        return null;
    }
}
