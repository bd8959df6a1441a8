package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * A transaction type (bank) chosen on the form: its account types fill the account type list.
 */
final class TransactionTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    TransactionTypeSelectedListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.refreshAccountTypes((String) parent.getItemAtPosition(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
