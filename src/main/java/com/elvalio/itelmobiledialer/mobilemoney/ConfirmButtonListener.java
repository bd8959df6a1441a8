/*
 * Handles the confirm button of the transfer summary: with the mobile money connection up it opens
 * the fragment's password dialog in a fresh state, otherwise it shows a non-cancellable
 * not-connected alert.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class ConfirmButtonListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    ConfirmButtonListener(MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (MoneyTransferActivity.mobileMoney.isConnected()) {
            // The dialog object is reused across clicks, so the text, error message and error
            // background left by a failed attempt in PasswordSubmitListener are reset here.
            fragment.passwordDialog.show();
            fragment.passwordField.setText("");
            fragment.errorMessageView.setText("");
            fragment.passwordField.setBackgroundResource(R.drawable.edit_text_background);
        } else {
            fragment.alertBuilder = (new android.app.AlertDialog.Builder(fragment.getActivity()))
                    .setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(
                            android.R.string.yes, new ConfirmDialogListener(fragment, true));
            fragment.alertBuilder.setCancelable(false);
            fragment.alertBuilder.show();
        }
    }
}
