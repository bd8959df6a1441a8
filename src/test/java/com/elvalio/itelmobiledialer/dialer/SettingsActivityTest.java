/*
 * Tests the settings screen against real SharedPreferences named "MobileDialer" and a serialized
 * StunInfo file. setUp stores operator 12 with a username and password, writes STUN_INFO_12 with
 * call-through set and authentication type 1, and registers a receiver that collects the extra
 * keys of every intent the screen broadcasts to the service. Each test then opens fresh screens
 * and checks what is saved, which bars are hidden and which requests are sent, in order.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The settings screen: call routing choices and saving the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Keys are appended as intents arrive, so the list also records the order of the requests.
     */
    private final List<String> requests = new ArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are in place before any screen reads them.
        prefs.edit().putString("op_code", "12").putString("username", "15550100000").putString("password", "pw").commit();
        StunInfo info = new StunInfo();
        info.CALLTHROUGH = true;
        info.DID_AUTHENTICATION_TYPE = 1;
        // The file name is STUN_INFO_ followed by the operator code; the operator-change test
        // checks that this file is deleted.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("STUN_INFO_12", Context.MODE_PRIVATE))) {
            out.writeObject(info);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the keys are kept, since each request is told apart by its extra's name.
                requests.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void routingChoicesAreStoredAsTheIdsTheServiceReads() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.wifi_on_call_through).performClick();
        settings.findViewById(R.id.g_on_voip).performClick();
        // The radio button ids themselves are stored under "wifion" and "gon"; 0 is the default
        // when nothing is stored.
        assertEquals(R.id.wifi_on_call_through, prefs.getInt("wifion", 0));
        assertEquals(R.id.g_on_voip, prefs.getInt("gon", 0));

        settings.findViewById(R.id.always_ask_yes).performClick();
        // Choosing always-ask hides the wifi routing bar.
        assertEquals(View.GONE, settings.findViewById(R.id.wifionbar).getVisibility());

        // A second screen reads the stored ids back, rechecks the radio button and keeps the bars
        // hidden.
        SettingsActivity again = open();
        assertEquals(R.id.wifi_on_call_through, ((RadioGroup) again.findViewById(R.id.wifi_on)).getCheckedRadioButtonId());
        assertEquals(View.GONE, again.findViewById(R.id.gonbar).getVisibility());
    }

    @Test
    public void savingWithTheSameOperatorReRegisters() {
        SettingsActivity settings = open();
        ((EditText) settings.findViewById(R.id.password)).setText("");
        // With an empty password nothing is saved over "pw" and no request is sent.
        settings.onOk(null);
        ShadowLooper.idleMainLooper();
        assertEquals("pw", prefs.getString("password", ""));
        assertTrue(requests.isEmpty());

        ((EditText) settings.findViewById(R.id.password)).setText("secret");
        ((EditText) settings.findViewById(R.id.pin)).setText("4321");
        settings.onOk(null);
        ShadowLooper.idleMainLooper();
        assertEquals("secret", prefs.getString("password", ""));
        assertEquals("4321", prefs.getString("PIN", ""));
        // With a password and PIN both are saved, then the service is told to unregister and
        // afterwards to start registration, and the screen closes.
        assertEquals(List.of("send_unregister", "start_registration"), requests);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void savingANewOperatorDropsItsSettingsAndRestartsSip() {
        SettingsActivity settings = open();
        ((EditText) settings.findViewById(R.id.operator_code)).setText("34");
        settings.onOk(null);
        ShadowLooper.idleMainLooper();
        assertEquals("34", prefs.getString("op_code", ""));
        assertEquals("12", prefs.getString("last_op_code", ""));
        assertFalse(settings.getFileStreamPath("STUN_INFO_12").exists());
        assertEquals(List.of("send_unregister", "restart_sip_provider"), requests);
    }
}
