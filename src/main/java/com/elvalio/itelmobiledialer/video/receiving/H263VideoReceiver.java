package com.elvalio.itelmobiledialer.video.receiving;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Rebuilds H.263 pictures from RFC 2190 payloads: the mode A, B or C header is skipped, and a
 * payload that starts inside a byte (SBIT) is merged into the last byte of the one before.
 */
public class H263VideoReceiver extends VideoReceiver {

	public H263VideoReceiver(VideoPlayer player) {
		super(player);
	}

	@Override
	public byte[] depacketize(byte[] payload, int offset, int length, boolean marker) {
		int first = payload[offset] & 0xFF;
		int header = (first & 0x80) == 0 ? 4 : (first & 0x40) == 0 ? 8 : 12;
		int start = offset + header, count = length - header;
		if (count > 0) {
			int startBits = (first >> 3) & 0x07;
			if (startBits != 0 && frameLength > 0) {
				frame[frameLength - 1] |= (byte) (payload[start] & (0xFF >> startBits));
				start++;
				count--;
			}
			append(payload, start, count);
		}
		return marker ? takeFrame() : null;
	}
}
