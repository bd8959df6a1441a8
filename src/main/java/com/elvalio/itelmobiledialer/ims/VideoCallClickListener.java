/*
 * Starts a video call to the member of the row it is attached to, by sending a command through the
 * members dialog's fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Video-calls the member ("startvideocall" to the service).
 */
final class VideoCallClickListener implements View.OnClickListener {
    final MembersAdapter adapter;
    final String number;

    VideoCallClickListener(MembersAdapter adapter, String number) {
        this.adapter = adapter;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
        // Unlike removal, this leaves the dialog open.
        GroupMembersFragment.sendDialerCommand(adapter.fragment, "startvideocall", number);
    }
}
