package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The money server's replies for the transfer form: banks of the chosen country, the country
 * list, a new login (fetch the list again) and a refused quote (its message).
 */
final class DialerReceiver extends BroadcastReceiver {
    final MoneyTransferInputFragment fragment;

    DialerReceiver(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "bank_list_action":
                fragment.refreshTransactionTypes();
                break;
            case "counrty_list_action":
                fragment.refreshCountrySpinner(0);
                break;
            case "login_success_action":
                fragment.fetchServiceList();
                break;
            case "retry_amount_request_action":
                MoneyTransferInputFragment.showMessageDialog(fragment, intent.getStringExtra("message"));
                break;
        }
    }
}
