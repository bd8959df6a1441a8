/*
 * Hides the call controls and the duration bar by making both invisible when an animation ends.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.View;
import android.view.animation.Animation;

/**
 * Leaves the controls and the duration bar hidden once they have slid out.
 */
final class HideAnimationListener implements Animation.AnimationListener {
	final VideoCallFrameActivity activity;

	HideAnimationListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// INVISIBLE keeps their space in the layout, and HideTimerTask only animates while
		// buttonsLayout is VISIBLE, so later timer runs do nothing until the controls show again.
		activity.buttonsLayout.setVisibility(View.INVISIBLE);
		activity.durationLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
