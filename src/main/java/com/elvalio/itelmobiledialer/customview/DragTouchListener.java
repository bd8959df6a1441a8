/*
 * Drags the local camera preview with the finger and treats a touch that stays within the touch
 * slop as a tap. The down records the raw start point. Moves past the slop start a drag that
 * places the preview at its start position plus the finger's displacement, clamped inside the
 * layout. A lift with no drag asks the activity to toggle the preview's size.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/**
 * Lets the local camera preview be dragged around inside the video screen's layout; a tap on it
 * switches it between the medium and the small size.
 */
public class DragTouchListener implements View.OnTouchListener {

	final VideoCallFrameActivity activity;
	final SurfaceView preview;
	final RelativeLayout layout;
	final int touchSlop;
	float offsetX, offsetY, downX, downY;
	boolean dragging;

	public DragTouchListener(Context context, VideoCallFrameActivity activity, SurfaceView preview, RelativeLayout layout) {
		this.activity = activity;
		this.preview = preview;
		this.layout = layout;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				// Stored as the raw point minus the view's position, so the drag moves the preview
				// by exactly the finger's displacement: raw 500 with x 420 leaves 80.
				offsetX = downX - preview.getX();
				offsetY = downY - preview.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					// Kept whole inside the layout.
					preview.setX(Math.max(0, Math.min(event.getRawX() - offsetX, layout.getWidth() - preview.getWidth())));
					preview.setY(Math.max(0, Math.min(event.getRawY() - offsetY, layout.getHeight() - preview.getHeight())));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					// Only medium shrinks; any other videoQuality, null included, enlarges.
					if (VideoCallFrameActivity.VIDEO_QUALITY_MEDIUM.equals(activity.videoQuality)) {
						activity.shrinkCameraPreview();
					} else {
						activity.enlargeCameraPreview();
					}
				}
				return true;
			default:
				return false;
		}
	}
}
