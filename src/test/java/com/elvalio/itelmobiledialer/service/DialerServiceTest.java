/*
 * Checks DialerService under Robolectric. Each test starts a fresh service and drives it with
 * system broadcasts, GUI broadcasts or direct calls. It then reads the outcome from shadows of the
 * alarm manager, started activities, toasts, audio and the app call log. The tests share static
 * state on SIPProvider and DialerService, such as the registration flag, the operator settings
 * from getStunInfo, and the call-through and ready flags. tearDown puts that state back and closes
 * the call log after every test. The helpers network, gui and placed cover three jobs: faking a
 * network type, delivering one GUI key, and recognising which route a placed call took.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NumberUtil;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The rules DialerService works by: pause alarm, status texts, call routing, GUI keys. */
@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {

    private DialerService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Robolectric.setupService creates the service and runs onCreate, so each test starts from
        // a new instance.
        service = Robolectric.setupService(DialerService.class);
        // These are the same preferences the service reads; tests write the access number and the
        // wifion and gon routing choices here.
        prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Points the service at the shared operator settings object, so flags a test sets through
        // SIPProvider.getStunInfo() are the ones the service sees.
        service.stunInfo = SIPProvider.getStunInfo();
    }

    @After
    public void tearDown() {
        // These static flags outlive a test in the same JVM; left set, a registration or a
        // call-through from one test would change how the next test routes its calls.
        SIPProvider.registered = false;
        SIPProvider.getInstance().reset();
        DialerService.callThroughActive = false;
        DialerService.dialerReady = true;
        // VoIP calls placed by a test are logged too: the next test starts with an empty call log.
        CallLogManager.getInstance(service).close();
    }

    /**
     * A negative type means no active network (null NetworkInfo); any other value is a connected
     * network of that ConnectivityManager type, such as TYPE_WIFI or TYPE_MOBILE.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void gui(String key, Object value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        if (value instanceof String[]) {
            intent.putExtra(key, (String[]) value);
        } else {
            // Any value that is not a String array is cast to String, so only those two types can
            // be passed.
            intent.putExtra(key, (String) value);
        }
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
        // Idling the main looper lets the service's receiver handle the key before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call placed for number: "voip" (call screen opened) or the call-through tel: URI. */
    private String placed(String number) throws InterruptedException {
        service.placeCall(number, 0);
        // Runs what placeCall left on the service handler's looper, including tasks delayed up to
        // 300 ms, before reading which activity was started.
        shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(300));
        Intent started = shadowOf(service.getApplication()).getNextStartedActivity();
        if (started == null) {
            // null means neither a call screen nor a dial intent was started, so no route was
            // available for the number.
            return null;
        }
        // The dial intent carries no component, so it compares as null here and falls through to
        // the call-through branch.
        if (CallFrameGUIActivity.class.getName().equals(started.getComponent() == null ? null
                : started.getComponent().getClassName())) {
            assertEquals(number, started.getStringExtra("number"));
            // With no switch the provider ends the call on its own thread; the next call waits for that.
            for (int i = 0; i < 500 && SIPProvider.callState != CallState.READY; i++) {
                Thread.sleep(10);
            }
            return "voip";
        }
        // Anything else must be a dial intent; its data comes back as a tel: URI string such as
        // tel:5550100,15550109999.
        assertEquals(Intent.ACTION_CALL, started.getAction());
        return started.getData().toString();
    }

    @Test
    public void pauseIsScheduledThreeMinutesAfterScreenOffAndCancelledOnScreenOn() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Robolectric's clock does not move on its own, so elapsedRealtime() here still equals the
        // time the alarm was set, and 180000 ms is exactly three minutes later.
        assertEquals(SystemClock.elapsedRealtime() + 180000, alarm.getTriggerAtMs());
        assertEquals(service.pauseIntent, alarm.operation);
        assertTrue(shadowOf(alarm.operation).getSavedIntent().hasExtra("stop_registration_and_unpublish"));

        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void statusTexts() {
        // Codes 1, 2, 3, 5 and 7 have fixed texts; 0 and an unlisted code such as 27 both give the
        // empty string.
        assertEquals("Registering…", service.getStatusText(1));
        assertEquals("Unregistered", service.getStatusText(2));
        assertEquals("Registered", service.getStatusText(3));
        assertEquals("Invalid code", service.getStatusText(5));
        assertEquals("Invalid login", service.getStatusText(7));
        assertEquals("", service.getStatusText(0));
        assertEquals("", service.getStatusText(27));
    }

    @Test
    public void placeCallRoutesByOperatorSettingsNetworkAndPrefs() throws InterruptedException {
        service.sipProvider = new SIPProvider(service);
        SIPProvider.registered = true;
        StunInfo info = SIPProvider.getStunInfo();
        info.VOIP = true;
        // The access number becomes the prefix of every call-through URI below, followed by a
        // comma and the destination.
        prefs.edit().putString("access", "5550100").commit();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("voip", placed("15550109999"));

        info.CALLTHROUGH = true;
        assertEquals("voip", placed("15550109999"));
        prefs.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
        assertEquals("tel:5550100,15550109999", placed("15550109999"));
        // A call-through call also flips the two static flags, which tearDown restores for later
        // tests.
        assertTrue(DialerService.callThroughActive);
        assertFalse(DialerService.dialerReady);

        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("voip", placed("15550109999"));
        prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
        assertEquals("tel:5550100,15550109999", placed("15550109999"));

        prefs.edit().putInt("gon", R.id.g_on_voip).commit();
        network(-1);
        assertEquals("tel:5550100,15550109999", placed("15550109999"));
        info.CALLTHROUGH = false;
        assertNull(placed("15550109999"));
    }

    @Test
    public void callThroughCallIsRecordedOnceInTheAppCallLog() throws InterruptedException {
        SIPProvider.getStunInfo().CALLTHROUGH = true;
        network(-1);
        // With no access number stored, the call-through URI is just the destination digits with
        // no comma.
        assertEquals("tel:15550109999", placed("15550109999"));
        for (int i = 0; i < 2; i++) {
            service.getContentResolver().notifyChange(Uri.parse("content://call_log/calls"), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Cursor c = CallLogManager.getInstance(service).getCallLogs(10);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("15550109999", c.getString(c.getColumnIndex("number")));
        assertEquals(3, c.getInt(c.getColumnIndex("type")));
        c.close();
    }

    @Test
    public void callThroughNumberIsAccessNumberPauseAndDestinationDigits() {
        assertEquals("00442079460000", NumberUtil.toCallThroughNumber("+44 20 7946-0000", prefs));
        prefs.edit().putString("access", "555 0100").commit();
        assertEquals("5550100,00442079460000", NumberUtil.toCallThroughNumber("+44 20 7946-0000", prefs));
        assertEquals("5550100,15550109999", NumberUtil.toCallThroughNumber("(1) 555-010-9999", prefs));
    }

    @Test
    public void guiKeysReachTheirActions() {
        SIPProvider.registered = true;
        gui("startims", "15550100001");
        assertEquals("Instant messaging is not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(service.getApplication()).getNextStartedActivity());
        SIPProvider.registered = false;

        gui("startsms", "15550100001");
        assertEquals("The dialer is not registered.", ShadowToast.getTextOfLatestToast());

        // Built by hand instead of with gui() because this intent carries three extras in one
        // broadcast, one of them a String array.
        Intent invite = new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("sendsms", "")
                .putExtra("to1", new String[]{"111", "222"}).putExtra("compose", "Join me");
        LocalBroadcastManager.getInstance(service).sendBroadcast(invite);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(NewSMSActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("111;222", sms.getStringExtra("to1"));
        assertEquals("Join me", sms.getStringExtra("compose"));

        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        gui("from_call", "start_speaker");
        assertTrue(audio.isSpeakerphoneOn());
        gui("from_call", "stop_speaker");
        assertFalse(audio.isSpeakerphoneOn());

        service.sipProvider = new SIPProvider(service);
        SIPProvider.getStunInfo().VOIP = true;
        SIPProvider.registered = true;
        gui("startcall", "15550109999");
        Intent call = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("outgoing", call.getStringExtra("from_dialer"));

        gui("send_unregister", "");
        // The flag is checked only after the service handler's looper has run, since gui() idles
        // the main looper alone.
        shadowOf(service.handler.getLooper()).idle();
        assertFalse(SIPProvider.registered);
    }
}
