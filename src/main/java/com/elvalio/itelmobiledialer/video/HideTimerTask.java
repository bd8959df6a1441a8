package com.elvalio.itelmobiledialer.video;

import android.view.View;

import java.util.TimerTask;

/**
 * Fires 5 s after the last tap and slides the visible controls and duration bar out on the UI
 * thread.
 */
final class HideTimerTask extends TimerTask {
	final VideoCallFrameActivity activity;

	HideTimerTask(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.uiHandler.post(() -> {
			if (activity.buttonsLayout.getVisibility() == View.VISIBLE) {
				activity.buttonsLayout.startAnimation(activity.buttonsSlideDown);
				activity.durationLayout.startAnimation(activity.durationSlideUp);
			}
		});
	}
}
