package com.elvalio.itelmobiledialer.video;

import android.os.Bundle;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The video call screen as DialerService opens it for an outgoing call. That intent has no
 * codec_type, so the codec SIPProvider offers is put in before the screen reads it.
 */
public class OutgoingVideoCallerAcitivity extends VideoCallFrameActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getIntent().getStringExtra("codec_type") == null) {
			getIntent().putExtra("codec_type", "" + SIPProvider.getVideoCodec());
		}
		super.onCreate(savedInstanceState);
	}
}
