package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Finds the phone number behind a contact picked from the contacts app.
 */
public final class ContactUriResolver {
    private static final ContactUriResolver instance = new ContactUriResolver();

    private ContactUriResolver() {
    }

    public static ContactUriResolver getInstance() {
        return instance;
    }

    /**
     * A phone-item URI gives its own number; a contact URI gives the contact's first number. Null
     * when there is none.
     */
    public String resolveNumber(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String type = context.getContentResolver().getType(uri);
        Cursor cursor;
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        } else {
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{uri.getLastPathSegment()}, null);
        }
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
