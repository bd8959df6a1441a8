/*
 * Shows the connection-closed message dialog for the task's activity; DataLoadTask posts it to the
 * activity handler so it runs on the UI thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class ConnectionClosedAlertRunnable implements Runnable {
    final DataLoadTask loadTask;

    ConnectionClosedAlertRunnable(DataLoadTask task) {
        loadTask = task;
    }

    @Override
    public final void run() {
        MoneyTransferActivity.showMessageDialog(loadTask.activity, loadTask.activity.getString(R.string.connection_closed_alert));
    }
}
