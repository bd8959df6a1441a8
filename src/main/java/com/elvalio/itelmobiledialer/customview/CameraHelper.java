package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;

/**
 * Opens the front or back camera for the video call, shows its preview and hands every preview
 * frame (NV21) to the encoder. The open camera is kept across the call's screens; opening another
 * one releases it first, and the end of the call releases it.
 */
@SuppressWarnings("deprecation")
public class CameraHelper implements Camera.PreviewCallback {

	static final String TAG = "CameraHelper";
	static Camera camera;
	final Context context;
	int facing;
	Encoder encoder;
	SurfaceHolder holder;

	public CameraHelper(Context context) {
		this.context = context;
	}

	public static boolean isCameraOpen() {
		return camera != null;
	}

	/** Whether the device has a camera facing that way (Camera.CameraInfo.CAMERA_FACING_*). */
	public static boolean hasCamera(int facing) {
		return cameraIndex(facing) >= 0;
	}

	static int cameraIndex(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the camera facing that way for a screen in the given Configuration orientation (taken
	 * as turned by 0 degrees in portrait, 90 in landscape), and sets the preview's and the
	 * encoded frames' rotation.
	 */
	public boolean openCamera(int facing, int orientation) {
		try {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			int index = cameraIndex(facing);
			if (index < 0) {
				return false;
			}
			camera = Camera.open(index);
			this.facing = facing;
			applyRotation(orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0, true);
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "openCamera", e);
			return false;
		}
	}

	/** Turns the preview for the display rotation, and the encoded frames too when asked. */
	void applyRotation(int displayDegrees, boolean frames) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraIndex(facing), info);
		boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		int display = front ? (360 - (info.orientation + displayDegrees) % 360) % 360 : (info.orientation - displayDegrees + 360) % 360;
		camera.setDisplayOrientation(display);
		if (frames) {
			ColorFormatAndRotationHandler.setRotation(front, info.orientation, displayDegrees);
		}
	}

	/** Sets the preview to exactly w x h in NV21; false when the camera has no such size. */
	public boolean setPreviewSize(int w, int h) {
		try {
			Camera.Parameters parameters = camera.getParameters();
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				if (size.width == w && size.height == h) {
					parameters.setPreviewSize(w, h);
					parameters.setPreviewFormat(ImageFormat.NV21);
					camera.setParameters(parameters);
					return true;
				}
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "setPreviewSize", e);
		}
		return false;
	}

	public void setEncoder(Encoder encoder) {
		this.encoder = encoder;
		camera.setPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (encoder != null) {
			encoder.encode(data);
		}
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		this.holder = holder;
		camera.setPreviewDisplay(holder);
	}

	public void startPreview() {
		camera.startPreview();
	}

	/** Releases the open camera, if any, for other apps: the call is over. */
	public static void release() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void stopPreview() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
	}

	/**
	 * Turns the preview for the display's new rotation (Surface.ROTATION_*). The encoded frames
	 * keep their rotation, as the running encoder keeps its size.
	 */
	public void updateRotation(int displayRotation, int w, int h) {
		if (camera == null) {
			return;
		}
		camera.stopPreview();
		applyRotation(displayRotation * 90, false);
		setPreviewSize(w, h);
		camera.startPreview();
	}

	/** Opens the camera facing the other way with the same preview size, display and encoder. */
	public void switchCamera(int w, int h, int orientation) {
		int other = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		if (!hasCamera(other)) {
			return;
		}
		stopPreview();
		if (!openCamera(other, orientation) || !setPreviewSize(w, h)) {
			return;
		}
		VideoCallFrameActivity.cameraId = other;
		try {
			camera.setPreviewCallback(this);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "switchCamera", e);
		}
	}
}
