/*
 * Forwards each country chosen in the spinner to the input fragment's static selectCountry, with
 * the chosen position; a cleared selection does nothing.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * A country chosen on the form: its banks are fetched.
 */
final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    CountrySelectedListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MoneyTransferInputFragment.selectCountry(fragment, position);
    }

    /**
     * There is no country to fetch banks for when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
