package com.elvalio.itelmobiledialer.video;

import java.util.Locale;

/**
 * Counts the seconds the remote video has been showing and writes them as mm:ss into the timer
 * text every second, until cancelled.
 */
final class DurationThread extends Thread {
	final VideoCallFrameActivity activity;
	volatile boolean running = true;
	int seconds = 0;

	DurationThread(VideoCallFrameActivity activity) {
		this.activity = activity;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (running && activity.videoReady) {
				seconds++;
				final String text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
				activity.uiHandler.post(() -> activity.timerTextView.setText(text));
			}
		}
	}

	void cancel() {
		running = false;
		interrupt();
	}
}
