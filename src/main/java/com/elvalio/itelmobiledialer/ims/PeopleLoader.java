/*
 * Builds the rows of the people picker in memory from the stored presence list. Each number is
 * kept when the picker has no member list, or when the number is in that list. The row takes its
 * display name from the phone contacts and keeps the presence state and note from the stored list.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The people of the picker (_id, number, name, presencestate, presencenote): the app users with
 * their presence, limited to the given members when there are any.
 */
final class PeopleLoader extends DatabaseCursorLoader {
    final IMSPeopleSelectionActivity activity;

    PeopleLoader(IMSPeopleSelectionActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    Cursor query(CallLogManager database) {
        // A null member list means no filter, so every user with presence is listed.
        List<String> members = activity.members == null ? null : Arrays.asList(activity.members);
        // The columns are fixed here, and any adapter reading this cursor depends on these names.
        MatrixCursor people = new MatrixCursor(new String[]{"_id", "number", "name", "presencestate", "presencenote"});
        Cursor known = database.getPresenceList();
        try {
            while (known.moveToNext()) {
                String number = known.getString(known.getColumnIndex("number"));
                if (members == null || members.contains(number)) {
                    // Column 0 of the presence list supplies the _id, and the name comes from one
                    // contact lookup per kept row.
                    people.addRow(new Object[]{known.getLong(0), number,
                            ContactUtils.getContactName(getContext(), number),
                            known.getInt(known.getColumnIndex("presencestate")),
                            known.getString(known.getColumnIndex("presencenote"))});
                }
            }
        } finally {
            // Closed in finally, so the source cursor is released even when a row fails.
            known.close();
        }
        return people;
    }
}
