package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

/**
 * The button of a transfer's last alert (result, timeout, no connection): back to the report page.
 * reconnect (no connection) also logs the dialer in again.
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final MoneyTransferActivity activity;
    final boolean reconnect;

    ConfirmDialogListener(MoneyTransferActivity activity, boolean reconnect) {
        this.activity = activity;
        this.reconnect = reconnect;
    }

    ConfirmDialogListener(MoneyTransferConfirmationFragment fragment, boolean reconnect) {
        this((MoneyTransferActivity) fragment.getActivity(), reconnect);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.showReportFragment();
        if (reconnect) {
            activity.fetchTransferDetails(ITelMobileDialerGUI.moneyTransferParams);
        }
    }
}
