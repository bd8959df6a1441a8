package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The screen of a video call going out, as DialerService opens it: whom it calls and how the call
 * goes, until the answer's codec opens the video call screen. A refusal or the end of the call
 * closes it; its end button cancels the call.
 */
public class OutgoingVideoCallerAcitivity extends Activity {

	final CallProgressReceiver dialerReceiver = new CallProgressReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_outgoing);
		dialerReceiver.start(R.string.calling);
	}

	/** The end button. */
	public void onClick(View view) {
		CallProgressReceiver.sendCallCommand(this, "reject");
		finish();
	}

	@Override
	protected void onDestroy() {
		dialerReceiver.stop();
		super.onDestroy();
	}
}
