package com.elvalio.itelmobiledialer.video;

import android.view.animation.Animation;

/**
 * Starts the hide countdown again once the controls have slid back in.
 */
final class ShowAnimationListener implements Animation.AnimationListener {
	final VideoCallFrameActivity activity;

	ShowAnimationListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.resetHideTimer(activity.hideTimer, activity.hideTimerTask);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
