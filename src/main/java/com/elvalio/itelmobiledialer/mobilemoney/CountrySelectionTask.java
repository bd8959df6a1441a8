package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

/**
 * Asks the money server for the banks (service and account types) of the chosen country.
 */
final class CountrySelectionTask extends AsyncTask<Void, Void, Void> {
    final MoneyTransferInputFragment fragment;
    final String countryId;

    CountrySelectionTask(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
        this.countryId = "" + fragment.countryIndex;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (MoneyTransferActivity.mobileMoney.isConnected()) {
            TransferResultHandler.sendRequest(MoneyTransferActivity.mobileMoney.getConnection(), TransferResultHandler.BANKS, new String[]{countryId});
        }
        return null;
    }
}
