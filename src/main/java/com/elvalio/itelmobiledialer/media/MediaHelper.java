/*
 * Both call threads share one UDP socket. open() can be called first to learn the port, and
 * start() reuses that socket. stop() closes the socket, which also unblocks the receive thread.
 * The volatile running flag is the only stop signal for the send thread. The gain levels and the
 * mute flag are read once per frame or packet, so the call screen can change them mid-call. After
 * stop(), the next open() or start() binds a fresh socket on a new port.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

/**
 * The audio of a call: G.711 mu-law (PCMU, RTP payload type 0) over UDP, 20 ms frames of 160
 * samples at 8 kHz behind a 12-byte RTP header. open() binds the local RTP port that the call's
 * session description offers; start() sends the microphone (AudioRecord) to the peer from one
 * thread and plays what the peer sends (AudioTrack) from another, counting the received packets
 * in {@link MediaStats}.
 */
public final class MediaHelper {
    static final int SAMPLE_RATE = 8000;
    static final int FRAME_SAMPLES = 160;
    static final int HEADER_SIZE = 12;
    static final int PAYLOAD_PCMU = 0;
    /**
     * 160 samples at 8000 per second make 20 ms, which sets the send pace.
     */
    private static final long FRAME_NANOS = 20_000_000L;

    /** Gain levels 1 to 5 of the call screen's in and out bars; 1 leaves the audio as it is. */
    public static volatile int receiveLevel = 1;
    public static volatile int sendLevel = 1;

    private final Context context;
    /**
     * Null until open() and again after stop().
     */
    private DatagramSocket socket;
    /**
     * Volatile because both call threads poll it without taking the lock.
     */
    private volatile boolean running;
    private Thread sender;
    private Thread receiver;

    public MediaHelper(Context context) {
        this.context = context;
    }

