package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * H.263 encoder whose pictures go out as RTP payloads of RFC 4629 (H263-1998): the first payload
 * of a picture has P set and leaves out the two zero bytes of the picture start code; the rest
 * follow with P clear.
 */
public class H263Encoder extends Encoder {

	static final int PAYLOAD_TYPE = 97;

	public H263Encoder(int width, int height, Context context) throws IOException {
		super("video/3gpp", PAYLOAD_TYPE, width, height, context);
	}

	@Override
	void packetize(byte[] data, int flags, long timestamp) {
		if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			return;
		}
		List<byte[]> payloads = payloads(data, MAX_PAYLOAD);
		for (int i = 0; i < payloads.size(); i++) {
			send(payloads.get(i), i == payloads.size() - 1, timestamp);
		}
	}

	/** The RTP payloads of one encoded picture, in sending order; the last one takes the marker. */
	public static List<byte[]> payloads(byte[] picture, int maxPayload) {
		List<byte[]> payloads = new ArrayList<>();
		boolean startCode = picture.length >= 2 && picture[0] == 0 && picture[1] == 0;
		for (int offset = startCode ? 2 : 0; offset < picture.length; offset += maxPayload - 2) {
			int length = Math.min(maxPayload - 2, picture.length - offset);
			byte[] payload = new byte[length + 2];
			payload[0] = (byte) (startCode && offset == 2 ? 0x04 : 0);
			System.arraycopy(picture, offset, payload, 2, length);
			payloads.add(payload);
		}
		return payloads;
	}
}
