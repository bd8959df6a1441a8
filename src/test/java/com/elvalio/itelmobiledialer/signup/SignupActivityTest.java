/*
 * Drives SignupActivity through Robolectric. Each test builds the screen with the service flagged
 * as running and records every extra the screen broadcasts on the GUI action, as key=value, in
 * requests. Service replies are faked by broadcasting a requesttype on the sign-up action, and
 * ShadowLooper.idleMainLooper moves time so the screen's delayed polls run. The tests cover the
 * form filled from the SIM, the number check, sign-up polling and how it stops, and what
 * verification success and failure do.
 */
package com.elvalio.itelmobiledialer.signup;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign-up by phone number: number check, PIN polling and the service's replies. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    private final List<String> requests = new ArrayList<>();
    private ActivityController<SignupActivity> controller;
    private SignupActivity activity;

    @Before
    public void launch() {
        // The static flag is set before the screen is built so it already holds during onCreate.
        DialerService.serviceRunning = true;
        controller = Robolectric.buildActivity(SignupActivity.class).setup();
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

    /** The support LocalBroadcastManager outlives a test: a screen left registered would take the next one's replies. */
    @After
    public void close() {
        // A test that already destroyed the screen must not drive the lifecycle a second time.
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

    private AlertDialog signUpWith(String number) {
        ((EditText) activity.findViewById(R.id.numberfield)).setText(number);
        // The click handler is called directly, with no view.
        activity.onSignUp(null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void simCountryAndNumberFillTheForm() {
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("gb");
        shadowOf(tm).setLine1Number("+44 7911 123456");
        SignupActivity other = Robolectric.buildActivity(SignupActivity.class).setup().get();
        assertEquals("44", ((CountryCodePicker) other.findViewById(R.id.text_country_code)).getSelectedCountryCode());
        assertEquals("7911123456", ((EditText) other.findViewById(R.id.numberfield)).getText().toString());
    }

    @Test
    public void invalidNumberIsQuestioned() {
        AlertDialog dialog = signUpWith("12");
        // "12" fails the number check, so the dialog shows the not-valid message.
        assertEquals(activity.getString(R.string.entered_number_not_valid), shadowMessage(dialog));
    }

    @Test
    public void validNumberAsksForSmsThenPollsSignupAndStoresNumber() {
        // The confirm dialog shows the number with country code 880 in front: 1712345678 becomes
        // 8801712345678.
        AlertDialog dialog = signUpWith("1712345678");
        assertTrue(shadowMessage(dialog).contains("8801712345678"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three seconds of main-looper time let the first sign-up poll go out and the number be
        // stored under both keys.
        ShadowLooper.idleMainLooper(3, SECONDS);
        SharedPreferences prefs = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        assertEquals("8801712345678", prefs.getString("username", ""));
        assertEquals("8801712345678", prefs.getString("phone", ""));
        assertTrue(requests.contains("requesttype=signup"));
    }

    @Test
    public void aPinDuringTheSmsWaitEndsItsPollingAndClosingTheScreenEndsVerification() {
        signUpWith("1712345678").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(7, SECONDS);
        reply("pin_received");
        long signups = requests.stream().filter("requesttype=signup"::equals).count();
        ShadowLooper.idleMainLooper(7, SECONDS);
        assertEquals(signups, requests.stream().filter("requesttype=signup"::equals).count());

        int sent = requests.size();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(20, SECONDS);
        assertEquals(sent, requests.size());
    }

    @Test
    public void pinReceivedStartsVerificationAndSuccessRestartsSip() {
        reply("pin_received");
        // A PIN reply alone, with no number entered, must start verification; success then asks
        // for a SIP restart and closes the screen.
        assertTrue(requests.contains("requesttype=pinverification"));
        reply("success");
        assertTrue(requests.contains("restart_sip_provider="));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedVerificationShowsInvalidPin() {
        reply("pin_received");
        reply("failed");
        // Two seconds let the screen show its toast after the failed reply.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertEquals(activity.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(requests.contains("restart_sip_provider="));
    }

    private static String shadowMessage(AlertDialog dialog) {
        // String.valueOf turns a null message into "null", so the callers' equals and contains do
        // not throw.
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
