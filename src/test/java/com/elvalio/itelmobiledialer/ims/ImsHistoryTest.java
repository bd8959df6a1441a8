/*
 * Checks how the IM tab lists stored conversations, using only what was written to the
 * CallLogManager database beforehand. The test seeds three one-to-one messages from two numbers
 * and one group message through store, then builds IMSFragmentActivity. It polls both pages until
 * their adapters reach the expected row counts. It then binds rows directly through the adapter
 * and clicks them, reading the started intent from the Robolectric shadow. Rows come out newest
 * first: the group at date 4000, then 222 at 3000, then 111 at 2000.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.presence.ChatMessage;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The IM tab lists the stored conversations: every chat on the messages page, groups on the
 * group page; a row opens its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ImsHistoryTest {
    @After
    public void tearDown() {
        // Closes the same database instance the test obtained through the application context.
        CallLogManager.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * Sends rows without a groupId to insertMessage and the rest to insertGroupMessage, with type
     * 1 and status 200 fixed for every row.
     */
    private static void store(CallLogManager database, String number, String groupId, String text, long date) {
        ChatMessage message = new ChatMessage();
        message.number = number;
        message.groupId = groupId;
        message.content = text;
        message.type = 1;
        message.date = date;
        message.status = 200;
        if (groupId == null) {
            database.insertMessage(message);
        } else {
            database.insertGroupMessage(message);
        }
    }

    private static ListView awaitRows(ListView list, int count) throws InterruptedException {
        // Tries at most 100 times with 20 ms sleeps, about two seconds, and idles the main looper
        // each time so posted adapter updates run. The wait ends only on the exact count, so too
        // many rows fail as well.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void pagesListStoredChatsAndARowOpensItsChat() throws Exception {
        CallLogManager database = CallLogManager.getInstance(RuntimeEnvironment.getApplication());
        // The two messages from 111 must fold into one row that shows the later text.
        store(database, "111", null, "old", 1000);
        store(database, "111", null, "newest of 111", 2000);
        store(database, "222", null, "hi", 3000);
        // The group's member string "111;222" comes back as the two-entry selectednumbers extra
        // checked below.
        database.insertGroup("g1", "Team", "111;222", 1);
        store(database, "222", "g1", "to the team", 4000);

        IMSFragmentActivity activity = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        ListView messages = awaitRows(activity.messagesFragment.historyList, 3);
        awaitRows(activity.groupMessagesFragment.historyList, 1);

        // Position 2 is 111, the oldest conversation (2000 after 4000 and 3000); its row puts the
        // newest content in the view with id pcl_duration.
        View row = messages.getAdapter().getView(2, null, messages);
        assertEquals("newest of 111", ((android.widget.TextView) row.findViewById(R.id.pcl_duration)).getText().toString());
        row.findViewById(R.id.pcl_content).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("111", opened.getStringExtra("number"));

        // Position 0 is the group, whose newest message (4000) is newer than any one-to-one chat.
        row = messages.getAdapter().getView(0, null, messages);
        row.findViewById(R.id.pcl_content).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("g1", opened.getStringExtra("groupid"));
        assertEquals(2, opened.getStringArrayExtra("selectednumbers").length);
    }
}
