package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.io.IOException;

/**
 * Plays on the device's preferred decoder for the type (a hardware one where the device has it);
 * when that fails, the video screen is told to play on the software decoder.
 */
public class HardwareVideoPlayer extends VideoPlayer {

	public HardwareVideoPlayer(int codecType, Context context) {
		super(codecType, context);
	}

	@Override
	MediaCodec createDecoder(String mime) throws IOException {
		return MediaCodec.createDecoderByType(mime);
	}

	@Override
	void onDecoderFailed(Exception e) {
		VideoCallFrameActivity.sendOpenFfmpegDecoder(context);
	}
}
