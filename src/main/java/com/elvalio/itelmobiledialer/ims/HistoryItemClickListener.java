/*
 * Each history row gets one of these listeners from either adapter, holding the owner's activity
 * as context and the row's data. A tap starts SendMessageActivity. A group row looks up the
 * group's name and members in CallLogManager at tap time; any other row passes its number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * Opens the chat of a history row: the one with the number, or the group with its name and
 * members.
 */
final class HistoryItemClickListener implements View.OnClickListener {
    final Context context;
    final long id;
    final String groupId;
    final String number;

    HistoryItemClickListener(MessageHistoryAdapter adapter, long id, String groupId, String number) {
        // Both adapter constructors reduce to the owner fragment's activity, taken when the row is
        // bound.
        this(adapter.owner.getActivity(), id, groupId, number);
    }

    HistoryItemClickListener(ImsHistoryAdapter adapter, long id, String groupId, String number) {
        this(adapter.owner.getActivity(), id, groupId, number);
    }

    private HistoryItemClickListener(Context context, long id, String groupId, String number) {
        this.context = context;
        this.id = id;
        this.groupId = groupId;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, SendMessageActivity.class);
        // A non-null group id decides the case; the row's number is then not sent.
        if (groupId != null) {
            CallLogManager database = CallLogManager.getInstance(context);
            intent.putExtra("groupid", groupId);
            // Name and members are read at tap time, so the chat opens with the group's current
            // data.
            intent.putExtra("groupname", database.getGroupName(groupId));
            intent.putExtra("selectednumbers", database.getGroupMembers(groupId));
        } else {
            intent.putExtra("number", number);
        }
        context.startActivity(intent);
    }
}
