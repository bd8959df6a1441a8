package com.elvalio.itelmobiledialer.video.receiving;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Rebuilds H.263 pictures from RFC 4629 (H263-1998) payloads: the two-byte header, an optional VRC
 * byte and extra picture header are skipped, and P puts back the start code's two zero bytes.
 */
public class H2631998VideoReceiver extends VideoReceiver {

	public H2631998VideoReceiver(VideoPlayer player) {
		super(player);
	}

	@Override
	public byte[] depacketize(byte[] payload, int offset, int length, boolean marker) {
		if (length >= 2) {
			int first = payload[offset] & 0xFF, second = payload[offset + 1] & 0xFF;
			int skip = 2 + ((first & 0x02) != 0 ? 1 : 0) + (((first & 0x01) << 5) | (second >> 3));
			if (length >= skip) {
				if ((first & 0x04) != 0) {
					append(new byte[2], 0, 2);
				}
				append(payload, offset + skip, length - skip);
			}
		}
		return marker ? takeFrame() : null;
	}
}
