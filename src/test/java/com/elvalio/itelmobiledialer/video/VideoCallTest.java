package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.customview.CameraHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowChildActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.MediaFlags;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipMessage;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.launcher.Device;
import com.elvalio.launcher.Host;
import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.elvalio.stubs.OperatorServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Video calls as a user makes and takes them: from the launcher, against the operator stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowChildActivity.class,
        ShadowChildActivity.Group.class})
public class VideoCallTest {

	private OperatorServer server;
	private Host host;

	private void launch() throws Exception {
		Device.addVideoParts();
		server = new OperatorServer(0, 0).start();
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
				.putString("provisioning_server", "http://localhost:" + server.getHttpPort()).commit();
		host = new Host(null);
		host.launch();
		// Tests begin only once the main screen shows and SIP registration has finished.
		waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.registered);
	}

	@After
	public void end() throws InterruptedException {
		// The host stays null in a test that never launches, such as the SDP-only one; then only
		// the static call state is reset.
		if (host != null) {
			host.stopAll();
			// The service's release thread clears the provider's static state half a second later.
			Thread.sleep(1000);
			server.stop();
		}
		// callState is static, so it goes back to READY for the next test even after a failed one.
		SIPProvider.callState = CallState.READY;
	}

	@Test
	public void videoCallFromTheMembersDialogToTheEchoLineCarriesFramesBothWaysAndEndReleasesTheCamera() throws Exception {
		// Registered before the launch, so the fake decoder is in place by the time the call opens
		// a codec of this type.
		List<byte[]> decoded = decodedFrames(MediaFormat.MIMETYPE_VIDEO_AVC);
		launch();
		// The chat with the echo line, as a contact's page opens it, then its members dialog.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", OperatorServer.ECHO_LINE));
		waitFor(() -> host.shown() instanceof SendMessageActivity);
		SendMessageActivity chat = (SendMessageActivity) host.shown();
		chat.findViewById(R.id.contact_info_bar).performClick();
		waitFor(() -> member(chat) != null);
		member(chat).findViewById(R.id.imageButtonVideoCall).performClick();
		waitFor(() -> host.shown() instanceof OutgoingVideoCallerAcitivity);
		waitFor(() -> host.shown() instanceof VideoCallFrameActivity);
		VideoCallFrameActivity call = (VideoCallFrameActivity) host.shown();
		assertEquals(VideoCallFrameActivity.H264, call.codecType);

		sendFramesUntilDecoded(call, decoded);
		// The first frame back starts with a 4-byte start code and the IDR header the encoder
		// sent.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, Arrays.copyOf(decoded.get(0), 5));

		call.findViewById(R.id.cameraSwitchButton).performClick();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, VideoCallFrameActivity.cameraId);
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		// The speaker comes on by itself in a video call, so the speaker button below turns it off
		// while mute sets the MUTED flag.
		waitFor(audio::isSpeakerphoneOn);
		call.findViewById(R.id.speaker_button).performClick();
		call.findViewById(R.id.mute_button).performClick();
		waitFor(() -> !audio.isSpeakerphoneOn() && (MediaFlags.flags & MediaFlags.MUTED) != 0);
		call.findViewById(R.id.endcall_button).performClick();
		// Ending a call begun from the chat returns to that same chat screen, not to the main
		// screen.
		waitFor(() -> host.shown() == chat && SIPProvider.callState == CallState.READY && !CameraHelper.isCameraOpen());
	}

	@Test
	public void incomingVideoCallAcceptedCarriesFramesBothWaysWithTheOfferedCodecAndEndReleasesTheCamera() throws Exception {
		List<byte[]> decoded = decodedFrames(MediaFormat.MIMETYPE_VIDEO_H263);
		launch();
		server.ring("15550100000", true);
		waitFor(() -> host.shown() instanceof IncomingVideoCallAcitivity);
		host.shown().findViewById(R.id.accept_button).performClick();
		waitFor(() -> host.shown() instanceof VideoCallFrameActivity && SIPProvider.callState == CallState.CONNECTED);
		VideoCallFrameActivity call = (VideoCallFrameActivity) host.shown();
		// The echo line offers H.263-1998 first.
		assertEquals(VideoCallFrameActivity.H263, call.codecType);
		sendFramesUntilDecoded(call, decoded);
		// The two zero bytes left out in transit are back at the head of the decoded H.263
		// picture.
		assertArrayEquals(new byte[] {0, 0, (byte) 0x80, 0x02}, Arrays.copyOf(decoded.get(0), 4));
		call.findViewById(R.id.endcall_button).performClick();
		waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY
				&& !CameraHelper.isCameraOpen());
	}

	@Test
	public void incomingVideoCallDeclinedIsRefusedWith603() throws Exception {
		launch();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			server.ring("15550100000", true);
			waitFor(() -> host.shown() instanceof IncomingVideoCallAcitivity);
			host.shown().findViewById(R.id.decline_button).performClick();
			waitFor(() -> host.shown() instanceof RootActivity && log.toString().contains("echo line call refused: 603"));
		} finally {
			System.setOut(console);
		}
	}

	@Test
	public void theFirstOfferedVideoCodecTheScreensHandleIsUsed() {
		// The offer lists H.263-1998 before H.264, and videoCodec returns the first offered codec
		// among those passed: both passed gives 2631998, only 264 gives 264, no H.26x names or no
		// video section gives 0.
		String offer = SipMessage.sdp("127.0.0.1", 4000) + SipMessage.videoSdp(4002, 2631998, 264);
		assertEquals(2631998, SipMessage.videoCodec(offer, 264, 2631998));
		assertEquals(264, SipMessage.videoCodec(offer, 264));
		assertEquals(0, SipMessage.videoCodec(offer.replace("H26", "VP"), 264, 2631998));
		assertEquals(0, SipMessage.videoCodec(SipMessage.sdp("127.0.0.1", 4000), 264, 2631998));
	}

	/** A decoder of the type, in place of the device's, that keeps each frame it gets. */
	private static List<byte[]> decodedFrames(String mime) {
		List<byte[]> decoded = new CopyOnWriteArrayList<>();
		// The callback copies each input buffer's remaining bytes out as one decoded frame.
		ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
			byte[] frame = new byte[in.remaining()];
			in.get(frame);
			decoded.add(frame);
		}));
		return decoded;
	}

	/** Camera frames go out coded and come back from the echo line to the decoder. */
	private void sendFramesUntilDecoded(VideoCallFrameActivity call, List<byte[]> decoded) {
		// 320 × 240 × 3 / 2 = 115200 bytes, one all-zero YUV 4:2:0 preview frame at 320x240.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		waitFor(() -> {
			// Each poll feeds one more preview frame, so frames keep flowing until the echo line
			// sends one back to the decoder.
			call.cameraHelper.onPreviewFrame(frame, null);
			return !decoded.isEmpty();
		});
	}

	/** The row of the chat's members dialog, once it shows. */
	private static View member(SendMessageActivity chat) {
		DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog");
		// Null until the fragment tagged "dialog" exists and has built its dialog; the list's
		// first row is then the member to press.
		ListView list = dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().findViewById(R.id.listViewContacts);
		return list == null ? null : list.getChildAt(0);
	}

	private void waitFor(BooleanSupplier condition) {
		// runUntil returning false fails the test here, so no test goes on with its condition
		// unmet.
		assertTrue(host.runUntil(condition));
	}
}
