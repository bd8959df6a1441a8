package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The screen of a video call coming in, as DialerService opens it with the codec chosen from the
 * offer: who calls, with accept, which answers and opens the video call screen with that codec,
 * and decline, which refuses the call. The caller giving up closes it.
 */
public class IncomingVideoCallAcitivity extends Activity {

	final CallProgressReceiver dialerReceiver = new CallProgressReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_incoming);
		dialerReceiver.start(R.string.incoming_call);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.accept_button) {
			CallProgressReceiver.sendCallCommand(this, "accept");
			CallProgressReceiver.openCallScreen(this, getIntent().getStringExtra("codec_type"));
		} else {
			CallProgressReceiver.sendCallCommand(this, "reject");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		dialerReceiver.stop();
		super.onDestroy();
	}
}
