package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * The newest currentVersion pages of the open chat (the group's, else the one with phoneNumber),
 * oldest first. They are marked read, and their count goes to the activity's loadedPosition.
 */
final class MessageLoader extends DatabaseCursorLoader {
    final SendMessageActivity activity;

    MessageLoader(SendMessageActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    Cursor query(CallLogManager database) {
        String groupId = SendMessageActivity.groupId;
        String number = SendMessageActivity.phoneNumber;
        Cursor cursor = database.getMessages(number, groupId, activity.currentVersion * activity.pageSize);
        database.markMessagesRead(number, groupId);
        activity.loadedPosition = cursor.getCount();
        return cursor;
    }
}
