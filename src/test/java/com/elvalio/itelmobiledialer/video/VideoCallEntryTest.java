package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The entries DialerService starts give the video screen its codec. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallEntryTest {

	@Test
	public void outgoingEntryTakesSipProvidersCodecAndIncomingKeepsTheOffered() {
		Intent outgoing = new Intent(RuntimeEnvironment.getApplication(), OutgoingVideoCallerAcitivity.class)
				.putExtra("from_dialer", "outgoing").putExtra("number", "15550100001");
		VideoCallFrameActivity screen = Robolectric.buildActivity(OutgoingVideoCallerAcitivity.class, outgoing).create().get();
		assertEquals(SIPProvider.getVideoCodec(), screen.codecType);

		Intent incoming = new Intent(RuntimeEnvironment.getApplication(), IncomingVideoCallAcitivity.class)
				.putExtra("from_dialer", "incoming").putExtra("number", "15550100001").putExtra("codec_type", "2631998");
		screen = Robolectric.buildActivity(IncomingVideoCallAcitivity.class, incoming).create().get();
		assertEquals(VideoCallFrameActivity.H263, screen.codecType);
		assertEquals("15550100001", screen.nameTextView.getText().toString());
	}
}
