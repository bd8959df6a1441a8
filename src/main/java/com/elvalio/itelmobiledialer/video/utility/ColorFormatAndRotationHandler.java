package com.elvalio.itelmobiledialer.video.utility;

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * Turns the camera's NV21 preview frames upright and writes them into the encoder's YUV 4:2:0
 * input buffers. CameraHelper sets the rotation when it opens a camera; the size of the encoded
 * frame follows from it.
 */
public final class ColorFormatAndRotationHandler {

	/**
	 * The encoder input format: YUV 4:2:0 semi-planar, which encoders take in their input buffers
	 * (the flexible format would need input Images).
	 */
	public static int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	/** Clockwise degrees (0, 90, 180, 270) a camera frame is turned before encoding. */
	public static int rotation = 0;
	/** Size of the encoded frame. */
	public static int width = 240, height = 320;

	private ColorFormatAndRotationHandler() {
	}

	/**
	 * Called with the upright (portrait) size: kept for a quarter turn, swapped back to the camera's
	 * own size when the frames are not turned on their side.
	 */
	public static void setColorFormatAndRotation(int width, int height) {
		colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		boolean quarterTurn = rotation % 180 != 0;
		ColorFormatAndRotationHandler.width = quarterTurn ? width : height;
		ColorFormatAndRotationHandler.height = quarterTurn ? height : width;
	}

	/** Sets the rotation that makes frames of a camera with the given facing and sensor orientation upright on a display turned by displayDegrees. */
	public static void setRotation(boolean frontFacing, int sensorOrientation, int displayDegrees) {
		rotation = frontFacing ? (sensorOrientation + displayDegrees) % 360 : (sensorOrientation - displayDegrees + 360) % 360;
	}

	/**
	 * Writes the NV21 frame (srcWidth x srcHeight) turned by rotation into the encoder's input
	 * buffer as a width x height frame of colorFormat: the Y plane, then U and V bytes in turn.
	 */
	public static void fill(byte[] nv21, int srcWidth, int srcHeight, ByteBuffer out) {
		for (int dy = 0; dy < height; dy++) {
			for (int dx = 0; dx < width; dx++) {
				out.put(nv21[sourceIndex(dx, dy, srcWidth, srcHeight)]);
			}
		}
		int chroma = srcWidth * srcHeight;
		for (int dy = 0; dy < height / 2; dy++) {
			for (int dx = 0; dx < width / 2; dx++) {
				// NV21 keeps a V and a U byte for each 2x2 block, after the Y plane.
				int block = chroma + sourceIndex(dx, dy, srcWidth / 2, srcHeight / 2) * 2;
				out.put(nv21[block + 1]);
				out.put(nv21[block]);
			}
		}
	}

	/** Index in a srcWidth x srcHeight plane of the pixel that lands on (dx, dy) after the rotation. */
	static int sourceIndex(int dx, int dy, int srcWidth, int srcHeight) {
		switch (rotation) {
			case 90:
				return (srcHeight - 1 - dx) * srcWidth + dy;
			case 180:
				return (srcHeight - 1 - dy) * srcWidth + (srcWidth - 1 - dx);
			case 270:
				return dx * srcWidth + (srcWidth - 1 - dy);
			default:
				return dy * srcWidth + dx;
		}
	}
}
