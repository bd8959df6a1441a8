/*
 * Handles the OK button of the password dialog. With a live connection, a password equal to the
 * one stored under "password" in the "MobileDialer" preferences starts the transfer, while a wrong
 * one marks the field as in error and leaves the dialog open for another try. Without a connection
 * the dialog closes and the not-connected alert appears, as in ConfirmButtonListener.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class PasswordSubmitListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    PasswordSubmitListener(MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (MoneyTransferActivity.mobileMoney.isConnected())
            if (fragment.passwordField.getText().toString().equals(
                    fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", ""))) {
                fragment.passwordDialog.dismiss();
                // Kept in the fragment's static field so that ProcessingTimeoutRunnable, scheduled
                // next, can tell whether this dialog is still up once the minute has passed.
                MoneyTransferConfirmationFragment.processingDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
                MoneyTransferConfirmationFragment.processingDialog.setMessage(fragment.getString(R.string.your_transaction_is_processing));
                // Set before the timeout and the task start; ProcessingTimeoutRunnable clears it
                // again when it gives up.
                MoneyTransferActivity.isActive = true;
                // Give up waiting for the transaction result after one minute.
                fragment.handler.postDelayed(new ProcessingTimeoutRunnable(this), 60000L);
                new PasswordTransferTask(fragment).execute();
            } else {
                fragment.errorMessageView.setText(R.string.password_is_not_correct);
                fragment.passwordField.setBackgroundResource(R.drawable.edit_text_background_error);
            }
        else {
            fragment.passwordDialog.dismiss();
            fragment.alertBuilder = (new android.app.AlertDialog.Builder(fragment.getActivity()))
                    .setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(
                            android.R.string.yes, new ConfirmDialogListener(fragment, true));
            fragment.alertBuilder.setCancelable(false);
            fragment.alertBuilder.show();
        }
    }
}
