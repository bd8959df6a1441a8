package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * The conversation history: the newest message of each chat, newest first, pages of 50 up to
 * the page reached. The messages page lists every chat filtered by the search text; the group
 * page lists group chats only. The row count (and cursor) go back to the fragment.
 */
final class ImsHistoryLoader extends DatabaseCursorLoader {
    final ImsHistoryFragment messagesFragment;
    final GroupMessagesFragment groupsFragment;

    ImsHistoryLoader(ImsHistoryFragment fragment, Context context) {
        super(context);
        messagesFragment = fragment;
        groupsFragment = null;
    }

    ImsHistoryLoader(GroupMessagesFragment fragment, Context context) {
        super(context);
        messagesFragment = null;
        groupsFragment = fragment;
    }

    @Override
    Cursor query(CallLogManager database) {
        if (messagesFragment != null) {
            Cursor cursor = database.getMessageHistory(messagesFragment.filterText,
                    messagesFragment.pageNumber * messagesFragment.pageSize);
            messagesFragment.rowCount = cursor.getCount();
            messagesFragment.cursor = cursor;
            return cursor;
        }
        Cursor cursor = database.getGroupHistory(groupsFragment.searchQuery,
                groupsFragment.loaderGeneration * groupsFragment.pageSize);
        groupsFragment.totalCount = cursor.getCount();
        groupsFragment.historyCursor = cursor;
        return cursor;
    }
}
