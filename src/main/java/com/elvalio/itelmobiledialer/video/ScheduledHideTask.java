package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

/**
 * The hide countdown as resetHideTimer schedules it again; hides the controls like HideTimerTask.
 */
final class ScheduledHideTask extends TimerTask {
	final VideoCallFrameActivity activity;

	ScheduledHideTask(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		new HideTimerTask(activity).run();
	}
}
