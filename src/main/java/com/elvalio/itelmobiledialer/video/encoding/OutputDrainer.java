package com.elvalio.itelmobiledialer.video.encoding;

/**
 * Sends the encoder's output off the camera's thread, where no network access may happen.
 */
final class OutputDrainer extends Thread {
	final Encoder encoder;

	OutputDrainer(Encoder encoder) {
		super("VideoEncoderOutput");
		this.encoder = encoder;
	}

	@Override
	public void run() {
		encoder.drain();
	}
}
