/*
 * Builds an in-memory cursor of the fragment's member numbers. It first reads every stored
 * presence row into a map keyed by number, then adds one row per entry of fragment.numbers, in
 * list order, with the contact name and presence.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One row per member of the dialog (_id, number, name, presencestate, presencenote), with the
 * contact name and the stored presence of each number.
 */
final class MembersLoader extends DatabaseCursorLoader {
    final GroupMembersFragment fragment;

    MembersLoader(GroupMembersFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    Cursor query(CallLogManager database) {
        // Maps a number to its presence state and note.
        Map<String, Object[]> presence = new HashMap<String, Object[]>();
        Cursor known = database.getPresenceList();
        // The presence cursor is closed even if reading it throws.
        try {
            while (known.moveToNext()) {
                // If a number repeats in the presence list, its last row wins.
                presence.put(known.getString(known.getColumnIndex("number")), new Object[]{
                        known.getInt(known.getColumnIndex("presencestate")),
                        known.getString(known.getColumnIndex("presencenote"))});
            }
        } finally {
            known.close();
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "number", "name", "presencestate", "presencenote"});
        for (int i = 0; i < fragment.numbers.size(); i++) {
            String number = (String) fragment.numbers.get(i);
            // A number with no stored presence gets state 4 and an empty note.
            Object[] state = presence.containsKey(number) ? presence.get(number) : new Object[]{4, ""};
            // _id is the list index, so ids stay unique even when a number repeats; contact names
            // are looked up here, on the loader thread.
            cursor.addRow(new Object[]{i, number, ContactUtils.getContactName(getContext(), number), state[0], state[1]});
        }
        return cursor;
    }
}
