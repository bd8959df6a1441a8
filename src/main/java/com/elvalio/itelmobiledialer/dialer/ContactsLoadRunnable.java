/*
 * Calls initLoader with id 0 and no arguments. The fragment is passed as the loader callbacks, so
 * it creates the loader and receives its data.
 */
package com.elvalio.itelmobiledialer.dialer;

/**
 * Starts loading the invite list's contacts.
 */
final class ContactsLoadRunnable implements Runnable {

    final InviteFriendsFragment fragment;

    ContactsLoadRunnable(InviteFriendsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.getLoaderManager().initLoader(0, null, fragment);
    }
}
