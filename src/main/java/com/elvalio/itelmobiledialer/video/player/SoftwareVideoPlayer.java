/*
 * Finds the decoder by name: the first codec in MediaCodecList that is not an encoder, has one of
 * two platform name prefixes and lists the wanted type. A failure is only logged; VideoPlayer has
 * already marked itself failed, so later frames are dropped and nothing falls back further.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.io.IOException;

/**
 * Plays on Android's own software decoder for the type (OMX.google.* or c2.android.*), the
 * fallback when the hardware decoder fails.
 */
public class SoftwareVideoPlayer extends VideoPlayer {

	public SoftwareVideoPlayer(int codecType, Context context) {
		super(codecType, context);
	}

	@Override
	MediaCodec createDecoder(String mime) throws IOException {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			String name = info.getName();
			if (info.isEncoder() || !(name.startsWith("OMX.google.") || name.startsWith("c2.android."))) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mime)) {
					return MediaCodec.createByCodecName(name);
				}
			}
		}
		// Thrown as an IOException so that VideoPlayer.decode catches it and goes down the same
		// failure path.
		throw new IOException("no software decoder for " + mime);
	}

	@Override
	void onDecoderFailed(Exception e) {
		Log.e(TAG, "software decoder failed; remote video stays blank", e);
	}
}
