package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Receives the service's call progress on "com.elvalio.dialer.broadcastfromdialer": the status
 * text (the connected status also switches to the end-call row and shows the quality bar), the
 * duration with the link quality each second, and the end of the call, which closes the screen.
 */
final class DialerBroadcastReceiver extends BroadcastReceiver {
    final CallFrameGUIActivity activity;

    DialerBroadcastReceiver(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("display_status")) {
            String status = intent.getStringExtra("display_status");
            activity.statusText.setText(status);
            if (activity.getString(R.string.connected).equals(status)) {
                activity.showOutgoingCall();
                activity.qualityBar.setVisibility(View.VISIBLE);
            }
        } else if (intent.hasExtra("display_duration")) {
            activity.timerText.setText(intent.getStringExtra("display_duration"));
            activity.updateLinkQuality();
        } else if (intent.hasExtra("call_finish") || intent.hasExtra("stop_dialogue")) {
            activity.closeAfterDelay();
        }
    }
}
