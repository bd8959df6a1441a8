package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the video screen when the dialer reports the end of the call (call_finish or
 * stop_dialogue); the surface callbacks then stop the camera, encoder and receiver.
 */
final class DialerReceiver extends BroadcastReceiver {
	final VideoCallFrameActivity activity;

	DialerReceiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("call_finish") || intent.hasExtra("stop_dialogue")) {
			activity.finish();
		}
	}
}
