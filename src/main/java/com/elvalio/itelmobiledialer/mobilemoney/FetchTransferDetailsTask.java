package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Makes the dialer login the pending request: the dialer's moneyTransferParams (user, password)
 * when it has handed them, else the stored account. Then the activity sends it.
 */
final class FetchTransferDetailsTask extends AsyncTask<String, Void, Void> {
    final MoneyTransferActivity activity;
    final String[] params;

    FetchTransferDetailsTask(MoneyTransferActivity activity, String[] params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    protected Void doInBackground(String... ignored) {
        SharedPreferences prefs = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        TransferController.command = TransferResultHandler.LOGIN;
        TransferController.parameters = params != null && params.length >= 2 ? params
                : new String[]{prefs.getString("username", ""), prefs.getString("password", "")};
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.requestDialerLogin();
    }
}
