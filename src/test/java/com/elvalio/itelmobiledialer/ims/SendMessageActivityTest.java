/*
 * Drives the chat screen under Robolectric and checks what it broadcasts on the local
 * "dialerguiintent" action and what its message list shows. Each test opens the activity through
 * open(), which keeps the controller so tearDown can pause, stop and destroy it. Outgoing
 * broadcasts are collected in sent by a receiver registered in setUp. SIPProvider.registered and
 * the static group fields of SendMessageActivity are shared state, so setUp sets them before every
 * test. tearDown clears registration and closes the CallLogManager singleton that the
 * stored-message test writes to.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.presence.ChatMessage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen as the service opens it: sending goes to the service as dialerguiintent keys,
 * and the conversation shows the stored messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
    /**
     * Every intent broadcast on the dialer GUI action, in send order; tests read it from index 0,
     * which works because JUnit builds a new instance, and so a new list, for each test.
     */
    private final List<Intent> sent = new ArrayList<Intent>();
    /**
     * Controllers of every activity opened in the test, so tearDown can take each one through its
     * closing lifecycle.
     */
    private final List<ActivityController<SendMessageActivity>> opened = new ArrayList<ActivityController<SendMessageActivity>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            sent.add(intent);
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered before any activity opens, so no broadcast is missed; tearDown unregisters
        // the same receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // Sending needs the registered flag; the blank-or-unregistered test turns it off midway to
        // check that nothing goes out.
        SIPProvider.registered = true;
        // The group fields are static, so they are reset here and each test starts as a one-to-one
        // chat unless it asks for a group.
        SendMessageActivity.groupId = null;
        SendMessageActivity.isGroup = false;
    }

    @After
    public void tearDown() {
        for (ActivityController<SendMessageActivity> controller : opened) {
            // Undoes the create, start and resume that setup() ran in open().
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        SIPProvider.registered = false;
        CallLogManager.getInstance(context).close();
    }

    private SendMessageActivity open(Intent intent) {
        ActivityController<SendMessageActivity> controller = Robolectric.buildActivity(SendMessageActivity.class, intent);
        opened.add(controller);
        // setup() creates, starts and resumes the activity, so its views exist when the test looks
        // them up.
        return controller.setup().get();
    }

    private static Intent chatWith(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class);
        intent.putExtra("number", number);
        return intent;
    }

    private static void type(SendMessageActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_out)).setText(text);
        activity.findViewById(R.id.button_send).performClick();
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so the
        // looper is idled before the test reads sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the loader thread and the main thread until the list shows count rows. */
    private static ListView awaitRows(SendMessageActivity activity, int count) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.message_list);
        // Polls at most 100 times with a 20 ms sleep, about 2 s in all, idling the main looper
        // each time so a finished load can reach the adapter.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A count still wrong after polling fails here with the expected and actual counts.
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    private static ChatMessage message(String number, String text, int type) {
        ChatMessage message = new ChatMessage();
        message.number = number;
        message.content = text;
        message.type = type;
        message.date = System.currentTimeMillis();
        // Status 200 keeps the row out of the failed-message query, as the call log tests show.
        message.status = 200;
        return message;
    }

    @Test
    public void typedTextGoesOutAsOutgoingMessageWithNumberAndText() {
        SendMessageActivity activity = open(chatWith("+1 555-0101"));
        // The number is typed formatted: the broadcast carries only its digits, "+1 555-0101"
        // becoming "15550101", and the text loses its outer spaces.
        type(activity, "  hello there ");

        assertEquals(1, sent.size());
        assertArrayEquals(new String[]{"15550101", "hello there"},
                sent.get(0).getStringArrayExtra("outgoingmessage"));
        // A successful send clears the input and sets messagePending.
        assertEquals("", ((EditText) activity.findViewById(R.id.message_out)).getText().toString());
        assertTrue(SendMessageActivity.messagePending);
    }

    @Test
    public void nothingIsSentWhileUnregisteredOrBlankAndFilesGoAsOutgoingFile() {
        SendMessageActivity activity = open(chatWith("15550101"));
        type(activity, "   ");
        SIPProvider.registered = false;
        // While unregistered the text is neither sent nor cleared, which is why "kept" is still in
        // the field.
        type(activity, "kept");
        assertTrue(sent.isEmpty());
        assertEquals("kept", ((EditText) activity.findViewById(R.id.message_out)).getText().toString());

        SIPProvider.registered = true;
        // A "[file]:" prefix turns the text into a file send of the path after it; it is element 0
        // because nothing went out before.
        type(activity, "[file]:/sdcard/a.jpg");
        assertArrayEquals(new String[]{"15550101", "/sdcard/a.jpg"}, sent.get(0).getStringArrayExtra("outgoingfile"));
    }

    @Test
    public void chatShowsStoredMessagesAndNewOnesAsTheyArriveMarkedRead() throws Exception {
        CallLogManager database = CallLogManager.getInstance(context);
        database.insertMessage(message("15550101", "first", 1));
        // Only the first insert belongs to the opened chat, so the list starts with one row.
        database.insertMessage(message("15550199", "other chat", 1));
        SendMessageActivity activity = open(chatWith("15550101"));
        awaitRows(activity, 1);

        // Inserted while the screen is open, so the second row appears only if the list reloads
        // after the insert.
        database.insertMessage(message("15550101", "second", 1));
        ListView list = awaitRows(activity, 2);
        android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(1);
        assertEquals("second", row.getString(row.getColumnIndex("messagecontent")));
        // Showing the chat marks its messages read, while the other number keeps its unread count
        // of 1.
        assertEquals(0, database.getUnreadMessageCount("15550101"));
        assertEquals(1, database.getUnreadMessageCount("15550199"));
    }

    @Test
    public void newGroupIsRequestedThenTakesTheCreatedIdForGroupMessages() {
        Intent intent = new Intent(context, SendMessageActivity.class);
        intent.putExtra("selectednumbers", new String[]{"111", "222"});
        intent.putExtra("groupname", "Team");
        intent.putExtra("create_group", true);
        SendMessageActivity activity = open(intent);
        // idleFor advances the main looper clock by 200 ms and runs delayed tasks as well, after
        // which the create request has gone out with the members joined by ";".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertArrayEquals(new String[]{"111;222", "Team"}, sent.get(0).getStringArrayExtra("creategroup"));
        // The id comes only from the service's answer, so groupId stays null until then.
        assertNull(SendMessageActivity.groupId);

        Intent created = new Intent("com.elvalio.itelmobiledialer.messageintent");
        created.putExtra("com.elvalio.itelmobiledialer.message.group_created", "g42");
        // The answer arrives as a local broadcast on the message action carrying the new id.
        LocalBroadcastManager.getInstance(context).sendBroadcast(created);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.message_out).isEnabled());

        type(activity, "hi all");
        // Group messages go as "outgoinggroupmessage", keyed by the group id instead of a number.
        assertArrayEquals(new String[]{"g42", "hi all"}, sent.get(1).getStringArrayExtra("outgoinggroupmessage"));
    }

    @Test
    public void aCancelledVideoLeavesTheSentPhotoInPlace() {
        // One activity is registered for each capture action, so the intents started by the
        // attachment options resolve.
        for (String action : new String[]{"android.media.action.IMAGE_CAPTURE", "android.media.action.VIDEO_CAPTURE"}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "Camera";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        SendMessageActivity activity = open(chatWith("15550101"));
        activity.openAttachmentOption(0);
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The "output" extra of the photo capture intent names the file the picture is written to.
        File taken = new File(((Uri) photo.getParcelableExtra("output")).getPath());
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"15550101", taken.getPath()}, sent.get(0).getStringArrayExtra("outgoingfile"));

        // Option 1 starts a video capture that is then cancelled; the photo file sent earlier must
        // still exist.
        activity.openAttachmentOption(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(taken.exists());
    }
}
