package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Tells whether this device can take part in video calls: it needs a camera and a MediaCodec
 * encoder and decoder for H.264 or H.263. DialerService sets enabled from it and loads the video
 * settings once when it starts.
 */
public final class VideoCallSupport {

	public static boolean enabled = false;

	private VideoCallSupport() {
	}

	public static boolean isSupported() {
		return Camera.getNumberOfCameras() > 0 && (codecName("video/avc", true) != null && codecName("video/avc", false) != null
				|| codecName("video/3gpp", true) != null && codecName("video/3gpp", false) != null);
	}

	/**
	 * Stores the H.264 encoder the next video call will get from MediaCodec, which
	 * VideoCallFrameActivity logs when it builds its encoder.
	 */
	public static void loadSettings(SharedPreferences prefs) {
		String name = codecName("video/avc", true);
		prefs.edit().putString("video_selected_codec_for_next_run_for_h264", name == null ? "video_codec_library_undefined" : name).commit();
	}

	/** The first codec of MediaCodecList (the one MediaCodec.create*ByType picks) for the type, or null. */
	static String codecName(String mime, boolean encoder) {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder() != encoder) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mime)) {
					return info.getName();
				}
			}
		}
		return null;
	}
}
