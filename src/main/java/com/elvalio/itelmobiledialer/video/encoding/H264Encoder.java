package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H.264 encoder whose frames go out as RTP payloads of RFC 6184: a NAL unit that fits is sent
 * alone (single NAL unit packet), a larger one in FU-A fragments.
 */
public class H264Encoder extends Encoder {

	static final int PAYLOAD_TYPE = 96;
	static final int FU_A = 28;
	H264ParameterSets parameterSets;

	public H264Encoder(int width, int height, Context context) throws IOException {
		super("video/avc", PAYLOAD_TYPE, width, height, context);
	}

	@Override
	void packetize(byte[] data, int flags, long timestamp) {
		if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			parameterSets = H264ParameterSets.parse(data);
			return;
		}
		if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && parameterSets != null
				&& parameterSets.sps != null && parameterSets.pps != null) {
			send(parameterSets.sps, false, timestamp);
			send(parameterSets.pps, false, timestamp);
		}
		List<byte[]> payloads = payloads(data, MAX_PAYLOAD);
		for (int i = 0; i < payloads.size(); i++) {
			send(payloads.get(i), i == payloads.size() - 1, timestamp);
		}
	}

	/** The RTP payloads of one access unit in Annex B form, in sending order; the last one takes the marker. */
	public static List<byte[]> payloads(byte[] accessUnit, int maxPayload) {
		List<byte[]> payloads = new ArrayList<>();
		for (byte[] nal : nalUnits(accessUnit)) {
			if (nal.length <= maxPayload) {
				payloads.add(nal);
				continue;
			}
			// The NAL header is not sent itself: its F and NRI bits go into the FU indicator, its
			// type into the FU header, with S on the first fragment and E on the last.
			for (int offset = 1; offset < nal.length; offset += maxPayload - 2) {
				int length = Math.min(maxPayload - 2, nal.length - offset);
				byte[] payload = new byte[length + 2];
				payload[0] = (byte) ((nal[0] & 0xE0) | FU_A);
				payload[1] = (byte) ((offset == 1 ? 0x80 : 0) | (offset + length == nal.length ? 0x40 : 0) | (nal[0] & 0x1F));
				System.arraycopy(nal, offset, payload, 2, length);
				payloads.add(payload);
			}
		}
		return payloads;
	}

	/** The NAL units of an Annex B byte stream, without their start codes (00 00 01 or 00 00 00 01). */
	static List<byte[]> nalUnits(byte[] stream) {
		List<byte[]> units = new ArrayList<>();
		int start = -1;
		for (int i = 0; i + 2 < stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
				if (start >= 0) {
					int end = i;
					while (end > start && stream[end - 1] == 0) {
						end--;
					}
					units.add(Arrays.copyOfRange(stream, start, end));
				}
				start = i + 3;
				i += 2;
			}
		}
		if (start >= 0 && start < stream.length) {
			units.add(Arrays.copyOfRange(stream, start, stream.length));
		}
		return units;
	}
}
