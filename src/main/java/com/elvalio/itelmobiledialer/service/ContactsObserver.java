package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

/**
 * Watches the phone's contacts; a change asks the service to refresh what shows contact names.
 */
final class ContactsObserver extends ContentObserver {

    final DialerService service;

    ContactsObserver(DialerService service) {
        super(null);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        service.requestUpdate();
    }
}
