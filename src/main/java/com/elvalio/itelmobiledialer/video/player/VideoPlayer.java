package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the received frames with a MediaCodec decoder straight onto the rendering surface. The
 * decoder is opened with the first frame; subclasses choose which decoder, and what happens when
 * it fails (then later frames are dropped).
 */
public abstract class VideoPlayer {

	static final String TAG = "VideoPlayer";
	final String mime;
	final Context context;
	int width = 320, height = 240;
	RenderingSurface surface;
	MediaCodec codec;
	boolean failed = false;
	final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	/** codecType 264 plays H.264, any other (263) H.263. */
	VideoPlayer(int codecType, Context context) {
		this.mime = codecType == 264 ? "video/avc" : "video/3gpp";
		this.context = context;
	}

	public void setVideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setSurface(RenderingSurface surface) {
		this.surface = surface;
	}

	abstract MediaCodec createDecoder(String mime) throws IOException;

	abstract void onDecoderFailed(Exception e);

	/** Decodes one whole frame (H.264 access unit in Annex B form, or H.263 picture) and shows what is ready. */
	public synchronized void decode(byte[] frame, int length, long timeUs) {
		if (failed) {
			return;
		}
		try {
			if (codec == null) {
				codec = createDecoder(mime);
				codec.configure(MediaFormat.createVideoFormat(mime, width, height), surface.getSurface(), null, 0);
				codec.start();
			}
			int index = codec.dequeueInputBuffer(10000);
			if (index >= 0) {
				ByteBuffer input = codec.getInputBuffer(index);
				input.clear();
				input.put(frame, 0, length);
				codec.queueInputBuffer(index, 0, length, timeUs, 0);
			}
			int out;
			while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (out >= 0) {
					codec.releaseOutputBuffer(out, true);
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "decode", e);
			failed = true;
			onDecoderFailed(e);
		}
	}

	public synchronized void stop() {
		if (codec != null) {
			codec.stop();
		}
	}

	public synchronized void release() {
		if (codec != null) {
			codec.release();
			codec = null;
		}
	}
}
