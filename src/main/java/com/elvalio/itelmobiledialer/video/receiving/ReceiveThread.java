package com.elvalio.itelmobiledialer.video.receiving;

/**
 * Reads the receiver's UDP socket until it is closed.
 */
final class ReceiveThread extends Thread {
	final VideoReceiver receiver;

	ReceiveThread(VideoReceiver receiver) {
		super("VideoReceiver");
		this.receiver = receiver;
	}

	@Override
	public void run() {
		receiver.receive();
	}
}
