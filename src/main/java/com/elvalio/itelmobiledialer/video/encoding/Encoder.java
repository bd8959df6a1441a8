package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.BitrateOptions;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.receiving.VideoReceiver;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Encodes the camera's preview frames with Android's MediaCodec and sends the encoded frames to
 * the peer's video address as RTP over UDP. Subclasses name the codec and cut each encoded frame
 * into RTP payloads.
 */
public abstract class Encoder {

	static final String TAG = "VideoEncoder";
	/** Largest RTP payload, so that a packet fits one Ethernet frame. */
	static final int MAX_PAYLOAD = 1400;
	static final int FRAME_RATE = 15;

	final String mime;
	final int payloadType;
	/** Size of the camera's frames. */
	final int width, height;
	final Context context;
	final MediaCodec codec;
	final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	long startTimeUs;
	DatagramSocket socket;
	OutputDrainer drainer;
	volatile boolean running = false;
	int sequence = new Random().nextInt(0x10000);
	final int ssrc = new Random().nextInt();

	Encoder(String mime, int payloadType, int width, int height, Context context) throws IOException {
		this.mime = mime;
		this.payloadType = payloadType;
		this.width = width;
		this.height = height;
		this.context = context;
		this.codec = MediaCodec.createEncoderByType(mime);
	}

	/** The time base frames are stamped against, in microseconds of System.nanoTime. */
	public void setStartTimeUs(long startTimeUs) {
		this.startTimeUs = startTimeUs;
	}

	/**
	 * Configures the codec for the turned frame size of ColorFormatAndRotationHandler and the
	 * bitrate chosen in the video_bitrate pref, and starts sending.
	 */
	public void start() throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		MediaFormat format = MediaFormat.createVideoFormat(mime, ColorFormatAndRotationHandler.width, ColorFormatAndRotationHandler.height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, ColorFormatAndRotationHandler.colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BitrateOptions.bitsPerSecond(BitrateOptions.NAMES[prefs.getInt("video_bitrate", 2)]));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		socket = new DatagramSocket();
		running = true;
		drainer = new OutputDrainer(this);
		drainer.start();
	}

	/**
	 * Takes one NV21 preview frame of the camera's size. A frame that finds no free input buffer,
	 * or comes while the call is on hold, is dropped.
	 */
	public void encode(byte[] frame) {
		if (!running || VideoCallFrameActivity.holdOn) {
			return;
		}
		try {
			int index = codec.dequeueInputBuffer(0);
			if (index < 0) {
				return;
			}
			ByteBuffer input = codec.getInputBuffer(index);
			input.clear();
			ColorFormatAndRotationHandler.fill(frame, width, height, input);
			codec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000 - startTimeUs, 0);
		} catch (IllegalStateException e) {
			Log.e(TAG, "encode", e);
		}
	}

	/** Runs on the OutputDrainer: takes encoded frames off the codec and sends them until stop. */
	final void drain() {
		while (running) {
			int index;
			try {
				index = codec.dequeueOutputBuffer(info, 10000);
				if (index < 0) {
					continue;
				}
				ByteBuffer out = codec.getOutputBuffer(index);
				byte[] data = new byte[info.size];
				out.position(info.offset);
				out.get(data);
				codec.releaseOutputBuffer(index, false);
				packetize(data, info.flags, info.presentationTimeUs * 90 / 1000);
			} catch (IllegalStateException e) {
				Log.e(TAG, "drain", e);
				return;
			}
		}
	}

	/** Sends one encoded frame (or codec config) as RTP payloads stamped with the 90 kHz timestamp. */
	abstract void packetize(byte[] data, int flags, long timestamp);

	/** Sends one RTP packet to the peer's video address; nothing goes out while it is unknown. */
	final void send(byte[] payload, boolean marker, long timestamp) {
		String host = VideoReceiver.remoteHost, port = VideoReceiver.remotePort;
		if (host == null || port == null) {
			return;
		}
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		packet[2] = (byte) (sequence >> 8);
		packet[3] = (byte) sequence;
		sequence = (sequence + 1) & 0xFFFF;
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, packet, 12, payload.length);
		try {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), Integer.parseInt(port)));
		} catch (IOException | NumberFormatException e) {
			Log.e(TAG, "send", e);
		}
	}

	public void stop() {
		running = false;
		if (drainer != null) {
			try {
				drainer.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		codec.stop();
	}

	public void release() {
		codec.release();
		if (socket != null) {
			socket.close();
		}
	}
}
