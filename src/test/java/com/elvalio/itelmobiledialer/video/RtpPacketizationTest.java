/*
 * Checks that each encoder's payload splitting and the matching receiver's reassembly undo each
 * other: a frame cut into payloads of at most the given size, fed back in order, yields the same
 * bytes. Helpers build NAL-like buffers, join byte arrays and drive a receiver that must give
 * nothing until the final payload.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvalio.itelmobiledialer.video.encoding.H263Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.receiving.H2631998VideoReceiver;
import com.elvalio.itelmobiledialer.video.receiving.H264VideoReceiver;
import com.elvalio.itelmobiledialer.video.receiving.VideoReceiver;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Encoded frames cut into RTP payloads by the encoders come back whole from the receivers. */
public class RtpPacketizationTest {

	/**
	 * Byte 0 is the given header and every later byte runs 1 to 251, so none is zero and a 0,0,1
	 * start code can never appear inside the body to split it.
	 */
	static byte[] nal(int header, int length) {
		byte[] nal = new byte[length];
		nal[0] = (byte) header;
		for (int i = 1; i < length; i++) {
			nal[i] = (byte) (i % 251 + 1);
		}
		return nal;
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	static byte[] feed(VideoReceiver receiver, List<byte[]> payloads) {
		// Every payload but the last goes in with the flag false and must give no frame yet; only
		// the last, with the flag true, returns the whole frame.
		for (int i = 0; i < payloads.size() - 1; i++) {
			assertNull(receiver.depacketize(payloads.get(i), 0, payloads.get(i).length, false));
		}
		byte[] last = payloads.get(payloads.size() - 1);
		return receiver.depacketize(last, 0, last.length, true);
	}

	@Test
	public void h264AccessUnitGoesAsSingleNalsAndFuAAndComesBackInAnnexB() {
		byte[] sps = nal(0x67, 10), pps = nal(0x68, 4), idr = nal(0x65, 3000);
		byte[] start3 = {0, 0, 1}, start4 = {0, 0, 0, 1};
		// Mixing 3-byte and 4-byte start codes checks that the splitter finds NAL boundaries with
		// either.
		List<byte[]> payloads = H264Encoder.payloads(join(start4, sps, start3, pps, start4, idr), 1400);

		// SPS and PPS alone; the 2999 bytes after the IDR's header in three FU-A fragments.
		assertEquals(5, payloads.size());
		assertArrayEquals(sps, payloads.get(0));
		assertArrayEquals(pps, payloads.get(1));
		// Per the H.264 RTP format, the indicator keeps the IDR header's 0x60 bits with type 28,
		// and the FU headers are type 5 with the start bit, with neither bit, then with the end
		// bit.
		int[] fuHeaders = {0x85, 0x05, 0x45};
		int carried = 0;
		for (int i = 0; i < 3; i++) {
			byte[] fragment = payloads.get(2 + i);
			assertEquals(0x60 | 28, fragment[0] & 0xFF);
			assertEquals(fuHeaders[i], fragment[1] & 0xFF);
			// Each fragment spends 2 bytes on indicator and header and carries up to 1398 more, so
			// 2999 = 1398 + 1398 + 203.
			carried += fragment.length - 2;
		}
		assertEquals(2999, carried);

		byte[] frame = feed(new H264VideoReceiver(null), payloads);
		// The receiver writes a 4-byte start code before each NAL, even where the input used 3.
		assertArrayEquals(join(start4, sps, start4, pps, start4, idr), frame);
	}

	@Test
	public void h263PictureGoesWithPictureStartBitAndComesBackWhole() {
		byte[] picture = join(new byte[] {0, 0, (byte) 0x80, 0x02}, nal(0x1C, 2000));
		List<byte[]> payloads = H263Encoder.payloads(picture, 1400);

		assertEquals(2, payloads.size());
		// With the picture start bit 0x04 set, the picture's two leading zero bytes are left out,
		// so byte 2 is the picture's 0x80; the receiver puts the zeros back.
		assertEquals(0x04, payloads.get(0)[0]);
		assertEquals((byte) 0x80, payloads.get(0)[2]);
		assertEquals(0x00, payloads.get(1)[0]);

		assertArrayEquals(picture, feed(new H2631998VideoReceiver(null), payloads));
	}
}
