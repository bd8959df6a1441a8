/*
 * Sends the current TransferController command and parameters, connecting first when needed.
 * onPreExecute runs on the UI thread and puts up a new progress dialog. doInBackground runs on a
 * worker thread and, when no connection can be made, dismisses that dialog and posts the alert
 * back through the activity's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class DataLoadTask extends AsyncTask {
    final MoneyTransferActivity activity;

    DataLoadTask(MoneyTransferActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        if (!MoneyTransferActivity.mobileMoney.isConnected())
            MoneyTransferActivity.mobileMoney.connect();
        // Checked again after connect(), because connecting can fail and leave the link down.
        if (MoneyTransferActivity.mobileMoney.isConnected())
            TransferResultHandler.sendRequest(MoneyTransferActivity.mobileMoney.getConnection(), TransferController.command, TransferController.parameters);
        else {
            TransferController.progressDialog.dismiss();
            activity.handler.post(new ConnectionClosedAlertRunnable(this));
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // An earlier dialog still showing is dismissed first, since the static field is about to
        // be overwritten and its handle would be lost.
        if (TransferController.progressDialog != null && TransferController.progressDialog.isShowing())
            TransferController.progressDialog.dismiss();
        TransferController.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
        TransferController.progressDialog.setCancelable(true);
    }
}
