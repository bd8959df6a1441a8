/*
 * Checks the phone book tab from the contact list to a call request. A minimal ContentProvider
 * registered under the contacts authority answers every query with the same single contact, so the
 * list and the details page both show "Ann Example" with one number. The test opens RootActivity,
 * switches to the phone book tab, opens the details fragment from the row and selects the number
 * to show the option bar. It then checks the broadcast sent by the call button and how the back
 * key closes first the bar, then the fragment. waitFor() polls with the main looper idled because
 * the lists fill asynchronously.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class PhoneBookTest {

    /** The phone's contacts: one contact with one number, whatever is asked. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Values for the columns a contacts query may ask for; with a projection, any column
            // missing from this map is filled with null.
            HashMap<String, Object> row = new HashMap<>();
            row.put("_id", 7L);
            row.put("display_name", "Ann Example");
            row.put("lookup", "ann");
            row.put("data1", "+1 (555) 010-0001");
            row.put("starred", 0);
            // With no projection every key is returned, in HashMap iteration order.
            String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // getType, insert, delete and update change nothing; the test only reads contacts.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        // Leaves the shared CallLogManager singleton closed after the test.
        CallLogManager.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Checks first, then sleeps 10 ms and idles the main looper, for at most 5 s; a condition
        // already true returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need not declare InterruptedException.
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void contactDetailsCallButtonSendsStartcallWithTheDigitsAndBackHidesTheBarFirst() {
        // Registered before RootActivity opens, so the phone book's first query reaches this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The string form of the extras bundle is recorded, so the final check compares
                // exact keys and values.
                sent.add(String.valueOf(intent.getExtras()));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((ViewGroup) root.findViewById(R.id.root_tabs)).getChildAt(2).performClick();
        PhoneBookContainerActivity book = (PhoneBookContainerActivity) root.getLocalActivityManager().getCurrentActivity();
        // The list view may not exist until the tab content is built, hence the null check before
        // counting rows.
        waitFor(() -> book.findViewById(android.R.id.list) != null
                && ((ListView) book.findViewById(android.R.id.list)).getChildCount() == 1);
        View row = ((ListView) book.findViewById(android.R.id.list)).getChildAt(0);
        assertEquals("Ann Example", ((TextView) row.findViewById(R.id.tvName)).getText().toString());

        row.performClick();
        // Idling the main looper lets the click's fragment transaction run before the fragment is
        // looked up.
        ShadowLooper.idleMainLooper();
        ShowDetailsFragment details = (ShowDetailsFragment) book.getSupportFragmentManager()
                .findFragmentByTag("showDetailsFragment");
        assertNotNull(details);
        assertEquals("Ann Example", ((TextView) book.findViewById(R.id.display_name)).getText().toString());
        ListView numbers = (ListView) book.findViewById(R.id.phoneno);
        waitFor(() -> numbers.getChildCount() == 1);
        numbers.getChildAt(0).performClick();
        View bar = book.findViewById(R.id.show_options_layout);
        // Selecting a number shows the option bar.
        assertEquals(View.VISIBLE, bar.getVisibility());

        book.findViewById(R.id.call_button).performClick();
        ShadowLooper.idleMainLooper();
        // "+1 (555) 010-0001" goes out as its digits, 15550100001, under the startcall key, and
        // the bar hides after the call.
        assertEquals("[Bundle[{startcall=15550100001}]]", sent.toString());
        assertEquals(View.GONE, bar.getVisibility());

        numbers.getChildAt(0).performClick();
        // With the bar open, the first back press only hides it and the details fragment stays.
        book.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        // The second back press pops the details fragment; idling lets the pop run before the
        // lookup.
        book.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(null, book.getSupportFragmentManager().findFragmentByTag("showDetailsFragment"));
    }
}
