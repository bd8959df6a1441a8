/*
 * Checks the CallLogManager database directly through its public calls: chat messages with unread
 * counts, failed deliveries and change notifications; groups, members and group messages; presence
 * and picture hashes per number; and the call log. setUp takes the singleton and tearDown releases
 * and closes it, so each test starts from getInstance again. Messages are built by message(), and
 * count() closes every cursor it measures.
 */
package com.elvalio.itelmobiledialer.presence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CallLogManagerTest {
    private CallLogManager db;

    @Before
    public void setUp() {
        db = CallLogManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.release();
        db.close();
    }

    /**
     * Builds a message with every stored field set; type, read and status are stored as given.
     */
    private static ChatMessage message(String number, String groupId, int type, int read, int status, String callId,
                                       long date, String content) {
        ChatMessage m = new ChatMessage();
        m.number = number;
        m.groupId = groupId;
        m.type = type;
        m.read = read;
        m.status = status;
        m.callId = callId;
        m.date = date;
        m.content = content;
        return m;
    }

    private static int count(Cursor c) {
        // Closed after counting so no cursor stays open when the database closes.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void messagesStoredReadBackResentAndDeleted() {
        // Only this "111" message has read 0, so 111's unread count is 1; the 222 row is unread
        // but belongs to another number.
        db.insertMessage(message("111", "", 1, 0, 200, "me", 1000, "hi"));
        // Status 404 makes this 111's one failed message; its call id "call-1" is how its status
        // is changed later.
        db.insertMessage(message("111", "", 0, 1, 404, "call-1", 2000, "lost"));
        db.insertMessage(message("222", "", 1, 0, 200, "me", 3000, "yo"));
        assertEquals(1, db.getUnreadMessageCount("111"));

        Cursor failed = db.getFailedMessages("111");
        assertTrue(failed.moveToFirst());
        assertEquals(1, failed.getCount());
        assertEquals(2000, failed.getLong(failed.getColumnIndex("date")));
        assertEquals("lost", failed.getString(failed.getColumnIndex("messagecontent")));
        assertEquals("call-1", failed.getString(failed.getColumnIndex("callerid")));
        failed.close();
        // Setting status 200 by call id takes the message out of the failed list.
        db.updateDeliveryStatus("call-1", 200);
        assertEquals(0, count(db.getFailedMessages("111")));

        Cursor chat = db.getMessages("111", null, 10);
        // Rows come oldest first, so the last one is the date-2000 message "lost".
        assertTrue(chat.moveToLast());
        assertEquals("lost", chat.getString(chat.getColumnIndex("messagecontent")));
        // Stored with an empty group id, the message reads back with null.
        assertNull(chat.getString(chat.getColumnIndex("groupid")));
        long firstId = chat.getLong(chat.getColumnIndex("_id"));
        chat.close();
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Remembers how many notifications the resolver has seen, so the next one can be found by
        // index.
        int notified = resolver.getNotifiedUris().size();
        db.markMessagesRead("111", null);
        assertEquals(0, db.getUnreadMessageCount("111"));
        // Marking unread messages read notifies observers of MESSAGES_URI.
        assertEquals(CallLogManager.MESSAGES_URI, resolver.getNotifiedUris().get(notified).uri);
        // Marking an already read chat changes nothing and must not make the chat's loader reload.
        db.markMessagesRead("111", null);
        assertEquals(notified + 1, resolver.getNotifiedUris().size());

        // Deletes the "lost" row by the id read from the last row, leaving "hi".
        db.deleteMessage("111", firstId);
        assertEquals(1, count(db.getMessages("111", null, 10)));
        // Removes every row for 111 while 222 keeps its one message.
        db.deleteMessagesByNumbers("111");
        assertEquals(0, count(db.getMessages("111", null, 10)));
        assertEquals(1, count(db.getMessages("222", null, 10)));
        db.deleteAllMessages();
        // The unfiltered history is empty once every message is gone.
        assertEquals(0, count(db.getMessageHistory(null, 50)));
    }

    @Test
    public void groupsAndGroupMessagesStoredAndDeleted() {
        // Members are stored as one ";"-joined string and come back split into an array.
        db.insertGroup("g1", "Team", "111;222", 0);
        assertTrue(db.groupExists("g1"));
        assertFalse(db.groupExists("g2"));
        assertEquals(0, db.getGroupStatus("g1"));
        // The fourth argument is read back by getGroupStatus and the fifth by getMemberStatus.
        db.updateGroup("g1", "Crew", "111;222;333", 1, 0);
        assertEquals("Crew", db.getGroupName("g1"));
        assertArrayEquals(new String[]{"111", "222", "333"}, db.getGroupMembers("g1"));
        assertEquals(1, db.getGroupStatus("g1"));
        assertEquals(0, db.getMemberStatus("g1"));

        db.insertGroupNotification("500", "g1", "created");
        db.insertGroupMessage(message("222", "g1", 1, 0, 200, "me", 600, "hello all"));
        db.insertMessage(message("111", "", 1, 0, 200, "me", 700, "private"));
        // Only the group message is counted here, although the notification is stored for g1 as
        // well.
        assertEquals(1, db.getUnreadGroupMessageCount("g1"));
        assertEquals(1, db.getUnreadMessageCount("111"));

        Cursor history = db.getMessageHistory(null, 50);
        // Three stored entries give two history rows, newest first: the private chat at 700, then
        // the group showing "hello all" from 600 rather than the notification from 500.
        assertEquals(2, history.getCount());
        history.moveToFirst();
        assertNull(history.getString(history.getColumnIndex("groupid")));
        history.moveToNext();
        assertEquals("g1", history.getString(history.getColumnIndex("groupid")));
        assertEquals("hello all", history.getString(history.getColumnIndex("messagecontent")));
        history.close();
        // Filtering with "Cre" leaves a single conversation.
        assertEquals(1, count(db.getMessageHistory("Cre", 50)));

        db.deleteMessages("g1");
        assertEquals(0, count(db.getMessages(null, "g1", 10)));
        // Deleting the group's messages leaves only the private chat in the history.
        assertEquals(1, count(db.getMessageHistory(null, 50)));
        db.deleteAllMessageGroups();
        assertFalse(db.groupExists("g1"));
        // An unknown group yields an empty member array, not null.
        assertEquals(0, db.getGroupMembers("g1").length);
    }

    @Test
    public void presenceAndPictureHashKeptPerNumber() {
        db.updatePresence("111", 2, "in a meeting");
        // The second update replaces the first: status 3 and note "away".
        db.updatePresence("111", 3, "away");
        db.addContactNumber("111");
        db.setProfilePictureHash("111", "abc");
        assertEquals(3, db.getPresenceStatus("111"));
        // A number with no presence reads 0 and one with no hash reads null.
        assertEquals(0, db.getPresenceStatus("999"));
        assertEquals("abc", db.getProfilePictureHash("111"));
        assertNull(db.getProfilePictureHash("999"));

        Cursor c = db.getPresenceList();
        assertTrue(c.moveToFirst());
        // Two presence updates, a contact add and a hash for the same number still make one row.
        assertEquals(1, c.getCount());
        assertEquals("111", c.getString(c.getColumnIndex("number")));
        assertEquals("away", c.getString(c.getColumnIndex("presencenote")));
        c.close();
        // Normalising keeps only the digits; null gives null.
        assertEquals("15550100000", db.normalizeNumber("+1 (555) 010-0000"));
        assertNull(db.normalizeNumber(null));
    }

    @Test
    public void callLogNewestFirstAndDeletes() {
        for (int i = 1; i <= 3; i++) {
            CallInfo call = new CallInfo();
            call.number = "10" + i;
            // Times 1000, 2000 and 3000 make 103 the newest; each call lasts 60.
            call.time = i * 1000L;
            call.type = 3;
            db.insertCallLog(call, 60);
        }
        // The argument limits the rows: 2 of the 3, newest first.
        Cursor c = db.getCallLogs(2);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("103", c.getString(c.getColumnIndex("number")));
        // Duration is read back as the string "60".
        assertEquals("60", c.getString(c.getColumnIndex("duration")));
        String newest = c.getString(c.getColumnIndex("_id"));
        c.moveToNext();
        String second = c.getString(c.getColumnIndex("_id"));
        c.close();

        // Ids go as one comma-separated string; deleting the two newest leaves 101.
        db.deleteCallLogs(newest + "," + second);
        c = db.getCallLogs(50);
        assertTrue(c.moveToFirst());
        assertEquals("101", c.getString(c.getColumnIndex("number")));
        c.close();
        db.deleteAllCallLogs();
        // After deleting all call logs, none come back.
        assertEquals(0, count(db.getCallLogs(50)));
    }
}
