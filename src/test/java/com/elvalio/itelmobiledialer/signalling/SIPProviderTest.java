/*
 * Runs SIPProvider end to end against a local OperatorServer stub. Each test stores an account in
 * the preferences, starts registration, and waits on the provider's broadcasts to the screens and
 * on its static state. A receiver on the dialpad and from-dialer actions records every extra as
 * key=value in seen, a thread-safe list that can take replies arriving off the test thread. The
 * await helpers poll every 10 ms for up to five seconds, running the main looper each time so
 * local broadcasts are delivered. tearDown closes the socket and waits for it to clear before
 * resetting the provider and stopping the server.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.stubs.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest {

    /**
     * The account stored as username, and the number the server rings for incoming calls.
     */
    private static final String USER = "15550100000";

    private OperatorServer server;
    private DialerService service;
    private SIPProvider provider;
    // What the screens were told, as "key=value" (key without its package prefix).
    private final List<String> seen = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The ports are not fixed; the tests read them back through getHttpPort and getSipPort.
        server = new OperatorServer(0, 0).start();
        service = Robolectric.setupService(DialerService.class);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : intent.getExtras().keySet()) {
                    // Keeps the text after the last dot, so a key like a.b.update_balance is
                    // stored as update_balance=...; a key with no dot stays whole, since -1 + 1 is
                    // 0.
                    seen.add(key.substring(key.lastIndexOf('.') + 1) + "=" + intent.getExtras().get(key));
                }
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(service);
        lbm.registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        lbm.registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
    }

    @After
    public void tearDown() {
        if (provider != null) {
            provider.closeConnection();
            // Waiting for sipSocket to become null before reset keeps the next test from starting
            // while this socket is still open.
            await("socket closed", () -> SIPProvider.sipSocket == null);
            provider.reset();
        }
        server.stop();
        SIPProvider.registered = false;
    }

    private void start(String opCode, String password) {
        service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("op_code", opCode)
                .putString("username", USER).putString("password", password)
                .putString("provisioning_server", "http://127.0.0.1:" + server.getHttpPort()).commit();
        provider = new SIPProvider(service);
        provider.startRegistration();
    }

    private void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails only once the deadline has passed with the condition still false, naming what
            // was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Local broadcasts are delivered on the main looper, so it is run on every poll or
            // seen would never fill.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void awaitSeen(String entry) {
        await(entry, () -> seen.contains(entry));
    }

    private void awaitCall(CallState state) {
        await(state.name(), () -> SIPProvider.callState == state);
    }

    @Test
    public void provisionsAndRegistersTheStoredAccount() {
        start(OperatorServer.OPERATOR_CODE, "PASSWORD_PLACEHOLDER");
        // A balance of 5.00 USD reaching the screens marks that provisioning and registration both
        // finished.
        awaitSeen("update_balance=5.00 USD");
        assertTrue(SIPProvider.registered);
        assertTrue(seen.contains("update_display_status=" + service.getStatusText(3)));
        // The settings are kept per operator code and SIM slot; the switch address goes to the prefs.
        assertTrue(service.getFileStreamPath("STUN_INFO_" + OperatorServer.OPERATOR_CODE).exists());
        assertEquals("STUN_INFO_12_1", SIPProvider.stunFileName("12", 1));
        assertEquals(server.getSipPort(), service.getSwitchPort());
        assertTrue(SIPProvider.getStunInfo().IM);
    }

    @Test
    public void wrongPasswordIsInvalidLogin() {
        start(OperatorServer.OPERATOR_CODE, "not the password");
        // A wrong password must end in the same text as status code 7, with the provider left
        // unregistered.
        awaitSeen("update_display_status=" + service.getStatusText(7));
        assertFalse(SIPProvider.registered);
    }

    @Test
    public void unknownOperatorCodeIsInvalidCode() {
        start("999", "PASSWORD_PLACEHOLDER");
        // An unknown operator code gives status code 5 and writes no settings file for that code.
        awaitSeen("update_display_status=" + service.getStatusText(5));
        assertFalse(service.getFileStreamPath("STUN_INFO_999").exists());
    }

    @Test
    public void callToTheEchoLineConnectsAndAnUnknownNumberIsRefused() {
        start(OperatorServer.OPERATOR_CODE, "PASSWORD_PLACEHOLDER");
        await("registration", () -> SIPProvider.registered);
        provider.makeCall(OperatorServer.ECHO_LINE);
        // Waiting for a one-second duration shows the call stayed connected; getCallState reports
        // 1 in this state.
        awaitSeen("display_duration=00:01");
        assertEquals(CallState.CONNECTED, SIPProvider.callState);
        assertEquals(1, provider.getCallState());
        provider.rejectCall();
        awaitSeen("stop_dialogue=");
        awaitCall(CallState.READY);

        // Cleared so the second call's entries cannot be matched by those left from the first
        // call.
        seen.clear();
        provider.makeCall("15550000000");
        awaitSeen("display_status=Not Found");
        // A refused call must report the reason, then call_finish, and return to READY with no
        // call in progress.
        awaitSeen("call_finish=Call End");
        assertEquals(CallState.READY, SIPProvider.callState);
        assertFalse(SIPProvider.callInProgress);
    }

    @Test
    public void incomingCallOpensTheCallScreenAndIsAcceptedOrDeclined() throws Exception {
        start(OperatorServer.OPERATOR_CODE, "PASSWORD_PLACEHOLDER");
        await("registration", () -> SIPProvider.registered);
        server.ring(USER);
        Intent[] screen = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; each poll consumes the
        // next started activity.
        await("call screen", () -> (screen[0] = shadowOf(service.getApplication()).getNextStartedActivity()) != null);
        assertEquals("incoming", screen[0].getStringExtra("from_dialer"));
        assertEquals(OperatorServer.ECHO_LINE, screen[0].getStringExtra("number"));
        assertEquals(CallState.INCOMING, SIPProvider.callState);
        provider.acceptCall();
        awaitSeen("display_duration=00:01");
        provider.rejectCall();
        awaitCall(CallState.READY);

        // A second ring is declined straight from INCOMING, without being accepted first.
        server.ring(USER);
        awaitCall(CallState.INCOMING);
        provider.rejectCall();
        awaitCall(CallState.READY);
        assertFalse(SIPProvider.callInProgress);
    }
}
