/*
 * When the dial-pad drawer opens, switches its handle to the close icon and marks the keypad
 * button as pressed, so both match the drawer's state.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.OnDrawerOpenListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class DialpadCloseListener implements OnDrawerOpenListener {
	final VideoCallFrameActivity activity;

	DialpadCloseListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerOpened(){
            activity.dialpadHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
            activity.keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
	}
}
