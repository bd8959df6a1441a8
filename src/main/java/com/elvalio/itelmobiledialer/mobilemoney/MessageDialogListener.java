/*
 * Closes the money activity's message dialog when its button is pressed; it changes no page and
 * sends nothing.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/**
 * The activity's message dialog button: closes the dialog.
 */
final class MessageDialogListener implements DialogInterface.OnClickListener {
    final MoneyTransferActivity activity;

    MessageDialogListener(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
