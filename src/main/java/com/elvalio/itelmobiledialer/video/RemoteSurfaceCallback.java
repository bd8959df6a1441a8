/*
 * Ties the remote video's lifetime to its surface through the activity's shared fields:
 * startPlaying, videoReady, videoController and videoPlayer.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/**
 * Starts receiving and playing the remote video (hardware decoder first) when its surface exists,
 * and stops both when the surface goes.
 */
final class RemoteSurfaceCallback implements SurfaceHolder.Callback {
	final VideoCallFrameActivity activity;

	RemoteSurfaceCallback(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		activity.startPlaying(new RenderingSurface(holder), true);
		// Set only after playback starts; DurationThread counts seconds only while this is true.
		activity.videoReady = true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so the call timer stops counting as soon as the surface goes.
		activity.videoReady = false;
		// Either object may be null here, and any failure while stopping is only logged so the
		// callback still returns normally.
		try {
			if (activity.videoController != null) {
				activity.videoController.stopReceiving();
			}
			if (activity.videoPlayer != null) {
				activity.videoPlayer.stop();
				activity.videoPlayer.release();
			}
		} catch (Exception e) {
			Log.e(VideoCallFrameActivity.TAG, "stop playing", e);
		}
	}
}
