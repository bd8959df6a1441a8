/*
 * Click handler for one member row: it sends the "startcall" command with the number fixed at
 * construction through GroupMembersFragment.sendDialerCommand on the adapter's fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Calls the member ("startcall" to the service).
 */
final class CallClickListener implements View.OnClickListener {
    final MembersAdapter adapter;
    final String number;

    CallClickListener(MembersAdapter adapter, String number) {
        this.adapter = adapter;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
        GroupMembersFragment.sendDialerCommand(adapter.fragment, "startcall", number);
    }
}
