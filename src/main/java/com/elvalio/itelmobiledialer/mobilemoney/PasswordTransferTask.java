/*
 * Sends the TRANSFER request off the UI thread. The password is read from the confirm page when
 * the task is built, not in the background.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

/**
 * Sends the confirmed transfer with the account password. If the connection is gone, the
 * processing dialog closes and a toast tells so.
 */
final class PasswordTransferTask extends AsyncTask<Void, Void, Void> {
    final MoneyTransferConfirmationFragment fragment;
    final String password;

    PasswordTransferTask(MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
        this.password = fragment.passwordField.getText().toString();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (MoneyTransferActivity.mobileMoney.isConnected()) {
            TransferData data = MoneyTransferActivity.transferData;
            // The password comes first, then the same six values as the quote, in the TRANSFER
            // line's order.
            TransferResultHandler.sendRequest(MoneyTransferActivity.mobileMoney.getConnection(), TransferResultHandler.TRANSFER,
                    new String[]{password, data.countryId, data.transactionType, data.accountType, data.accountNumber, data.amount, data.notificationNumber});
        } else {
            MoneyTransferConfirmationFragment.processingDialog.dismiss();
            // The alert is posted through the fragment's handler because doInBackground runs off
            // the UI thread.
            fragment.handler.post(new ConnectionClosedAlert(this));
        }
        return null;
    }
}
