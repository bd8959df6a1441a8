/*
 * One listener serves both history fragments, and each constructor sets exactly one of its two
 * fields. From the messages page it defers to that fragment's own people-selection call. From the
 * group page it starts the picker itself, so the result comes back to that fragment's
 * onActivityResult.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Opens the people picker, with a group name field, to start a new group chat (request 1001).
 */
final class CreateGroupClickListener implements View.OnClickListener {
    final ImsHistoryFragment messagesFragment;
    final GroupMessagesFragment groupsFragment;

    CreateGroupClickListener(ImsHistoryFragment fragment) {
        messagesFragment = fragment;
        groupsFragment = null;
    }

    CreateGroupClickListener(GroupMessagesFragment fragment) {
        messagesFragment = null;
        groupsFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (messagesFragment != null) {
            ImsHistoryFragment.openPeopleSelection(messagesFragment);
        } else {
            // groupsFragment cannot be null here, because the constructor that leaves
            // messagesFragment null always sets it.
            Intent intent = new Intent(groupsFragment.getActivity(), IMSPeopleSelectionActivity.class);
            intent.putExtra("showgroupname", true);
            // GroupMessagesFragment.onActivityResult only acts on request code 1001.
            groupsFragment.startActivityForResult(intent, 1001);
        }
    }
}
