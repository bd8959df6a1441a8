package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.OnDrawerCloseListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * When the DTMF drawer closes, shows the "open" handle icon and clears the keypad button.
 */
final class DialpadOpenListener implements OnDrawerCloseListener {
	final VideoCallFrameActivity activity;

	DialpadOpenListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed() {
		activity.dialpadHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
		activity.keypadButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
	}
}
