/*
 * Robolectric test of the call log tab. setUp stores three calls through CallLogManager, starts
 * RootActivity, clicks tab 1 and waits until the CallLogActivity's list shows three rows. The
 * tests check ordering, duration formatting, dialing on a tap and deleting in edit mode. Each call
 * goes through CallLogManager.getInstance, and tearDown closes it after every test.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.itelmobiledialer.presence.CallInfo;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class CallLogActivityTest {
    private RootActivity root;
    private CallLogActivity log;

    @Before
    public void setUp() {
        long now = System.currentTimeMillis();
        // The calls are a minute old, half a minute old and current, lasting 75 s, 0 s and 3700 s,
        // so the list order follows their time.
        store("15550100001", 0, now - 60000, 75);
        store("15550100002", 2, now - 30000, 0);
        store("15550100003", 3, now, 3700);
        root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Index 1 is the call log tab; the dial test expects tab 0 to be selected after a tap.
        tab(1).performClick();
        log = (CallLogActivity) root.getLocalActivityManager().getCurrentActivity();
        // Robolectric's getParent() answers only what it was told; on a device it is the group.
        Shadows.shadowOf(log).setParent(root);
        // The rows come from a loader, so they may not exist yet when the click returns.
        waitFor(() -> list().getChildCount() == 3);
    }

    @After
    public void tearDown() {
        CallLogManager.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    private static void store(String number, int type, long time, long duration) {
        CallInfo call = new CallInfo();
        call.number = number;
        call.type = type;
        call.time = time;
        CallLogManager.getInstance(RuntimeEnvironment.getApplication()).insertCallLog(call, duration);
    }

    private View tab(int index) {
        return ((ViewGroup) root.findViewById(R.id.root_tabs)).getChildAt(index);
    }

    private ListView list() {
        return log.middlePageFragment.listView;
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Loaders run on their own threads: idle the main looper until the list shows the result. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 5 s. Each pass idles the main looper, checks the condition, then sleeps
        // 10 ms so the loader threads can progress.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void callLogTabListsTheStoredCallsNewestFirstAndATapDialsTheNumber() {
        // The call stored at now is newest, so it sits in row 0.
        assertEquals("15550100003", text(0, R.id.pcl_name));
        assertEquals(root.getString(R.string.unknown), text(0, R.id.pcl_number));
        // 3700 s is 1 h, 1 min and 40 s, shown as "1:01:40"; 75 s is shown as "1:15".
        assertEquals("1:01:40", text(0, R.id.pcl_duration));
        assertEquals(root.getString(R.string.today), text(0, R.id.header));
        // Row 1 is from the same day as row 0, so its header section is expected to be hidden.
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.header_spec).getVisibility());
        assertEquals("1:15", text(2, R.id.pcl_duration));

        // Row 2 is the oldest call; a tap should switch to the dialer tab with its number filled
        // in.
        list().getChildAt(2).findViewById(R.id.log_item).performClick();
        ShadowLooper.idleMainLooper();
        TextView dialed = (TextView) root.getLocalActivityManager().getCurrentActivity().findViewById(R.id.dialed_number);
        assertEquals("15550100001", dialed.getText().toString());
        assertTrue(tab(0).isSelected());
    }

    @Test
    public void editModeDeletesTheCheckedRowsOnlyAndTheListReloads() {
        log.findViewById(R.id.delete_call_log).performClick();
        ShadowLooper.idleMainLooper();
        CallLogFragment page = log.middlePageFragment;
        assertTrue(page.editMode);
        // Select all, then uncheck the newest row: the delete must keep it.
        page.selectAllBox.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, page.selectedIds.size());
        // In edit mode a tap toggles the row's check instead of dialing, which drops the selection
        // from 3 to 2.
        list().getChildAt(0).findViewById(R.id.log_item).performClick();
        assertEquals(2, page.selectedIds.size());
        page.getView().findViewById(R.id.take_action).performClick();
        // Only the unchecked newest row should survive the delete and the reload.
        waitFor(() -> list().getChildCount() == 1);
        assertEquals("15550100003", text(0, R.id.pcl_name));
        assertTrue(!page.editMode);
    }
}
