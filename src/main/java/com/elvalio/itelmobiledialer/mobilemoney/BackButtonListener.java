package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * The confirm page's Back button: back to the transfer form.
 */
final class BackButtonListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    BackButtonListener(MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ((MoneyTransferActivity) fragment.getActivity()).showInputFragment();
    }
}
