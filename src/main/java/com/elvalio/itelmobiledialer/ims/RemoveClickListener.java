package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Removes the member from the group ("removegroupmember" with the group id and number).
 */
final class RemoveClickListener implements View.OnClickListener {
    final MembersAdapter adapter;
    final String number;

    RemoveClickListener(MembersAdapter adapter, String number) {
        this.adapter = adapter;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
        GroupMembersFragment.sendDialerCommandPair(adapter.fragment, "removegroupmember",
                adapter.fragment.groupId, number);
        adapter.fragment.dismiss();
    }
}
