/*
 * Click handler for one member row: it hands the fragment of its adapter and the row's number,
 * fixed at construction, to GroupMembersFragment.openAddToContacts.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Offers to save the member's number as a contact.
 */
final class AddContactClickListener implements View.OnClickListener {
    final MembersAdapter adapter;
    final String number;

    AddContactClickListener(MembersAdapter adapter, String number) {
        this.adapter = adapter;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
        GroupMembersFragment.openAddToContacts(adapter.fragment, number);
    }
}
