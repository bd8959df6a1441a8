package com.elvalio.itelmobiledialer.video.receiving;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Receives the peer's video as RTP over UDP, puts each frame back together from its payloads and
 * hands the whole frame to the player. Subclasses know the payload format of their codec.
 */
public abstract class VideoReceiver {

	/**
	 * The local UDP port video arrives on and the peer's video host and port, as decimal strings
	 * from the call's session description; the signalling sets them for a video call.
	 */
	public static volatile String localPort = "0", remoteHost, remotePort;

	final VideoPlayer player;
	DatagramSocket socket;
	byte[] frame = new byte[65536];
	int frameLength = 0;

	VideoReceiver(VideoPlayer player) {
		this.player = player;
	}

	/** Binds localPort and starts the receiving thread. */
	public void start() throws SocketException {
		socket = new DatagramSocket(Integer.parseInt(localPort));
		new ReceiveThread(this).start();
	}

	public void stopReceiving() {
		if (socket != null) {
			socket.close();
		}
	}

	/** Runs on the ReceiveThread until the socket is closed. */
	final void receive() {
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (!socket.isClosed()) {
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			handle(buffer, packet.getLength());
		}
	}

	/** Strips the RTP header (CSRCs, extension, padding) and plays each frame that completes. */
	final void handle(byte[] packet, int length) {
		if (length < 12 || (packet[0] & 0xC0) != 0x80) {
			return;
		}
		int header = 12 + 4 * (packet[0] & 0x0F);
		if ((packet[0] & 0x10) != 0 && length >= header + 4) {
			header += 4 + 4 * (((packet[header + 2] & 0xFF) << 8) | (packet[header + 3] & 0xFF));
		}
		int end = (packet[0] & 0x20) != 0 ? length - (packet[length - 1] & 0xFF) : length;
		if (end <= header) {
			return;
		}
		long timestamp = ((packet[4] & 0xFFL) << 24) | ((packet[5] & 0xFF) << 16) | ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
		byte[] whole = depacketize(packet, header, end - header, (packet[1] & 0x80) != 0);
		if (whole != null) {
			player.decode(whole, whole.length, timestamp * 1000 / 90);
		}
	}

	/**
	 * Adds one RTP payload to the frame being built; returns the whole frame, as the decoder
	 * takes it, on the payload with the marker bit, else null.
	 */
	public abstract byte[] depacketize(byte[] payload, int offset, int length, boolean marker);

	final void append(byte[] bytes, int offset, int length) {
		if (frameLength + length > frame.length) {
			frame = Arrays.copyOf(frame, Math.max(frame.length * 2, frameLength + length));
		}
		System.arraycopy(bytes, offset, frame, frameLength, length);
		frameLength += length;
	}

	final byte[] takeFrame() {
		byte[] whole = Arrays.copyOf(frame, frameLength);
		frameLength = 0;
		return whole;
	}
}
