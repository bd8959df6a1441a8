/*
 * Makes the select-all box match the list by rebuilding the selection from the adapter's current
 * cursor. The selection is always cleared first. It is then filled with every row only when the
 * box is now checked. The adapter is redrawn afterwards so the row boxes show the new state.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;

/**
 * The select-all box checks every listed chat, or clears the selection.
 */
final class SelectAllClickListener implements View.OnClickListener {
    /**
     * Only one of these is set, depending on the constructor used.
     */
    final ImsHistoryFragment messagesFragment;
    final GroupMessagesFragment groupsFragment;

    SelectAllClickListener(ImsHistoryFragment fragment) {
        messagesFragment = fragment;
        groupsFragment = null;
    }

    SelectAllClickListener(GroupMessagesFragment fragment) {
        messagesFragment = null;
        groupsFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // By the time onClick runs, isChecked() already holds the new state.
        boolean all = ((CheckBox) view).isChecked();
        if (messagesFragment != null) {
            // Clearing both sets first means unchecking empties the selection, and checking does
            // not leave duplicates behind.
            messagesFragment.selectedNumbers.clear();
            messagesFragment.selectedIds.clear();
            Cursor cursor = messagesFragment.historyAdapter.getCursor();
            if (all && cursor != null) {
                // The cursor is shared with the adapter, so it is rewound to before the first row.
                // Group rows go into selectedIds and one-to-one rows into selectedNumbers.
                for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                    String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                    if (groupId != null) {
                        messagesFragment.selectedIds.add(groupId);
                    } else {
                        messagesFragment.selectedNumbers.add(cursor.getString(cursor.getColumnIndex("number")));
                    }
                }
            }
            messagesFragment.historyAdapter.notifyDataSetChanged();
        } else {
            groupsFragment.selectedNumbers.clear();
            Cursor cursor = groupsFragment.adapter.getCursor();
            if (all && cursor != null) {
                for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                    // On the groups page the group ids are stored in selectedNumbers.
                    groupsFragment.selectedNumbers.add(cursor.getString(cursor.getColumnIndex("groupid")));
                }
            }
            groupsFragment.adapter.notifyDataSetChanged();
        }
    }
}
