/*
 * Drives SignupActivityWithSMS through Robolectric, with the operator's sign-up number list cut to
 * one number and the SIM state set per test through the TelephonyManager shadow. Sign-up sends a
 * text starting with IMEI: to that number. After a delay, the screen polls the service with signup
 * requests on the GUI action until a faked reply on the sign-up action stops it. Every broadcast
 * the screen sends is recorded in requests, so a test can count polls and check that none go out
 * after the screen is destroyed.
 */
package com.elvalio.itelmobiledialer.signup;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** Sign-up by an IMEI SMS to the operator's sign-up number, then polling the service. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityWithSMSTest {
    private final List<String> requests = new ArrayList<>();
    private ActivityController<SignupActivityWithSMS> controller;
    private SignupActivityWithSMS activity;

    @Before
    public void launch() {
        DialerService.serviceRunning = true;
        // The operator settings are static and shared, so the list is cleared first; with one
        // entry, the SMS destination is known.
        SIPProvider.getStunInfo().signupNumbers.clear();
        SIPProvider.getStunInfo().signupNumbers.add("15550100999");
        controller = Robolectric.buildActivity(SignupActivityWithSMS.class).setup();
        activity = controller.get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : intent.getExtras().keySet()) {
                    // getStringExtra gives null for a non-String extra, so such a key is recorded
                    // as key=null; an empty String extra shows as key=.
                    requests.add(key + "=" + intent.getStringExtra(key));
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    private void setSimState(int state) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimState(state);
    }

    /** The support LocalBroadcastManager outlives a test: a screen left registered would take the next one's replies. */
    @After
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void reply(String type) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", type));
        // Runs the main looper so the screen's receiver handles the reply before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutSimShowsNoSimDialog() {
        // With no SIM, the screen must show its no-SIM dialog and broadcast nothing.
        setSimState(TelephonyManager.SIM_STATE_ABSENT);
        activity.onSignUp(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.signup_message_sim_card_not_present),
                ((TextView) dialog.findViewById(R.id.dialog_confirm_textview)).getText().toString());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void sendsImeiSmsToSignupNumberThenPollsUntilAcknowledged() {
        setSimState(TelephonyManager.SIM_STATE_READY);
        ((CheckBox) activity.findViewById(R.id.terms_checkbox)).setChecked(true);
        activity.onSignUp(null);
        // The shadow SmsManager keeps the last text sent, so its destination and body can be read
        // back.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("15550100999", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("IMEI:"));
        // No poll may go out in the first 14 seconds, and at least one signup request must follow
        // by 18 seconds.
        ShadowLooper.idleMainLooper(14, SECONDS);
        assertTrue(requests.isEmpty());
        ShadowLooper.idleMainLooper(4, SECONDS);
        assertTrue(requests.contains("requesttype=signup"));
        // After sms_ack, six more seconds must add no broadcast at all.
        reply("sms_ack");
        int sent = requests.size();
        ShadowLooper.idleMainLooper(6, SECONDS);
        assertEquals(sent, requests.size());
    }

    @Test
    public void aPinEndsTheSignupPollingAndClosingTheScreenEndsVerification() {
        setSimState(TelephonyManager.SIM_STATE_READY);
        ((CheckBox) activity.findViewById(R.id.terms_checkbox)).setChecked(true);
        activity.onSignUp(null);
        // 18 seconds is past the point where signup polling has begun in the test above.
        ShadowLooper.idleMainLooper(18, SECONDS);
        reply("pin_received");
        long signups = requests.stream().filter("requesttype=signup"::equals).count();
        ShadowLooper.idleMainLooper(9, SECONDS);
        assertEquals(signups, requests.stream().filter("requesttype=signup"::equals).count());

        int sent = requests.size();
        // Destroying the screen must stop everything: 20 more seconds send nothing.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(20, SECONDS);
        assertEquals(sent, requests.size());
    }

    @Test
    public void pinReceivedStartsVerificationAndSuccessRestartsSip() {
        // A PIN reply alone must start verification; success then asks for a SIP restart and
        // closes the screen.
        reply("pin_received");
        assertTrue(requests.contains("requesttype=pinverification"));
        reply("success");
        assertTrue(requests.contains("restart_sip_provider="));
        assertTrue(activity.isFinishing());
    }
}
