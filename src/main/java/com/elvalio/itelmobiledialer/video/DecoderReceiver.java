package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/**
 * When the hardware decoder fails (open_ffmpeg_decoder), stops the receiver and plays the remote
 * video again through the software decoder.
 */
final class DecoderReceiver extends BroadcastReceiver {
	final VideoCallFrameActivity activity;

	DecoderReceiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (activity.videoController != null) {
			activity.videoController.stopReceiving();
		}
		activity.startPlaying(new RenderingSurface(activity.remoteVideoView.getHolder()), false);
	}
}