    /** Binds the local RTP socket if it is not bound yet and returns its port, or -1. */
    public synchronized int open() {
        // A second call returns the port already bound, so the offered port and the port used by
        // start() are the same.
        if (socket == null) {
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                Log.e("MediaHelper", "cannot bind the RTP socket", e);
                return -1;
            }
        }
        return socket.getLocalPort();
    }

    public synchronized void start(String host, int port) {
        // A call that is already running is left as it is, and a socket that cannot be bound means
        // no call audio.
        if (running || open() < 0) {
            return;
        }
        // The loops capture this socket rather than the field, so stop() can null the field while
        // they finish.
        final DatagramSocket s = socket;
        final InetSocketAddress peer = new InetSocketAddress(host, port);
        running = true;
        MediaState.state = 0;
        MediaStats.resetReceivedPacketCount();
        // The packet counters start from zero for each call.
        MediaStats.resetMissingPacketCount();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setMode(AudioManager.MODE_IN_COMMUNICATION);
        sender = new Thread(() -> sendLoop(s, peer), "rtp-send");
        receiver = new Thread(() -> receiveLoop(s), "rtp-receive");
        sender.start();
        receiver.start();
    }

    public void stop() {
        Thread s;
        Thread r;
        boolean wasRunning;
        // Under the lock, the flag drops and the socket closes first. Closing makes a blocked
        // receive() throw, so the receive thread can see the flag and end.
        synchronized (this) {
            wasRunning = running;
            running = false;
            if (socket != null) {
                socket.close();
                socket = null;
            }
            s = sender;
            r = receiver;
            sender = null;
            receiver = null;
        }
        // The joins run outside the lock and wait at most half a second each, so start() and
        // open() are not held back for long.
        try {
            if (s != null) {
                s.join(500);
            }
            if (r != null) {
                r.join(500);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The gain goes back to level 1 for the next call.
        receiveLevel = 1;
        sendLevel = 1;
        // Only a call that was running restores the normal audio mode, so stop() on an idle helper
        // leaves it alone.
        if (wasRunning) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void setMuted(boolean muted) {
        if (muted) {
            // The send loop reads the flag on every frame, so muting takes effect within about 20
            // ms and packets keep flowing as silence.
            MediaFlags.flags |= MediaFlags.MUTED;
        } else {
            MediaFlags.flags &= ~MediaFlags.MUTED;
        }
    }

    private void sendLoop(DatagramSocket s, InetSocketAddress peer) {
        // At least 1280 bytes, which is four 320-byte frames of 16-bit samples (80 ms).
        int bufferSize = Math.max(FRAME_SAMPLES * 8, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        short[] pcm = new short[FRAME_SAMPLES];
        byte[] packet = new byte[HEADER_SIZE + FRAME_SAMPLES];
        Random random = new Random();
        // Random starting sequence, timestamp and SSRC values, as RTP expects. The SSRC is written
        // once because it stays the same for the whole call.
        int sequence = random.nextInt(0x10000);
        int timestamp = random.nextInt();
        int ssrc = random.nextInt();
        packet[0] = (byte) 0x80; // version 2, no padding, extension or CSRC
        packet[1] = PAYLOAD_PCMU;
        putInt(packet, 8, ssrc);
        long next = System.nanoTime();
        try {
            recorder.startRecording();
            while (running) {
                int n = 0;
                // Short reads are added up until the frame is full. An error or zero result ends
                // the frame early.
                while (n < FRAME_SAMPLES && running) {
                    int read = recorder.read(pcm, n, FRAME_SAMPLES - n);
                    if (read <= 0) {
                        break;
                    }
                    n += read;
                }
                boolean muted = (MediaFlags.flags & MediaFlags.MUTED) != 0;
                int level = sendLevel;
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    // Samples past a short read, and every sample while muted, are sent as 0. The
                    // mu-law code for 0 is 0xFF.
                    int sample = muted || i >= n ? 0 : scale(pcm[i], level);
                    packet[HEADER_SIZE + i] = encode(sample);
                }
                // The sequence number goes into bytes 2 and 3 high byte first, and the timestamp
                // into bytes 4 to 7.
                packet[2] = (byte) (sequence >> 8);
                packet[3] = (byte) sequence;
                putInt(packet, 4, timestamp);
                s.send(new DatagramPacket(packet, packet.length, peer));
                // The sequence wraps at 16 bits, 65535 to 0. The timestamp moves 160 per frame and
                // wraps with int overflow, matching RTP's 32-bit field.
                sequence = (sequence + 1) & 0xFFFF;
                timestamp += FRAME_SAMPLES;
                // Frames leave at the 8 kHz clock even when the microphone returns at once.
                next += FRAME_NANOS;
                // When the loop is late, no sleep happens and the next frames go out at once until
                // it catches up.
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    // The wait is split into milliseconds and the nanoseconds left over. For
                    // example, 12,345,678 ns becomes 12 ms plus 345678 ns.
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (IOException | InterruptedException | IllegalStateException e) {
            // Errors caused by stop() closing the socket are not logged, because running is
            // already false by then.
            if (running) {
                Log.e("MediaHelper", "RTP send stopped", e);
            }
        } finally {
            recorder.release();
        }
    }

    private void receiveLoop(DatagramSocket s) {
        int bufferSize = Math.max(FRAME_SAMPLES * 8, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        // 1500 bytes holds one UDP datagram on a typical Ethernet-sized path. pcm is twice as
        // large because each mu-law byte becomes two PCM bytes.
        byte[] buffer = new byte[1500];
        byte[] pcm = new byte[2 * buffer.length];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            track.play();
            while (running) {
                // The length is reset before each receive, because the last receive shrank it to
                // that packet's size.
                packet.setLength(buffer.length);
                s.receive(packet);
                // The header is 12 bytes plus 4 for each CSRC named in the low 4 bits of byte 0.
                int headerLength = HEADER_SIZE + 4 * (buffer[0] & 0x0F);
                // Packets with no payload, or without RTP version 2 in the top two bits, are
                // skipped before they are counted.
                if (packet.getLength() <= headerLength || (buffer[0] & 0xC0) != 0x80) {
                    continue;
                }
                // The sequence number is counted before the payload type check, so packets with
                // another payload type still appear in the statistics.
                MediaStats.packetReceived(((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));
                // The marker bit is masked off, so only payload type 0 is played.
                if ((buffer[1] & 0x7F) != PAYLOAD_PCMU) {
                    continue;
                }
                int level = receiveLevel;
                // Each payload byte is one sample, so a 160-byte payload plays 20 ms.
                int samples = packet.getLength() - headerLength;
                for (int i = 0; i < samples; i++) {
                    int sample = scale(decode(buffer[headerLength + i]), level);
                    // The 16-bit sample is stored low byte first for the byte-array write to
                    // AudioTrack.
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                track.write(pcm, 0, 2 * samples);
            }
        } catch (IOException | IllegalStateException e) {
            if (running) {
                Log.e("MediaHelper", "RTP receive stopped", e);
            }
        } finally {
            track.release();
        }
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }

    /** Level 1 keeps the sample; each level above adds half of it, clipped to 16 bits. */
    private static int scale(int sample, int level) {
        // The gain is (level + 1) / 2, so level 3 turns 1000 into 2000. Level 5 would turn 20000
        // into 60000, which is clipped to 32767.
        int v = sample * (level + 1) / 2;
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /** G.711 mu-law encoding of a 16-bit linear sample. */
    static byte encode(int sample) {
        // Bit 7 of the shifted sample is set exactly when the sample is negative, and it becomes
        // the code's sign bit.
        int sign = (sample >> 8) & 0x80;
        // The magnitude is capped at 32635 so that adding the 132 bias reaches at most 32767.
        // Sample 1000 gives 1132.
        int magnitude = Math.min(sign != 0 ? -sample : sample, 32635) + 0x84;
        int exponent = 7;
        // The exponent is the position of the top set bit, from bit 14 down to bit 7. For 1132 the
        // top bit is bit 10, so the exponent is 3.
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        // The four bits below the top bit form the mantissa: (1132 >> 6) & 15 = 1.
        int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
        // The bits are inverted: ~(0x30 | 1) gives 0xCE for sample 1000, and sample 0 gives 0xFF.
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    /** G.711 mu-law decoding to a 16-bit linear sample. */
    static int decode(byte ulaw) {
        // The inversion is undone first. 0xCE gives u = 0x31, which means exponent 3 and mantissa
        // 1.
        int u = ~ulaw & 0xFF;
        int exponent = (u >> 4) & 0x07;
        // The bias is put back and then taken away: ((1 << 3) + 132) << 3 is 1120, minus 132 is
        // 988. So sample 1000 comes back as 988.
        int magnitude = ((((u & 0x0F) << 3) + 0x84) << exponent) - 0x84;
        return (u & 0x80) != 0 ? -magnitude : magnitude;
    }
}
