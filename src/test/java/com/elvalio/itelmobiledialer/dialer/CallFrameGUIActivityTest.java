/*
 * Drives the call screen through Robolectric the way the dialer service would. Each test launches
 * the screen with an "outgoing" or "incoming" extra, sends it local broadcasts on the dialer's
 * action, and checks the views, the tones played and the commands the screen broadcasts back on
 * the GUI action. The static SIP call state is set to CALLING before each launch and put back to
 * READY in tearDown. Local broadcasts are delivered on the main looper, so every send is followed
 * by idling it before asserting. The link-quality test also feeds UDP packets from a local socket
 * into a real MediaHelper.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.media.MediaHelper;
import com.elvalio.itelmobiledialer.media.MediaStats;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class CallFrameGUIActivityTest {
    /**
     * Set by launch and used by tearDown to pause, stop and destroy the screen, so every test must
     * call launch or tearDown dereferences null.
     */
    private ActivityController<CallFrameGUIActivity> controller;

    private CallFrameGUIActivity launch(String from) {
        // Set before setup() so the state is already CALLING while the screen's lifecycle runs.
        SIPProvider.callState = CallState.CALLING;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallFrameGUIActivity.class)
                .putExtra("from_dialer", from).putExtra("number", "15550100001");
        // setup() takes the screen through create, start and resume and makes it visible, so its
        // views can be queried at once.
        controller = Robolectric.buildActivity(CallFrameGUIActivity.class, intent).setup();
        return controller.get();
    }

    /** The support LocalBroadcastManager outlives a test: a screen left registered would take the broadcasts. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The call state is static, so without this reset it would carry into the next test.
        SIPProvider.callState = CallState.READY;
    }

    /** What DialerService.broadcastDialer sends to the call screens. */
    private static void fromDialer(String key, String value) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra(key, value));
        // The support LocalBroadcastManager queues delivery to the main looper; idling it runs the
        // screen's receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the commands the screen sends to DialerService. */
    private static List<String> commands() {
        // Filled on the main thread as broadcasts are delivered, so it is read only after the
        // looper is idled; registering before launch also catches commands sent while the screen
        // starts.
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Keeps the whole extras bundle as text, such as one containing
                        // "send_dtmf=5", so tests match a key and value with contains.
                        sent.add(String.valueOf(intent.getExtras()));
                    }
                }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        return sent;
    }

    @Test
    public void outgoingCallConnectsShowsDurationSendsDtmfAndClosesWhenFinished() {
        List<String> sent = commands();
        CallFrameGUIActivity activity = launch("outgoing");
        TextView status = activity.findViewById(R.id.statustview);
        assertEquals(activity.getString(R.string.calling), status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endcall_button_space).getVisibility());
        // Before the call connects the quality bar is hidden; the connected status is what shows
        // it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.quality_bar).getVisibility());

        fromDialer("display_status", activity.getString(R.string.connected));
        assertEquals(activity.getString(R.string.connected), status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quality_bar).getVisibility());
        fromDialer("display_duration", "00:05");
        assertEquals("00:05", ((TextView) activity.findViewById(R.id.timertview)).getText().toString());

        // Pressing 5 is expected to echo the digit into the number field, play the DTMF 5 tone and
        // broadcast send_dtmf=5.
        activity.findViewById(R.id.cp_five).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", ((TextView) activity.findViewById(R.id.enternumber)).getText().toString());
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
        // Only the latest command is checked; passing the list as the message prints every command
        // if it fails.
        assertTrue(sent.toString(), sent.get(sent.size() - 1).contains("send_dtmf=5"));

        fromDialer("call_finish", "Call End");
        // call_finish does not close the screen at once: it is still open right after delivery and
        // finishing within 200 ms of looper time.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingCallIsAcceptedAndTheConnectedStatusSwapsToTheEndCallRow() {
        List<String> sent = commands();
        CallFrameGUIActivity activity = launch("incoming");
        assertEquals(activity.getString(R.string.incoming_call),
                ((TextView) activity.findViewById(R.id.statustview)).getText().toString());
        // An incoming call starts with the end-call row hidden, leaving the accept and decline row
        // in its place.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.endcall_button_space).getVisibility());

        activity.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0: accepting must be the first command broadcast after an incoming launch.
        assertTrue(sent.toString(), sent.get(0).contains("from_call=accept"));
        fromDialer("display_status", activity.getString(R.string.connected));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endcall_button_space).getVisibility());
        // The connected status swaps the rows: end-call shown, accept and decline hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.accept_decline_button_space).getVisibility());
    }

    @Test
    public void withoutBluetoothATapOnTheBluetoothToggleChangesNothing() {
        // Robolectric's Bluetooth adapter reports no Bluetooth support for this test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        CallFrameGUIActivity activity = launch("outgoing");
        ToggleButton bluetooth = activity.findViewById(R.id.bluetooth_button);
        long now = SystemClock.uptimeMillis();
        // A down and up pair goes through any touch listener on the toggle as well as its click
        // handling, which performClick alone would skip.
        bluetooth.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bluetooth.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With no Bluetooth the tap leaves the toggle unchecked.
        assertFalse(bluetooth.isChecked());
    }

    @Test
    public void linkQualityBandsFollowTheMissingPacketsOfEachSecond() throws Exception {
        CallFrameGUIActivity activity = launch("outgoing");
        TextView quality = activity.findViewById(R.id.link_quality);
        // open() returns the local port the media receiver listens on; start() aims it at the peer
        // socket on loopback.
        MediaHelper media = new MediaHelper(activity);
        // Port 0 lets the system choose a free port for the sending peer.
        try (DatagramSocket peer = new DatagramSocket(0)) {
            int port = media.open();
            media.start("127.0.0.1", peer.getLocalPort());
            fromDialer("display_duration", "00:01");
            // With no packet received yet, a duration tick shows the network-error text.
            assertEquals(activity.getString(R.string.quality_network_error), quality.getText().toString());

            // Each second's missing count / 5: up to 20 good, up to 40 medium, above poor.
            int[][] steps = {{105, R.string.quality_good}, {211, R.string.quality_medium},
                    {416, R.string.quality_medium}, {622, R.string.quality_poor}};
            // Sequence 0 is the baseline from which the first step's gap is counted.
            send(peer, port, 0);
            // Counting the sequence numbers skipped between consecutive packets, the steps miss
            // 104, 105, 204 and 205; divided by 5 in integers these give 20, 21, 40 and 41, one
            // value on each side of both band edges.
            for (int[] step : steps) {
                send(peer, port, step[0]);
                // The label is expected to update on a duration broadcast; the duration text
                // itself need not change.
                fromDialer("display_duration", "00:02");
                // "seq " and the step's number say which step failed.
                assertEquals("seq " + step[0], activity.getString(step[1]), quality.getText().toString());
            }
        } finally {
            // Stopped in finally so the receiver's socket is released even when an assertion
            // fails.
            media.stop();
        }
    }

    /**
     * Sends one datagram with a 12-byte header, first byte 0x80 and the sequence number big-endian
     * in bytes 2 and 3, plus 160 zero bytes, then waits until the receiver has counted it.
     */
    private static void send(DatagramSocket peer, int port, int seq) throws Exception {
        int before = MediaStats.getReceivedPacketCount();
        byte[] b = new byte[12 + 160];
        b[0] = (byte) 0x80;
        // Only the low 16 bits of seq reach the packet; every step used here is below 65536.
        b[2] = (byte) (seq >> 8);
        b[3] = (byte) seq;
        peer.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", port)));
        // Polls every 5 ms for up to 10 s so that the next duration broadcast sees this packet
        // counted; on timeout it returns quietly and the following assertion fails instead.
        long deadline = System.currentTimeMillis() + 10000;
        while (MediaStats.getReceivedPacketCount() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
    }
}
