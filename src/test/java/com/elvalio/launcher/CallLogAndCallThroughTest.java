package com.elvalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowChildActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NumberUtil;
import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.elvalio.stubs.OperatorServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * From the launcher, against the operator stand-in: the call log of VoIP calls, call-through and its dial
 * string, screens opened after the state they show (registration, a connected call), and a start by push
 * that registers once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowChildActivity.class,
        ShadowChildActivity.Group.class})
public class CallLogAndCallThroughTest {

    private OperatorServer server;
    // Built with the test instance, so end() can always stop it; only the server can be missing,
    // as in the dial-string test.
    private final Host host = new Host(null);

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    private void startServer() throws Exception {
        server = new OperatorServer(0, 0).start();
        prefs().edit().putString("provisioning_server", "http://localhost:" + server.getHttpPort()).commit();
    }

    private void launch() throws Exception {
        startServer();
        host.launch();
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.registered);
    }

    @After
    public void end() throws InterruptedException {
        host.stopAll();
        Thread.sleep(1000);
        if (server != null) {
            server.stop();
        }
        // callState is static, so it goes back to READY for the next test even after a failure.
        SIPProvider.callState = CallState.READY;
    }

    @Test
    public void theDialpadShowsTheRegistrationTextAfterTheStart() throws Exception {
        launch();
        assertEquals("Registered", text(tab(0), R.id.display_status));
    }

    @Test
    public void aPushStartRegistersOnce() throws Exception {
        startServer();
        // The stored operator code and account are what the service started by the push registers
        // with.
        prefs().edit().putString("op_code", OperatorServer.OPERATOR_CODE).putString("username", "15550100000")
                .putString("password", "PASSWORD_PLACEHOLDER").commit();
        // Sent only to the app's own package, where its push receiver gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        waitFor(() -> SIPProvider.registered);
    }

    @Test
    public void aCallScreenOpenedAfterTheAnswerShowsItConnected() throws Exception {
        launch();
        CallFrameGUIActivity call = dial(OperatorServer.ECHO_LINE);
        waitFor(() -> SIPProvider.callState == CallState.CONNECTED);
        // The system shows the call screen again, as when the user comes back to the call.
        host.start(call.getIntent());
        assertEquals(call.getString(R.string.connected), text(host.shown(), R.id.statustview));
        host.shown().findViewById(R.id.endcall_button).performClick();
        waitFor(() -> SIPProvider.callState == CallState.READY);
    }

    @Test
    public void everyVoipCallIsLoggedWithItsTypeAndLengthNewestFirst() throws Exception {
        launch();
        CallFrameGUIActivity out = dial(OperatorServer.ECHO_LINE);
        // The timer pattern waits until at least one second has passed, so this call's logged
        // length is not 0:00.
        waitFor(() -> text(out, R.id.timertview).matches("00:0[1-9]"));
        out.findViewById(R.id.endcall_button).performClick();
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY);
        // The typed number stays: this one is unknown to the switch, which refuses it.
        dial("7");
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY);
        answerIncoming(R.id.accept_button);
        answerIncoming(R.id.decline_button);
        String missed = server.ring("15550100000");
        waitFor(() -> host.shown() instanceof CallFrameGUIActivity);
        server.cancel(missed);
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY);

        Activity log = tab(1);
        waitFor(() -> log.findViewById(R.id.list_call_logs) != null
                && ((ListView) log.findViewById(R.id.list_call_logs)).getCount() == 5);
        ListView list = (ListView) log.findViewById(R.id.list_call_logs);
        // Newest first, the five calls are: missed, declined, answered, refused "7", talked echo
        // call; only the answered one and the echo call have a length.
        int[] icons = {android.R.drawable.sym_call_missed, android.R.drawable.sym_call_incoming,
                android.R.drawable.sym_call_incoming, android.R.drawable.sym_call_outgoing,
                android.R.drawable.sym_call_outgoing};
        boolean[] talked = {false, false, true, false, true};
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // getCreatedFromResId gives the drawable resource the type icon was built from.
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
            assertEquals(talked[i], !text(row, R.id.pcl_duration).equals("0:00"));
        }
        // The rows' name and photo lookups, posted by each bind, run while the list is shown.
        host.run(100);
    }

    @Test
    public void theCallThroughOperatorIsSetUpInSettingsAndItsCallsDialTheAccessNumberWithTheStoredKeys()
            throws Exception {
        launch();
        SettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.operator_code)).setText(OperatorServer.CALL_THROUGH_CODE);
        shadowOf(settings).clickMenuItem(R.id.save);
        // Provisioning stores the operator's default access number.
        waitFor(() -> prefs().getString("access", "").equals("15550100991") && SIPProvider.registered);

        settings = openSettings();
        // With a call-through operator these four settings bars must all be visible.
        for (int bar : new int[]{R.id.accessnobar, R.id.languagebar, R.id.pinbar, R.id.passbar}) {
            assertEquals(View.VISIBLE, settings.findViewById(bar).getVisibility());
        }
        ((EditText) settings.findViewById(R.id.pin)).setText("1234");
        ((EditText) settings.findViewById(R.id.callThrough_pass)).setText("5678");
        ((Spinner) settings.findViewById(R.id.language)).setSelection(1);
        settings.findViewById(R.id.g_on_call_through).performClick();
        settings.findViewById(R.id.wifi_on_call_through).performClick();
        TextView privacy = (TextView) settings.findViewById(R.id.privacyTV);
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        String policy = external(Intent.ACTION_VIEW).getDataString();
        assertTrue(policy.endsWith("/" + OperatorServer.CALL_THROUGH_CODE + "/privacy-policy.html"));
        assertEquals(200, ((HttpURLConnection) new URL(policy).openConnection()).getResponseCode());
        shadowOf(settings).clickMenuItem(R.id.save);

        dialKeys("15550100001");
        // The dial string is access number, PIN, password, language value and dialled number,
        // split by commas, which a phone dials as pauses.
        assertEquals("tel:15550100991,1234,5678,2,15550100001", external(Intent.ACTION_CALL).getDataString());
        // The phone's own call log changes when the GSM call ends.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        waitFor(() -> {
            // Once the change is signalled, the manager's newest entry must be the call-through
            // target in column 1.
            try (Cursor c = CallLogManager.getInstance(RuntimeEnvironment.getApplication()).getCallLogs(1)) {
                return c.moveToFirst() && c.getInt(3) == 3 && "15550100001".equals(c.getString(1));
            }
        });
    }

    @Test
    public void theDialStringCarriesTheKeysTheAuthenticationTypeAsksFor() {
        // Spaces in the stored access number and PIN are dropped, giving "+15550100" and "1234".
        prefs().edit().putString("access", "+1 555 0100").putString("PIN", "12 34").putString("pass", "99")
                .putString("language", "2").commit();
        // Type 0 gives access, language, number; type 1 adds the PIN; type 2 adds PIN and
        // password. "+44 (20) 7" comes out as "0044207": the plus becomes 00 and spaces and
        // brackets go.
        String[] expected = {"+15550100,2,0044207", "+15550100,1234,2,0044207", "+15550100,1234,99,2,0044207"};
        for (int type = 0; type < 3; type++) {
            // The type lives in the shared static STUN info, so its last value, 2, stays set for
            // the checks below.
            SIPProvider.getStunInfo().DID_AUTHENTICATION_TYPE = type;
            assertEquals(expected[type], NumberUtil.toCallThroughNumber("+44 (20) 7", prefs()));
        }
        prefs().edit().putString("language", "").commit();
        // An empty language drops its field, with type 2 still in force.
        assertEquals("+15550100,1234,99,0044207", NumberUtil.toCallThroughNumber("+44 (20) 7", prefs()));
        prefs().edit().putString("access", "").commit();
        // With no access number the result is only the converted number, with no keys.
        assertEquals("0044207", NumberUtil.toCallThroughNumber("+44 (20) 7", prefs()));
    }

    // Presses the given button on a fresh ring; an accepted call runs at least a second before it
    // ends, so the log gets a length; both paths wait for the main screen and the ready state.
    private void answerIncoming(int button) throws Exception {
        server.ring("15550100000");
        waitFor(() -> host.shown() instanceof CallFrameGUIActivity);
        Activity call = host.shown();
        call.findViewById(button).performClick();
        if (button == R.id.accept_button) {
            waitFor(() -> text(call, R.id.timertview).matches("00:0[1-9]"));
            call.findViewById(R.id.endcall_button).performClick();
        }
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.callState == CallState.READY);
    }

    /** More, then its Settings item. */
    private SettingsActivity openSettings() {
        // Settings is the grid's first item and opens inside the More tab, so pressing that tab
        // again returns the settings screen.
        GridView grid = (GridView) tab(4).findViewById(R.id.more_grid);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.menu_icon).performClick();
        return (SettingsActivity) tab(4);
    }

    private CallFrameGUIActivity dial(String number) {
        // Counted before dialling, so only a screen started by this dial meets the wait, never an
        // older call screen.
        int before = host.started.size();
        dialKeys(number);
        waitFor(() -> host.started.size() > before && last() instanceof CallFrameGUIActivity);
        return (CallFrameGUIActivity) last();
    }

    /** Types the number on the dialpad and presses call. */
    private void dialKeys(String number) {
        Activity dialpad = tab(0);
        for (char c : number.toCharArray()) {
            // Keys are found by the name "key_" plus the character, so only characters with such a
            // view can be typed.
            dialpad.findViewById(dialpad.getResources().getIdentifier("key_" + c, "id", dialpad.getPackageName()))
                    .performClick();
        }
        dialpad.findViewById(R.id.dialpad_call).performClick();
    }

    private Activity last() {
        return host.started.get(host.started.size() - 1);
    }

    /** Shows the main screen's tab and gives the screen it shows. */
    private Activity tab(int index) {
        ((ViewGroup) host.shown().findViewById(R.id.root_tabs)).getChildAt(index).performClick();
        // Tab screens are child activities, so the shown one comes from the root's local activity
        // manager.
        return ((RootActivity) host.shown()).getLocalActivityManager().getCurrentActivity();
    }

    /** The last intent for another app (the phone's dialer, the browser) with that action. */
    private Intent external(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Every recorded intent is scanned on each poll, so the latest one with the action
            // wins.
            for (Intent intent : host.external) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void waitFor(BooleanSupplier condition) {
        assertTrue(host.runUntil(condition));
    }

    private static String text(Activity activity, int id) {
        // Going through the decor view lets the same lookup serve whole screens and list rows.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
