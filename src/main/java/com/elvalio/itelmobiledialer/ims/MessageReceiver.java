/*
 * Keeps an open chat screen in step with the messaging service by reading and writing
 * SendMessageActivity's static chat state (groupId, isGroup, phoneNumber). An "exit" extra closes
 * the screen and nothing else runs. Otherwise every extra in the intent is handled in turn:
 * presence, group creation, group detail changes, leaving and joining. The message loader restarts
 * at the end. One intent can carry several of these extras, and each one present is applied.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Chat screen receiver for the service's "messageintent" notices: exit, presence changes and
 * group events. Every notice reloads the messages.
 */
final class MessageReceiver extends BroadcastReceiver {
    final SendMessageActivity activity;

    MessageReceiver(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Finishing here skips the loader restart, which would be wasted on a closing screen.
        if (intent.hasExtra("exit")) {
            activity.finish();
            return;
        }
        CallLogManager database = CallLogManager.getInstance(activity);
        // A missing value falls back to 4, which showPresence() draws as offline. The else-if
        // means a "status_changed" value wins over a "changestatus" lookup in the same intent.
        if (intent.hasExtra("status_changed")) {
            showPresence(intent.getIntExtra("status_changed", 4));
        } else if (intent.hasExtra("changestatus") && !SendMessageActivity.isGroup) {
            showPresence(database.getPresenceStatus(SendMessageActivity.phoneNumber));
        }
        String createdId = intent.getStringExtra("com.elvalio.itelmobiledialer.message.group_created");
        // A group this screen asked for has no id yet; the created notice brings it.
        if (createdId != null && SendMessageActivity.isGroup && SendMessageActivity.groupId == null) {
            SendMessageActivity.groupId = createdId;
            // The new id is written into the launch intent as well, so later reads of getIntent()
            // see the group.
            activity.getIntent().putExtra("groupid", createdId);
            // The input is enabled and its hint cleared only now, once the group exists and
            // messages can go to it.
            activity.messageInput.setEnabled(true);
            activity.messageInput.setHint(null);
        }
        // The three keys are checked in this order. Only the first one present is used, and only
        // when it names the group shown here.
        String changedId = firstExtra(intent, "update_group_info", "update_group_members", "update_group_name");
        if (changedId != null && changedId.equals(SendMessageActivity.groupId)) {
            // Members are reloaded before the names are rebuilt, because updateParticipantNames()
            // works from selectedNumbers.
            activity.selectedNumbers = database.getGroupMembers(changedId);
            activity.updateParticipantNames();
            activity.groupName = database.getGroupName(changedId);
            activity.nameView.setText(activity.groupName);
        }
        String leftId = intent.getStringExtra("group_left");
        // After this user leaves, the menu and the sending row are hidden so nothing more can be
        // sent. A matching "group_joined" shows them again.
        if (leftId != null && leftId.equals(SendMessageActivity.groupId)) {
            activity.menuButton.setVisibility(View.GONE);
            activity.findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
        }
        String joinedId = intent.getStringExtra("group_joined");
        if (joinedId != null && joinedId.equals(SendMessageActivity.groupId)) {
            SendMessageActivity.showMenuAndSendingLayout(activity);
        }
        // Loader id 0 is reloaded after every notice, whatever it carried.
        activity.getSupportLoaderManager().restartLoader(0, null, activity);
    }

    /**
     * Returns the value of the first key that has a string extra, or null when none has one.
     */
    private static String firstExtra(Intent intent, String... keys) {
        for (String key : keys) {
            if (intent.getStringExtra(key) != null) {
                return intent.getStringExtra(key);
            }
        }
        return null;
    }

    /**
     * 1 online, 2 busy, 3 away, anything else offline.
     */
    private void showPresence(int state) {
        int icon = state == 1 ? android.R.drawable.presence_online
                : state == 2 ? android.R.drawable.presence_busy
                : state == 3 ? android.R.drawable.presence_away
                : android.R.drawable.presence_offline;
        activity.presenceIcon.setImageResource(icon);
    }
}
