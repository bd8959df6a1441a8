package com.elvalio.itelmobiledialer.video;

/**
 * Closes the video screen after the user ended the call.
 */
final class UiTask implements Runnable {
	final VideoCallFrameActivity activity;

	UiTask(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.finish();
	}
}
