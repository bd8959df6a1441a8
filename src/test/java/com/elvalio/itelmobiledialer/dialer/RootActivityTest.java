/*
 * Exercises the tabbed main screen. setUp goes through the splash as a launcher start would: it
 * sends the operator report the splash waits for, then builds RootActivity from the intent the
 * splash started. The tabs are embedded activities under the root's LocalActivityManager, so the
 * helpers take the current page from it and read views from that page's window. The custom shadows
 * let those pages start embedded and see the root as their parent. A receiver records the
 * "startcall" value of each intent sent to the service, and service updates reach the dialpad as
 * local broadcasts followed by an idle of the main looper.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowChildActivity.class,
        ShadowChildActivity.Group.class})
public class RootActivityTest {

    private RootActivity root;
    // JUnit creates a new instance for each test method, so each test starts with an empty list.
    private final ArrayList<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        // From the launcher: the splash opens the main screen once the service reports the operator.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        LocalBroadcastManager.getInstance(splash).sendBroadcast(
                new Intent("splash_intent").putExtra("operator_name", "Operator"));
        // Runs the splash's receiver so it starts the main screen before that intent is read.
        ShadowLooper.idleMainLooper();
        Intent main = Shadows.shadowOf(splash).getNextStartedActivity();
        // Building the root from the intent the splash started reproduces the real launch, extras
        // included.
        root = Robolectric.buildActivity(RootActivity.class, main).setup().get();
        LocalBroadcastManager.getInstance(root).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the "startcall" extra is kept; an intent without it adds null.
                calls.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    // The cast holds only while the dialpad is the current page, as it is after setUp or after a
    // call-log entry.
    private ITelMobileDialerGUI dialpad() {
        return (ITelMobileDialerGUI) current();
    }

    private void dialpadBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(root).sendBroadcast(intent);
        // Local broadcasts are delivered on the main looper, so idling it applies the update
        // before any assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenShowsDialpadWithServiceUpdates() {
        assertSame(root, dialpad().getParent());
        assertTrue(tab(0).isSelected());

        // Each update key is this prefix followed by the update's name.
        String key = "com.elvalio.itelmobiledialer.message.";
        dialpadBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra(key + "update_registration_image", true));
        dialpadBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra(key + "update_balance", "Balance: 5.00"));
        dialpadBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra(key + "update_info", "Welcome"));
        ITelMobileDialerGUI dialpad = dialpad();
        // A true registration flag gives the "active" background; false switches it to "inactive".
        assertEquals(R.drawable.active, backgroundRes(dialpad.findViewById(R.id.registration_status)));
        assertEquals("Balance: 5.00", text(dialpad, R.id.balance));
        assertEquals("Welcome", text(dialpad, R.id.info));

        dialpadBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra(key + "update_registration_image", false));
        assertEquals(R.drawable.inactive, backgroundRes(dialpad.findViewById(R.id.registration_status)));
    }

    @Test
    public void typedDigitsAreCalledThroughTheService() {
        ITelMobileDialerGUI dialpad = dialpad();
        // Traced: 5, 5, 0 and 9 give "5509", delete removes the 9, then 1, star and pound give
        // "5501*#".
        for (int key : new int[] {R.id.key_5, R.id.key_5, R.id.key_0, R.id.key_9, R.id.dialpad_delete,
                R.id.key_1, R.id.key_star, R.id.key_pound}) {
            dialpad.findViewById(key).performClick();
        }
        assertEquals("5501*#", text(dialpad, R.id.dialed_number));
        dialpad.findViewById(R.id.dialpad_call).performClick();
        ShadowLooper.idleMainLooper();
        // The call button sends exactly one startcall request carrying the typed number.
        assertEquals("[5501*#]", calls.toString());
    }

    @Test
    public void emptyNumberIsRefused() {
        dialpad().findViewById(R.id.dialpad_call).performClick();
        ShadowLooper.idleMainLooper();
        // An empty number sends nothing and shows the empty-number toast instead.
        assertTrue(calls.isEmpty());
        assertEquals(root.getString(R.string.empty_number_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callLogEntryGoesToTheDialpad() {
        moreTab().performClick();
        assertTrue(current() instanceof MorePageActivity);
        // A call-log entry chosen while the More page is showing switches back to the dialpad and
        // fills in the number.
        root.handleCallLogEntry("15550100001");
        assertEquals("15550100001", text(dialpad(), R.id.dialed_number));
    }

    @Test
    public void moreShowsItsGridAndOpensSettingsInTheTabHost() {
        moreTab().performClick();
        MorePageActivity more = (MorePageActivity) current();
        assertSame(root, more.getParent());
        GridView grid = (GridView) more.findViewById(R.id.more_grid);
        // The first cell is built straight from the adapter, so no grid layout is needed; it is
        // the settings entry.
        android.view.View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(root.getString(R.string.more_settings), text(cell, R.id.menu_icon_text));

        cell.findViewById(R.id.menu_icon).performClick();
        android.app.Activity settings = current();
        assertTrue(settings instanceof SettingsActivity);
        // Settings opens inside the tab host as another child of the root.
        assertSame(root, settings.getParent());
        settings.onBackPressed();
        // Back from settings returns to the same More page instance, not to a new one.
        assertSame(more, current());
    }

    private android.view.View tab(int index) {
        return ((ViewGroup) root.findViewById(R.id.root_tabs)).getChildAt(index);
    }

    private android.view.View moreTab() {
        // The More tab is the last child of the tab row.
        return tab(((ViewGroup) root.findViewById(R.id.root_tabs)).getChildCount() - 1);
    }

    private android.app.Activity current() {
        return root.getLocalActivityManager().getCurrentActivity();
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int backgroundRes(android.view.View view) {
        // Compares the resource id the background drawable was created from, not drawable objects.
        return Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
