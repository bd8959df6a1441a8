/*
 * Shows a short connection-closed toast on the activity of the owning task's fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * A Runnable so it can be posted to run later.
 */
final class ConnectionClosedAlert implements Runnable {
    final PasswordTransferTask owner;

    ConnectionClosedAlert(PasswordTransferTask passwordTransferTask) {
        this.owner = passwordTransferTask;
    }

    @Override
    public final void run() {
        // The activity is reached through owner.fragment, so the fragment must still be attached
        // when this runs.
        Toast.makeText(this.owner.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
