package com.elvalio.itelmobiledialer.video.encoding;

/**
 * The sequence and picture parameter sets (SPS, PPS) an H.264 encoder gives out first; they go
 * out again before each key frame so the peer's decoder can start at any key frame.
 */
public final class H264ParameterSets {
	byte[] sps, pps;

	/** Picks the SPS (type 7) and PPS (type 8) out of a codec config buffer in Annex B form. */
	static H264ParameterSets parse(byte[] annexB) {
		H264ParameterSets sets = new H264ParameterSets();
		for (byte[] nal : H264Encoder.nalUnits(annexB)) {
			int type = nal[0] & 0x1F;
			if (type == 7) {
				sets.sps = nal;
			} else if (type == 8) {
				sets.pps = nal;
			}
		}
		return sets;
	}
}
