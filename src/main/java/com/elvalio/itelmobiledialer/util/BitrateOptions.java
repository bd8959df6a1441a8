package com.elvalio.itelmobiledialer.util;

/**
 * The video bitrates the pref video_bitrate indexes. The first two are sent at 640x480, the
 * others at 320x240; index 2 is the default.
 */
public final class BitrateOptions {

	public static final String[] NAMES = {"768 kbps", "512 kbps", "256 kbps", "128 kbps"};

	private BitrateOptions() {
	}

	/** The bits per second a name stands for, e.g. "256 kbps" gives 256000. */
	public static int bitsPerSecond(String name) {
		return Integer.parseInt(name.substring(0, name.indexOf(' '))) * 1000;
	}
}
