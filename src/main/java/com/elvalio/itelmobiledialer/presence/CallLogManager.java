package com.elvalio.itelmobiledialer.presence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The app's one SQLite helper: call log, chat and group messages, groups, and per number the
 * presence, app-user mark and profile-picture hash. Message rows of a one-to-one chat have a null
 * groupid; messagetype is 0 outgoing, 1 incoming, 2 group notification; deliverystatus 200
 * delivered or received, -1 sending, 404 failed, 1000 a file being received. Group members are kept as one ";"-separated string.
 */
public final class CallLogManager extends SQLiteOpenHelper {
    private static final String MESSAGE_COLUMNS =
            "_id, number, groupid, messagecontent, messagetype, date, readstatus, deliverystatus, callerid";
    /** Notified after every change of messages, groups or presence, for loaders to reload. */
    public static final Uri MESSAGES_URI = Uri.parse("content://com.elvalio.itelmobiledialer.presence/messages");
    /** Notified after every change of the call log, for its loaders to reload. */
    public static final Uri CALL_LOG_URI = Uri.parse("content://com.elvalio.itelmobiledialer.presence/calllog");
    private static CallLogManager instance;
    private final Context context;
    private SQLiteDatabase database;

    private CallLogManager(Context context) {
        super(context, "mobiledialer.db", null, 1);
        this.context = context;
    }

