package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The money server's replies for the activity: login through (fetch the country list), the
 * country list, the quote (confirm page) and the transfer's result.
 */
final class TransferReceiver extends BroadcastReceiver {
    final MoneyTransferActivity activity;

    TransferReceiver(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "login_success_action":
                if (TransferController.progressDialog != null) {
                    TransferController.progressDialog.dismiss();
                }
                // A shown input page fetches the list itself (its DialerReceiver).
                if (!activity.inputFragment.isAdded()) {
                    activity.inputFragment.fetchServiceList();
                }
                break;
            case "counrty_list_action":
                activity.services.clear();
                activity.services.addAll(MoneyTransferActivity.mobileMoney.services);
                break;
            case "amount_action":
                activity.showConfirmFragment();
                break;
            case "money_transfer_action":
                if (MoneyTransferConfirmationFragment.processingDialog != null) {
                    MoneyTransferConfirmationFragment.processingDialog.dismiss();
                }
                MoneyTransferActivity.isActive = false;
                MoneyTransferActivity.showConfirmDialog(activity, intent.getStringExtra("message"), false);
                break;
        }
    }
}
