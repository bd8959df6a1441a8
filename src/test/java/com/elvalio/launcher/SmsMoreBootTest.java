/*
 * Runs the dialer's main screen under Robolectric against an in-process OperatorServer and checks
 * the results on both sides: which child screen is current, which toast was shown, and which SMS
 * the server recorded. Before each test, setUp points the app's provisioning and money settings at
 * the server's free ports. Each test that uses the UI calls launch() first, because tab(),
 * current(), back() and tap() all read the root field it sets. The helpers poll through
 * host.runUntil or run the host for fixed times, so background work can finish before assertions.
 */
package com.elvalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowChildActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookTest;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.elvalio.stubs.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** SMS through the operator, the More page, autostart at boot and the Status page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowChildActivity.class,
        ShadowChildActivity.Group.class})
public class SmsMoreBootTest {

    /** The phone's contacts: Ann (7) and Bob (8), one number each; an id argument picks one. */
    public static final class Contacts extends PhoneBookTest.Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor's RowBuilder.add(column, value) ignores columns missing from the
            // projection, so a narrow projection still gets only its own columns filled.
            String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "data1"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] c : new Object[][]{{7L, "Ann", "+1 (555) 010-0001"}, {8L, "Bob", "+1 (555) 010-0002"}}) {
                // A single argument selects by id: args {"8"} matches only Bob, because
                // 8L.toString() is "8"; no arguments, or more than one, returns both rows.
                if (args == null || args.length != 1 || args[0].equals(c[0].toString())) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    row.add("_id", c[0]).add("display_name", c[1]).add("lookup", c[1]).add("data1", c[2]);
                    row.add("contact_id", c[0]).add("has_phone_number", 1).add("starred", 0);
                }
            }
            return cursor;
        }
    }

    private OperatorServer server;
    private Host host = new Host(null);
    // Null until launch() runs; the tab and grid helpers dereference it.
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        // Registered under the real contacts authority, so the app's phone book lists exactly Ann
        // and Bob.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Port 0 lets the server take free ports, so the preferences can only be written after
        // start() has bound them.
        server = new OperatorServer(0, 0).start();
        prefs().edit().putString("provisioning_server", "http://localhost:" + server.getHttpPort())
                .putString("money_server", "localhost:" + server.getMoneyPort()).commit();
    }

    @After
    public void end() throws InterruptedException {
        host.stopAll();
        // The service's release thread clears the provider's static state half a second later.
        Thread.sleep(1000);
        server.stop();
        // Reset because the call state is static and would otherwise carry over into the next
        // test.
        SIPProvider.callState = CallState.READY;
    }

    private void launch() {
        host.launch();
        // Waits for registration as well as the screen, so each test begins with the switch
        // already holding the account.
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.registered);
        root = (RootActivity) host.shown();
    }

    @Test
    public void contactSmsButtonSendsTheTextToTheOperatorAndAnEmptyTextNothing() {
        launch();
        // Tab 2 holds the contact list, and its two rows appear asynchronously.
        Activity book = tab(2);
        ListView contacts = (ListView) book.findViewById(android.R.id.list);
        waitFor(() -> contacts.getChildCount() == 2);
        // Opens Ann's detail, then picks her only number before the SMS button is pressed.
        contacts.getChildAt(0).performClick();
        waitFor(() -> book.findViewById(R.id.phoneno) != null && ((ViewGroup) book.findViewById(R.id.phoneno)).getChildCount() == 1);
        ((ViewGroup) book.findViewById(R.id.phoneno)).getChildAt(0).performClick();
        book.findViewById(R.id.sms_button).performClick();
        NewSMSActivity sms = smsScreen();
        // The recipient field holds the digits only: "+1 (555) 010-0001" becomes "15550100001".
        assertEquals("15550100001", text(sms, R.id.sms_to));

        // With an empty text, the screen must still be shown after 500 ms and the server must have
        // nothing.
        send(sms);
        host.run(500);
        assertSame(sms, host.shown());
        assertTrue(server.getSms().isEmpty());

        ((EditText) sms.findViewById(R.id.sms_text)).setText("Call me\nat six");
        send(sms);
        waitFor(() -> host.shown() == root);
        // The newline in the text reaches the operator as a single space.
        assertEquals("[15550100000 to 15550100001: Call me at six]", server.getSms().toString());
        assertEquals(sms.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteSmsToTwoCheckedContactsReachesTheOperatorWithWholeNumbers() {
        launch();
        // Cell 1 of the More grid opens the invite screen.
        tap(tab(4), 1);
        Activity invite = current();
        ListView contacts = (ListView) invite.findViewById(android.R.id.list);
        waitFor(() -> contacts.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            ((CheckBox) contacts.getChildAt(i).findViewById(R.id.invite)).setChecked(true);
        }
        invite.findViewById(R.id.invite_by_sms).performClick();
        // The positive button of the confirmation dialog leads on to the SMS screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        send(smsScreen());
        waitFor(() -> server.getSms().size() == 2);
        String text = ": " + invite.getString(R.string.sms_content);
        // Unlike the contact path above, the invite sends each number with its formatting intact.
        assertEquals("[15550100000 to +1 (555) 010-0001" + text + ", 15550100000 to +1 (555) 010-0002" + text + "]",
                server.getSms().toString());
    }

    @Test
    public void anSmsTheOperatorRefusesStaysOnScreenAsFailed() {
        launch();
        // The password is changed only after registration, so the switch session stays up and only
        // the SMS delivery is refused.
        prefs().edit().putString("password", "wrong").commit();
        host.start(new Intent(root, NewSMSActivity.class).putExtra("to1", "15550100001").putExtra("compose", "Hi"));
        send((NewSMSActivity) host.shown());
        String failed = root.getString(R.string.sms_failed_try_again);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.shown() instanceof NewSMSActivity);
        assertTrue(server.getSms().isEmpty());
    }

    @Test
    public void eachMoreItemOpensItsScreenByATapOnItsOwnCell() {
        launch();
        // Indexed in the same order as grid cells 0, 1 and 2.
        Class<?>[] screens = {SettingsActivity.class, InviteFriendsActivity.class, MoneyTransferActivity.class};
        for (int i = 0; i < 3; i++) {
            tap(tab(4), i);
            assertTrue(screens[i].getName(), screens[i].isInstance(current()));
            // Returning to the root between taps lets tab(4) show the grid again.
            root.returnToRoot();
        }
    }

    @Test
    public void backInAScreenOpenedFromMoreShowsTheGridAndBackOnTheDialpadLeaves() {
        launch();
        Activity more = tab(4);
        tap(more, 1);
        assertTrue(current() instanceof InviteFriendsActivity);
        back();
        assertSame(more, current());
        tap(more, 2);
        MoneyTransferActivity money = (MoneyTransferActivity) current();
        // The money server serves three countries; waiting for them keeps the screen's load from
        // overlapping with Back.
        waitFor(() -> money.services.size() == 3);
        back();
        assertSame(more, current());
        tap(more, 0);
        assertTrue(current() instanceof SettingsActivity);
        assertFalse(root.isFinishing());

        // With tab 0 shown, Back finishes the main activity instead of returning to a grid.
        tab(0);
        back();
        assertTrue(root.isFinishing());
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutostartOn() {
        // The autostart setting stores the view id of the chosen radio option, not a boolean.
        prefs().edit().putInt("autostart", R.id.auto_start_no).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After 300 ms with autostart off, no DialerService may exist.
        host.run(300);
        assertNull(host.service(DialerService.class));

        prefs().edit().putInt("autostart", R.id.auto_start_yes).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> host.service(DialerService.class) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statusPageOpensAsUnderTheStartCommand() {
        launch();
        Activity messages = tab(3);
        messages.findViewById(R.id.status).performClick();
        waitFor(() -> messages.findViewById(R.id.ownerImage) != null);
    }

    private Activity tab(int index) {
        ((ViewGroup) root.findViewById(R.id.root_tabs)).getChildAt(index).performClick();
        // Gives the tab host time to switch its current child before current() reads it.
        host.run(100);
        return current();
    }

    private Activity current() {
        // The screen inside the current tab, which can differ from host.shown().
        return root.getLocalActivityManager().getCurrentActivity();
    }

    /** The phone's Back key, on the main screen's window. */
    private void back() {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(200);
    }

    /** A finger's tap in the middle of the More page's cell. */
    private void tap(Activity more, int cell) {
        View grid = more.findViewById(R.id.more_grid);
        // Assumes three columns of square cells, so a sixth of the width is half a cell. For a
        // 600-pixel grid, cell 2 gives x = 600·5/6 = 500 and y = 100, the centre of the first row.
        float x = grid.getWidth() * (2 * cell + 1) / 6f;
        float y = grid.getWidth() / 6f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP event comes 50 ms after DOWN at the same point, which the grid reads as a tap and
        // not as a drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(200);
    }

    private NewSMSActivity smsScreen() {
        waitFor(() -> host.shown() instanceof NewSMSActivity);
        return (NewSMSActivity) host.shown();
    }

    // The send control is the third child (index 2) of the recipient field's parent, so moving
    // views in that layout breaks this helper.
    static void send(NewSMSActivity sms) {
        ((ViewGroup) sms.findViewById(R.id.sms_to).getParent()).getChildAt(2).performClick();
    }

    private void waitFor(BooleanSupplier condition) {
        // Fails the test when host.runUntil returns false, meaning the condition never held.
        assertTrue(host.runUntil(condition));
    }

    private static SharedPreferences prefs() {
        // This is the preferences file the tests write the server addresses, password and
        // autostart choice into.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
