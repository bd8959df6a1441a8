/*
 * Drives the local camera from the life of its preview surface. When the surface is created, it
 * opens the camera or reuses an open one, builds a new encoder through the activity and starts the
 * preview that feeds it. When the surface is destroyed, it stops the preview and shuts the encoder
 * down. All state lives on the shared activity (its camera helper, encoder and static camera id),
 * so these callbacks read and replace the activity's fields directly.
 */
package com.elvalio.itelmobiledialer.video;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraHelper;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class CameraSurfaceCallback implements SurfaceHolder.Callback {
	final VideoCallFrameActivity activity;

	CameraSurfaceCallback(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.i("encodingCallback", "surfaceCreated");
			
		// A camera that is already open is reused as it is, so a recreated surface skips camera
		// selection and preview sizing.
		if(activity.cameraHelper==null || !CameraHelper.isCameraOpen()){

			activity.cameraHelper = new CameraHelper(activity.getApplicationContext());
			
			// The front camera is chosen when present; with only a back camera the switch button
			// is hidden, since there is nothing to switch to.
			if(CameraHelper.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)){
				
				VideoCallFrameActivity.cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}else{
				VideoCallFrameActivity.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				((ImageView)activity.findViewById(R.id.cameraSwitchButton)).setVisibility(View.GONE);
			}
			
			if(!activity.cameraHelper.openCamera(VideoCallFrameActivity.cameraId, VideoCallFrameActivity.orientation)){
				Log.e("Camera","Failed to open camera");
				activity.finish();
				return;
			}
			
			if(!activity.cameraHelper.setPreviewSize(activity.encodeWidth, activity.encodeHeight)){
				Log.e("Camera","Failed to access camera");
				activity.finish();
				return;
			}
			
		}

		// A new encoder is built on every surface creation, and only after the camera is ready; a
		// null result ends the screen.
		activity.encoder = activity.createEncoder();
		if (activity.encoder == null) {
			
			Log.e(VideoCallFrameActivity.TAG, "Encoder is null! Exiting...");
			Toast.makeText(activity.getApplicationContext(), "Video not available! Encoder is null.", Toast.LENGTH_LONG).show();
			activity.finish();
			
		} else {
			Log.d(VideoCallFrameActivity.TAG, "encodingCallback surfaceCreated");
			try {
				activity.cameraHelper.setEncoder(activity.encoder);

				// The display surface is attached before the preview starts, so preview frames
				// have a surface to draw on.
				activity.cameraHelper.setPreviewDisplay(holder);
				
				activity.cameraHelper.startPreview();

			} catch (Exception e) {
				e.printStackTrace();
				activity.finish();
			}

		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(VideoCallFrameActivity.TAG, "encodingCallback surfaceChanged");
		// Keeps the small camera preview surface drawn above the full-size remote video surface.
		VideoCallFrameActivity.cameraPreview.setZOrderOnTop(true);
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.w(VideoCallFrameActivity.TAG, "encodingCallback surfaceDestroyed");
		// Surface will be destroyed when we return, so stop the preview.
		try {
			if (activity.cameraHelper != null) {
				activity.cameraHelper.stopPreview();
			}

			if (activity.encoder != null) {
				activity.encoder.stop();
				activity.encoder.release();
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			// A failed teardown closes the call screen through the kill broadcast rather than a
			// direct finish.
			VideoCallFrameActivity.sendKillVideoActivity(activity, "");
		}

	}

}
