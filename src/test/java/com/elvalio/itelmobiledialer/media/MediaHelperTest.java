/*
 * Runs MediaHelper against a local UDP socket that plays the remote peer, with Robolectric's audio
 * shadows as microphone and speaker. The first test feeds a sine wave into the recorder shadow,
 * checks each outgoing RTP header, echoes the packet back and compares the PCM written to the
 * audio track with the input, then mutes and checks the payload. The second sends hand-built
 * headers and checks the received and missing counts in MediaStats. open() returns the local port
 * the peer sends to, and start() is given the peer's address.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MediaHelperTest {
    private final MediaHelper media = new MediaHelper(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Unmuting, stopping and resetting both shadows keeps one test's mute state, audio source
        // and listeners out of the next.
        media.setMuted(false);
        media.stop();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    private static short micSample(int n) {
        // A 400 Hz sine at 8000 samples per second with peak 8000: 20 samples per cycle, so
        // micSample(5) is 8000 and micSample(10) is 0.
        return (short) (8000 * Math.sin(2 * Math.PI * 400 * n / 8000.0));
    }

    /** Microphone -> mu-law RTP -> echoing peer -> decoded to the speaker; muting sends silence. */
    @Test
    public void echoedAudioPlaysBackWhatTheMicrophoneGaveAndMuteSendsSilence() throws Exception {
        // A one-element array lets the anonymous source advance the counter, which runs on across
        // reads to give one unbroken wave.
        int[] n = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = micSample(n[0]++);
                }
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            // Track data may be written from a thread other than the test's, so both writer and
            // reader lock played.
            synchronized (played) {
                played.write(bytes, 0, bytes.length);
            }
        });
        try (DatagramSocket peer = new DatagramSocket(0)) {
            peer.setSoTimeout(10000);
            int port = media.open();
            media.start("127.0.0.1", peer.getLocalPort());
            int lastSeq = -1;
            long lastTimestamp = 0;
            for (int i = 0; i < 5; i++) {
                DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                peer.receive(p);
                byte[] b = p.getData();
                // Each packet is a 12-byte RTP header plus 160 payload bytes: 20 ms of 8000 Hz
                // audio at one mu-law byte per sample.
                assertEquals(12 + 160, p.getLength());
                // 0x80 is RTP version 2 with no padding, extension or CSRCs; the low 7 bits of
                // byte 1 are payload type 0, mu-law.
                assertEquals(0x80, b[0] & 0xFF);
                assertEquals(0, b[1] & 0x7F);
                int seq = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                long ts = ((b[4] & 0xFFL) << 24) | ((b[5] & 0xFF) << 16) | ((b[6] & 0xFF) << 8) | (b[7] & 0xFF);
                if (lastSeq >= 0) {
                    // Sequence numbers step by 1 modulo 65536 and timestamps by 160 modulo 2^32,
                    // so 65535 is followed by 0.
                    assertEquals((lastSeq + 1) & 0xFFFF, seq);
                    assertEquals((lastTimestamp + 160) & 0xFFFFFFFFL, ts);
                }
                lastSeq = seq;
                lastTimestamp = ts;
                peer.send(new DatagramPacket(b, p.getLength(), new InetSocketAddress("127.0.0.1", port)));
            }
            long deadline = System.currentTimeMillis() + 10000;
            // 5 packets of 160 samples decode to 5 × 320 bytes of 16-bit PCM; this waits up to 10
            // s for all of them.
            while (played.size() < 5 * 320 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            byte[] pcm;
            synchronized (played) {
                pcm = played.toByteArray();
            }
            assertEquals(5 * 320, pcm.length);
            for (int i = 0; i < 5 * 160; i++) {
                // Little-endian samples; the cast to short restores the sign.
                int out = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
                int in = micSample(i);
                assertTrue("sample " + i + ": " + in + " -> " + out,
                        Math.abs(out - in) <= (Math.abs(in) + 132) / 32 + 1);
            }
            assertEquals(5, MediaStats.getReceivedPacketCount());

            media.setMuted(true);
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            for (int i = 0; i < 3; i++) { // frames already in flight may still carry sound
                peer.receive(p);
            }
            // p is reused for each receive, so only the third frame after muting is checked.
            for (int i = 12; i < p.getLength(); i++) {
                assertEquals((byte) 0xFF, p.getData()[i]); // mu-law zero
            }
        }
    }

    /** Gaps in the RTP sequence numbers, across the 16-bit wrap, count as missing packets. */
    @Test
    public void sequenceGapsAreCountedAsMissingPackets() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0)) {
            int port = media.open();
            media.start("127.0.0.1", peer.getLocalPort());
            // Sent in this order, 65532, 65535 (across the wrap to 0) and 1 never arrive, while
            // 65534 comes before 65533.
            int[] sequence = {65530, 65531, 65534, 65533, 0, 2};
            for (int seq : sequence) {
                byte[] b = new byte[12 + 160];
                b[0] = (byte) 0x80;
                b[2] = (byte) (seq >> 8);
                b[3] = (byte) seq;
                peer.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", port)));
            }
            long deadline = System.currentTimeMillis() + 10000;
            while (MediaStats.getReceivedPacketCount() < sequence.length
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(6, MediaStats.getReceivedPacketCount());
            // 65532, 65535 and 1 are missing; 65533 came late and fills its gap.
            assertEquals(3, MediaStats.getMissingPacketCount());
        }
    }
}
