/*
 * Tests how the splash screen starts the app: it must start DialerService when created, then react
 * to the service's local broadcasts on "splash_intent". An "operator_name" report opens
 * RootActivity and finishes the splash. A "get_operator" report shows a dialog asking for the
 * code; confirming it saves the code and asks the service to restart SIP, and the main screen then
 * opens once SplashTaskRunnable.DELAY has passed.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The splash's part of the start: the service is started, and its reports lead on. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private static void splash(SplashScreen activity, String key) {
        // Only the key is read by these tests; the value is empty.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("splash_intent").putExtra(key, ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first EditText in the view tree, or null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The ViewGroup check is part of the loop condition, so a leaf that is not an EditText
        // returns null without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String nextStarted(SplashScreen activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started; otherwise the class name of the started screen.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void operatorReportOpensTheMainScreen() {
        SplashScreen activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Starting the service happens during setup, before any report arrives.
        assertEquals(DialerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        splash(activity, "operator_name");
        assertEquals(RootActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void operatorCodeIsAskedForAndTheMainScreenWaitsForIt() {
        SplashScreen activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        List<String> sent = new ArrayList<String>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        splash(activity, "get_operator");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Five seconds of looper time pass with the dialog open and no screen started: the splash
        // waits for the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted(activity));

        editText(dialog.getWindow().getDecorView()).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4321", activity.preferences.getString("op_code", ""));
        // Confirming sends a single request, restart_sip_provider.
        assertEquals("[restart_sip_provider]", sent.toString());

        // An unknown code gets no operator report: the main screen opens after the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashTaskRunnable.DELAY));
        assertEquals(RootActivity.class.getName(), nextStarted(activity));
    }
}
