/*
 * Runs one minute after a correct password is submitted and acts only while the processing dialog
 * is still showing. It then closes that dialog, tells the user the transaction is still processing
 * and to check its status later, clears MoneyTransferActivity.isActive and stops the
 * TransferController. If the dialog was dismissed earlier, the run does nothing.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class ProcessingTimeoutRunnable implements Runnable {
    final PasswordSubmitListener verifyListener;

    ProcessingTimeoutRunnable(PasswordSubmitListener listener) {
        verifyListener = listener;
    }

    @Override
    public final void run() {
        if (MoneyTransferConfirmationFragment.processingDialog != null
                && MoneyTransferConfirmationFragment.processingDialog.isShowing()) {
            MoneyTransferConfirmationFragment.processingDialog.dismiss();
            verifyListener.fragment.alertBuilder = (new android.app.AlertDialog.Builder(verifyListener.fragment.getActivity()))
                    .setMessage(verifyListener.fragment.getString(R.string.your_transaction_is_processing_check_status_later))
                    .setPositiveButton(android.R.string.yes, new ConfirmDialogListener(verifyListener.fragment, false));
            verifyListener.fragment.alertBuilder.setCancelable(false);
            verifyListener.fragment.alertBuilder.show();
            MoneyTransferActivity.isActive = false;
            TransferController.getInstance(verifyListener.fragment.getActivity()).stop();
        }
    }
}
