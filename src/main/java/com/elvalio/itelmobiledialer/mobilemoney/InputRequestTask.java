/*
 * Sends the AMOUNT (quote) request off the UI thread with the values in the activity's shared
 * transferData, and returns whether it went out; the reply comes later as a local broadcast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Asks the money server for a quote of the transfer data; without a connection the form says so.
 */
final class InputRequestTask extends AsyncTask<Void, Void, Boolean> {
    final MoneyTransferInputFragment fragment;

    InputRequestTask(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!MoneyTransferActivity.mobileMoney.isConnected()) {
            return false;
        }
        // The values go in the order of the AMOUNT line: country id, type, account type, account
        // number, amount, notification number.
        TransferData data = MoneyTransferActivity.transferData;
        TransferResultHandler.sendRequest(MoneyTransferActivity.mobileMoney.getConnection(), TransferResultHandler.AMOUNT,
                new String[]{data.countryId, data.transactionType, data.accountType, data.accountNumber, data.amount, data.notificationNumber});
        return true;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // isAdded skips the dialog when the fragment has detached before the task ends, since
        // getString then fails.
        if (!sent && fragment.isAdded()) {
            MoneyTransferInputFragment.showMessageDialog(fragment, fragment.getString(R.string.not_connected_to_server));
        }
    }
}
