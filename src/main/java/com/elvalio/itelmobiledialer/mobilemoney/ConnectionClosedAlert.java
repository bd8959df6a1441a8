package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * A Runnable so it can be posted to run later. The 0 passed to makeText is Toast.LENGTH_SHORT.
 */
final class ConnectionClosedAlert implements Runnable {
    final PasswordTransferTask owner;

    ConnectionClosedAlert(PasswordTransferTask passwordTransferTask) {
        this.owner = passwordTransferTask;
    }

    @Override
    public final void run() {
        Toast.makeText(this.owner.fragment.getActivity(), R.string.connection_closed_alert, 0).show();
    }
}
