package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * The form's Submit: keeps the typed numbers and the chosen positions (restored when coming back
 * from the confirm page), stores the transfer data and asks the server for a quote.
 */
final class SubmitClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    SubmitClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.accountNumberText = fragment.transactionNumberField.getText().toString();
        fragment.notificationText = fragment.notificationNumberField.getText().toString();
        MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
        activity.countryIndex = fragment.countrySpinner.getSelectedItemPosition();
        activity.transactionTypeIndex = fragment.transactionTypeSpinner.getSelectedItemPosition();
        activity.accountTypeIndex = fragment.accountTypeSpinner.getSelectedItemPosition();
        MoneyTransferInputFragment.storeTransferData(fragment);
        MoneyTransferInputFragment.startInputRequest(fragment);
    }
}
