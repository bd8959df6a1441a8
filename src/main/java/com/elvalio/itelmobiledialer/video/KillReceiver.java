package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Closes the video screen when its camera or codec could not be stopped (kill_video_activity).
 */
final class KillReceiver extends BroadcastReceiver {
	final VideoCallFrameActivity activity;

	KillReceiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.e(VideoCallFrameActivity.TAG, "video crashed: " + intent.getStringExtra("video_crashed"));
		activity.finish();
	}
}
