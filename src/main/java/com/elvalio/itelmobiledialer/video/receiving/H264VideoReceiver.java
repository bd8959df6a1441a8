package com.elvalio.itelmobiledialer.video.receiving;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Rebuilds H.264 access units in Annex B form from RFC 6184 payloads: single NAL unit packets and
 * FU-A fragments.
 */
public class H264VideoReceiver extends VideoReceiver {

	static final byte[] START_CODE = {0, 0, 0, 1};

	public H264VideoReceiver(VideoPlayer player) {
		super(player);
	}

	@Override
	public byte[] depacketize(byte[] payload, int offset, int length, boolean marker) {
		int type = payload[offset] & 0x1F;
		if (type >= 1 && type <= 23) {
			append(START_CODE, 0, 4);
			append(payload, offset, length);
		} else if (type == 28 && length > 2) {
			int fuHeader = payload[offset + 1];
			if ((fuHeader & 0x80) != 0) {
				// The first fragment brings back the NAL header from the FU indicator and header.
				append(START_CODE, 0, 4);
				append(new byte[] {(byte) ((payload[offset] & 0xE0) | (fuHeader & 0x1F))}, 0, 1);
			}
			append(payload, offset + 2, length - 2);
		}
		return marker ? takeFrame() : null;
	}
}
