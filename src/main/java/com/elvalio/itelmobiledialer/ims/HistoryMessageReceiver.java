/*
 * Restarts the history loader whenever the registered broadcast arrives.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the history when the service reports a change (presence, groups).
 */
final class HistoryMessageReceiver extends BroadcastReceiver {
    final ImsHistoryFragment fragment;

    HistoryMessageReceiver(ImsHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can arrive while the fragment is not attached; it is ignored then.
        if (fragment.isAdded()) {
            // Restarting loader 0 drops the current load and queries again.
            fragment.getLoaderManager().restartLoader(0, null, fragment);
        }
    }
}
