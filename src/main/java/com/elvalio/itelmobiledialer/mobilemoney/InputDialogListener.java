package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/**
 * The transfer form's message dialog button: closes the dialog, the form stays for a new try.
 */
final class InputDialogListener implements DialogInterface.OnClickListener {
    final MoneyTransferInputFragment fragment;

    InputDialogListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