    public static synchronized CallLogManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " duration INTEGER, type INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, groupid TEXT,"
                + " messagecontent TEXT, messagetype INTEGER, date INTEGER, readstatus INTEGER,"
                + " deliverystatus INTEGER, callerid TEXT)");
        db.execSQL("CREATE TABLE chatgroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupid TEXT UNIQUE,"
                + " name TEXT, members TEXT, status INTEGER, memberstatus INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE,"
                + " presencestate INTEGER DEFAULT 0, presencenote TEXT, picturehash TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private synchronized SQLiteDatabase db() {
        if (database == null) {
            database = getWritableDatabase();
        }
        return database;
    }

    /** Lets go of the open database handle; the next call opens it again. */
    public synchronized void release() {
        database = null;
    }

    /** Closes the database; the next getInstance builds a new helper. */
    @Override
    public synchronized void close() {
        database = null;
        super.close();
        synchronized (CallLogManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private static String[] split(String csv) {
        return csv.split(",");
    }

    /** "(?,?,?)" for the given values. */
    private static String placeholders(String[] values) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    private void changed() {
        context.getContentResolver().notifyChange(MESSAGES_URI, null);
    }

    private int readInt(String sql, String... args) {
        if (java.util.Arrays.asList(args).contains(null)) {
            return 0; // "= NULL" matches no row; SQLite cannot bind a null string
        }
        return (int) DatabaseUtils.longForQuery(db(), "SELECT IFNULL((" + sql + "), 0)", args);
    }

    private String readString(String sql, String... args) {
        if (java.util.Arrays.asList(args).contains(null)) {
            return null; // "= NULL" matches no row; SQLite cannot bind a null string
        }
        Cursor c = db().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ---- call log ----

    /** Adds a row to the app's call log: the call's number, type and start time. */
    public void insertCallLog(CallInfo call, long duration) {
        ContentValues values = new ContentValues();
        values.put("number", call.number);
        values.put("duration", duration);
        values.put("type", call.type);
        values.put("date", call.time);
        db().insert("calllog", null, values);
        context.getContentResolver().notifyChange(CALL_LOG_URI, null);
    }

    /** Call-log rows (_id, number, duration, type, date), newest first, at most limit rows. */
    public Cursor getCallLogs(int limit) {
        return db().rawQuery("SELECT _id, number, duration, type, date FROM calllog"
                + " ORDER BY date DESC, _id DESC LIMIT ?", new String[]{String.valueOf(limit)});
    }

    /** Deletes the call-log rows whose ids are listed, comma-separated ("4,9,12"). */
    public void deleteCallLogs(String csvIds) {
        String[] ids = split(csvIds);
        db().delete("calllog", "_id IN " + placeholders(ids), ids);
        context.getContentResolver().notifyChange(CALL_LOG_URI, null);
    }

    public void deleteAllCallLogs() {
        db().delete("calllog", null, null);
        context.getContentResolver().notifyChange(CALL_LOG_URI, null);
    }

    // ---- messages ----

    private void insert(ChatMessage message, String groupId) {
        ContentValues values = new ContentValues();
        values.put("number", message.number);
        values.put("groupid", groupId);
        values.put("messagecontent", message.content);
        values.put("messagetype", message.type);
        values.put("date", message.date);
        values.put("readstatus", message.read);
        values.put("deliverystatus", message.status);
        values.put("callerid", message.callId);
        db().insert("messages", null, values);
        changed();
    }

    /** Stores a one-to-one message (its groupid stays null). */
    public void insertMessage(ChatMessage message) {
        insert(message, null);
    }

    /** Stores a message of the group message.groupId; number is the sender. */
    public void insertGroupMessage(ChatMessage message) {
        insert(message, message.groupId);
    }

    /** Stores a group event as a read notification row (messagetype 2) at date (milliseconds). */
    public void insertGroupNotification(String date, String groupId, String text) {
        ContentValues values = new ContentValues();
        values.put("number", "");
        values.put("groupid", groupId);
        values.put("messagecontent", text);
        values.put("messagetype", 2);
        values.put("date", date);
        values.put("readstatus", 1);
        values.put("deliverystatus", 200);
        db().insert("messages", null, values);
        changed();
    }

    /** Sets the delivery status of the message sent or received with this call id. */
    public void updateDeliveryStatus(String callId, int status) {
        ContentValues values = new ContentValues();
        values.put("deliverystatus", status);
        db().update("messages", values, "callerid = ?", new String[]{callId});
        changed();
    }

    /** Outgoing one-to-one messages to number that failed (date, messagecontent, callerid), oldest first. */
    public Cursor getFailedMessages(String number) {
        return db().rawQuery("SELECT _id, date, messagecontent, callerid FROM messages WHERE groupid IS NULL"
                + " AND number = ? AND messagetype = 0 AND deliverystatus = 404 ORDER BY date, _id",
                new String[]{number});
    }

    /**
     * The newest message of each conversation (one row per number or group), newest first, at most
     * limit rows. A non-empty filter keeps conversations whose number or group name contains it.
     */
    public Cursor getMessageHistory(String filter, int limit) {
        return history("", filter, limit);
    }

    /** As getMessageHistory, for group conversations only. */
    public Cursor getGroupHistory(String filter, int limit) {
        return history(" AND groupid IS NOT NULL", filter, limit);
    }

    private Cursor history(String where, String filter, int limit) {
        String[] args = {String.valueOf(limit)};
        if (filter != null && filter.length() > 0) {
            where += " AND (number LIKE ? OR groupid IN (SELECT groupid FROM chatgroups WHERE name LIKE ?))";
            args = new String[]{"%" + filter + "%", "%" + filter + "%", String.valueOf(limit)};
        }
        return db().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE _id IN (SELECT MAX(_id)"
                + " FROM messages GROUP BY IFNULL(groupid, 'n:' || number))" + where
                + " ORDER BY date DESC, _id DESC LIMIT ?", args);
    }

    private static String conversation(String groupId) {
        return groupId != null ? "groupid = ?" : "groupid IS NULL AND number = ?";
    }

    /** The last limit messages of a chat (groupId null: the one-to-one chat with number), oldest first. */
    public Cursor getMessages(String number, String groupId, int limit) {
        String key = groupId != null ? groupId : number;
        return db().rawQuery("SELECT * FROM (SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE "
                + conversation(groupId) + " ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id",
                new String[]{key, String.valueOf(limit)});
    }

    /** Marks every message of a chat read (groupId null: the one-to-one chat with number). */
    public void markMessagesRead(String number, String groupId) {
        ContentValues values = new ContentValues();
        values.put("readstatus", 1);
        if (db().update("messages", values, conversation(groupId) + " AND readstatus = 0",
                new String[]{groupId != null ? groupId : number}) > 0) {
            changed();
        }
    }

    public int getUnreadMessageCount(String number) {
        return readInt("SELECT COUNT(*) FROM messages WHERE groupid IS NULL AND number = ? AND readstatus = 0",
                number);
    }

    public int getUnreadGroupMessageCount(String groupId) {
        return readInt("SELECT COUNT(*) FROM messages WHERE groupid = ? AND readstatus = 0", groupId);
    }

    /** Deletes one message by its row id; the chat it belongs to is not needed to find it. */
    public void deleteMessage(String conversation, long id) {
        db().delete("messages", "_id = ?", new String[]{String.valueOf(id)});
        changed();
    }

    /** Deletes the messages of the groups whose ids are listed, comma-separated. */
    public void deleteMessages(String csvGroupIds) {
        String[] ids = split(csvGroupIds);
        db().delete("messages", "groupid IN " + placeholders(ids), ids);
        changed();
    }

    /** Deletes the one-to-one chats with the numbers listed, comma-separated. */
    public void deleteMessagesByNumbers(String csvNumbers) {
        String[] numbers = split(csvNumbers);
        db().delete("messages", "groupid IS NULL AND number IN " + placeholders(numbers), numbers);
        changed();
    }

    public void deleteAllMessages() {
        db().delete("messages", null, null);
        changed();
    }

    // ---- groups ----

    /** Adds or replaces a group; the user is a member of a group made known to them. */
    public void insertGroup(String groupId, String name, String members, int status) {
        ContentValues values = new ContentValues();
        values.put("groupid", groupId);
        values.put("name", name);
        values.put("members", members);
        values.put("status", status);
        values.put("memberstatus", 1);
        db().insertWithOnConflict("chatgroups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        changed();
    }

    /**
     * Rewrites a group: status 1 while the group is active, memberStatus 1 while the user is still a
     * member (0 after leaving or being removed).
     */
    public void updateGroup(String groupId, String name, String members, int status, int memberStatus) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("members", members);
        values.put("status", status);
        values.put("memberstatus", memberStatus);
        db().update("chatgroups", values, "groupid = ?", new String[]{groupId});
        changed();
    }

    public boolean groupExists(String groupId) {
        return readInt("SELECT COUNT(*) FROM chatgroups WHERE groupid = ?", groupId) > 0;
    }

    public String getGroupName(String groupId) {
        return readString("SELECT name FROM chatgroups WHERE groupid = ?", groupId);
    }

    /** The group's member numbers; none for an unknown group. */
    public String[] getGroupMembers(String groupId) {
        String members = readString("SELECT members FROM chatgroups WHERE groupid = ?", groupId);
        return members == null || members.length() == 0 ? new String[0] : members.split(";");
    }

    /** 1 while the group is active on the server, 0 before it is confirmed. */
    public int getGroupStatus(String groupId) {
        return readInt("SELECT status FROM chatgroups WHERE groupid = ?", groupId);
    }

    /** 1 while the user is a member of the group. */
    public int getMemberStatus(String groupId) {
        return readInt("SELECT memberstatus FROM chatgroups WHERE groupid = ?", groupId);
    }

    public void deleteAllMessageGroups() {
        db().delete("chatgroups", null, null);
        changed();
    }

    // ---- contacts: app users, presence, profile pictures ----

    /** Marks number as an app user (free calls and chat). */
    public void addContactNumber(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        db().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void updateContact(String number, ContentValues values) {
        addContactNumber(number);
        db().update("contacts", values, "number = ?", new String[]{number});
        changed();
    }

    /** Stores a contact's presence: state 1 online, 2 busy, 3 away, 4 offline, and its note. */
    public void updatePresence(String number, int state, String note) {
        ContentValues values = new ContentValues();
        values.put("presencestate", state);
        values.put("presencenote", note);
        updateContact(number, values);
    }

    /** The stored presence state of number, 0 when none is known. */
    public int getPresenceStatus(String number) {
        return readInt("SELECT presencestate FROM contacts WHERE number = ?", number);
    }

    /** Every known app user with presence: _id, number, presencestate, presencenote. */
    public Cursor getPresenceList() {
        return db().rawQuery("SELECT _id, number, presencestate, presencenote FROM contacts ORDER BY number",
                null);
    }

    public String getProfilePictureHash(String number) {
        return readString("SELECT picturehash FROM contacts WHERE number = ?", number);
    }

    public void setProfilePictureHash(String number, String hash) {
        ContentValues values = new ContentValues();
        values.put("picturehash", hash);
        updateContact(number, values);
    }

    /** True when one of the phone-book contact's numbers belongs to an app user. */
    public boolean isFreeCallContact(String lookupKey) {
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
        if (c == null) {
            return false;
        }
        try {
            while (c.moveToNext()) {
                if (readInt("SELECT COUNT(*) FROM contacts WHERE number = ?", normalizeNumber(c.getString(0))) > 0) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
        }
    }

    /** The number with everything but its digits removed ("+1 (555) 010-0000" gives "15550100000"); null stays null. */
    public String normalizeNumber(String number) {
        return number == null ? null : number.replaceAll("[^0-9]", "");
    }
}
