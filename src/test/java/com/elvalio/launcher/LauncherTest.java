package com.elvalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowChildActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.elvalio.stubs.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Registration and calls out and in, as a user makes them: from the launcher, against the operator stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowChildActivity.class,
        ShadowChildActivity.Group.class})
public class LauncherTest {

    private OperatorServer server;
    private Host host;

    @Before
    public void launch() throws Exception {
        server = new OperatorServer(0, 0).start();
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("provisioning_server", "http://localhost:" + server.getHttpPort()).commit();
        host = new Host(null);
        host.launch();
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.registered
                && text(dialpad(), R.id.balance).contains("5.00"));
    }

    @After
    public void end() throws InterruptedException {
        host.stopAll();
        // The service's release thread clears the provider's static state half a second later.
        Thread.sleep(1000);
        server.stop();
        // callState is static, so it goes back to READY for the next test even after a failure.
        SIPProvider.callState = CallState.READY;
    }

    @Test
    public void startRegistersAndTheDialpadShowsState() {
        // The registration indicator's background must come from the active drawable.
        assertEquals(R.drawable.active, shadowBackground(dialpad()));
        assertTrue(text(dialpad(), R.id.balance).contains("5.00 USD"));
    }

    @Test
    public void callToTheEchoLineConnectsSendsDtmfAndEndsAndAnUnknownNumberIsRefused() {
        CallFrameGUIActivity call = dial(OperatorServer.ECHO_LINE);
        waitFor(() -> text(call, R.id.statustview).equals(call.getString(R.string.connected))
                && text(call, R.id.timertview).startsWith("00:0"));
        call.findViewById(R.id.cp_five).performClick();
        // The pressed key shows as the last character of the entered number.
        assertTrue(text(call, R.id.enternumber).endsWith("5"));
        call.findViewById(R.id.endcall_button).performClick();
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY);

        // The refusal may come before the call screen is up to show it: the service's report is what counts.
        List<String> statuses = new CopyOnWriteArrayList<>();
        // Registered before dialling, so a refusal broadcast sent early is still caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("display_status"));
            }
        }, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        dial("15550100777");
        waitFor(() -> statuses.contains("Not Found"));
        // After the refusal the main screen must be back.
        waitFor(() -> host.shown() instanceof RootActivity);
    }

    @Test
    public void incomingCallsAreAcceptedAndDeclined() throws Exception {
        server.ring("15550100000");
        waitFor(() -> host.shown() instanceof CallFrameGUIActivity);
        Activity call = host.shown();
        call.findViewById(R.id.accept_button).performClick();
        waitFor(() -> text(call, R.id.statustview).equals(call.getString(R.string.connected)));
        call.findViewById(R.id.endcall_button).performClick();
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY);

        server.ring("15550100000");
        // The != check keeps the first, already ended call screen from passing the wait; the
        // second ring must open a new one.
        waitFor(() -> host.shown() instanceof CallFrameGUIActivity && host.shown() != call);
        host.shown().findViewById(R.id.decline_button).performClick();
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY);
    }

    private CallFrameGUIActivity dial(String number) {
        ITelMobileDialerGUI dialpad = dialpad();
        for (char c : number.toCharArray()) {
            dialpad.findViewById(dialpad.getResources().getIdentifier("key_" + c, "id", dialpad.getPackageName()))
                    .performClick();
        }
        // Counted after typing but before pressing call, so only a screen started by this press
        // counts.
        int before = host.started.size();
        dialpad.findViewById(R.id.dialpad_call).performClick();
        waitFor(() -> host.started.size() > before && last() instanceof CallFrameGUIActivity);
        return (CallFrameGUIActivity) last();
    }

    private Activity last() {
        return host.started.get(host.started.size() - 1);
    }

    private ITelMobileDialerGUI dialpad() {
        // The cast throws ClassCastException if a tab other than the dialpad is current.
        return (ITelMobileDialerGUI) ((RootActivity) host.shown()).getLocalActivityManager().getCurrentActivity();
    }

    private void waitFor(BooleanSupplier condition) {
        assertTrue(host.runUntil(condition));
    }

    private static int shadowBackground(Activity activity) {
        // Gives the resource id the indicator's background drawable was created from, via the
        // Robolectric shadow.
        return org.robolectric.Shadows.shadowOf(activity.findViewById(R.id.registration_status).getBackground())
                .getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
