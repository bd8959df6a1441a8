package com.elvalio.itelmobiledialer.video.utility;

import android.media.Image;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * Turns the camera's NV21 preview frames upright and writes them into the encoder's YUV 4:2:0
 * input images. CameraHelper sets the rotation when it opens a camera; the size of the encoded
 * frame follows from it.
 */
public final class ColorFormatAndRotationHandler {

	/** The encoder input format; frames are written into its Image planes, whatever their layout. */
	public static int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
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
		colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
		boolean quarterTurn = rotation % 180 != 0;
		ColorFormatAndRotationHandler.width = quarterTurn ? width : height;
		ColorFormatAndRotationHandler.height = quarterTurn ? height : width;
	}

	/** Sets the rotation that makes frames of a camera with the given facing and sensor orientation upright on a display turned by displayDegrees. */
	public static void setRotation(boolean frontFacing, int sensorOrientation, int displayDegrees) {
		rotation = frontFacing ? (sensorOrientation + displayDegrees) % 360 : (sensorOrientation - displayDegrees + 360) % 360;
	}

	/**
	 * Writes the NV21 frame (srcWidth x srcHeight) turned by rotation into the planes of the image,
	 * whose size is width x height.
	 */
	public static void fill(byte[] nv21, int srcWidth, int srcHeight, Image image) {
		Image.Plane[] planes = image.getPlanes();
		int w = image.getWidth(), h = image.getHeight();
		ByteBuffer y = planes[0].getBuffer();
		int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w; dx++) {
				y.put(dy * yRow + dx * yPixel, nv21[sourceIndex(dx, dy, srcWidth, srcHeight)]);
			}
		}
		ByteBuffer u = planes[1].getBuffer(), v = planes[2].getBuffer();
		int uRow = planes[1].getRowStride(), uPixel = planes[1].getPixelStride();
		int vRow = planes[2].getRowStride(), vPixel = planes[2].getPixelStride();
		int chroma = srcWidth * srcHeight;
		for (int dy = 0; dy < h / 2; dy++) {
			for (int dx = 0; dx < w / 2; dx++) {
				// NV21 keeps a V and a U byte for each 2x2 block, after the Y plane.
				int block = chroma + sourceIndex(dx, dy, srcWidth / 2, srcHeight / 2) * 2;
				v.put(dy * vRow + dx * vPixel, nv21[block]);
				u.put(dy * uRow + dx * uPixel, nv21[block + 1]);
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
