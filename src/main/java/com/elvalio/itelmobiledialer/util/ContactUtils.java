package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Look-ups in the phone's contacts.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    /**
     * The display name of the contact holding this number, or null when no contact has it (or the
     * contacts cannot be read).
     */
    public static String getContactName(Context context, String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The photo of the contact holding this number, or null when there is none.
     */
    public static android.graphics.Bitmap getContactPhoto(Context context, String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return decodeContactPhoto(context, c.getLong(0), false);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The photo URI of the contact holding this number, or null when there is none.
     */
    public static Uri getContactPhotoUri(Context context, String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null)) {
            String photo = c != null && c.moveToFirst() ? c.getString(0) : null;
            return photo == null ? null : Uri.parse(photo);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The photo URI of the phone owner's own contact card ("Me"), or null when it has none.
     */
    public static Uri getOwnerPhotoUri(Context context) {
        try (Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.PHOTO_URI}, null, null, null)) {
            String photo = c != null && c.moveToFirst() ? c.getString(0) : null;
            return photo == null ? null : Uri.parse(photo);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The phone number of a picked phone data row (a contact picker's result), or null. */
    public static String getPhoneNumber(Context context, Uri phoneUri) {
        try (Cursor c = context.getContentResolver().query(phoneUri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The photo of the phone-book contact with this id (the large one where there is one), or null. */
    public static android.graphics.Bitmap getContactPhoto(Context context, Long contactId) {
        return decodeContactPhoto(context, contactId, true);
    }

    /** The thumbnail photo of the phone-book contact with this id, or null. */
    public static android.graphics.Bitmap getContactPhotoLegacy(Context context, Long contactId) {
        return decodeContactPhoto(context, contactId, false);
    }

    private static android.graphics.Bitmap decodeContactPhoto(Context context, Long contactId, boolean large) {
        try (java.io.InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), large)) {
            return in == null ? null : android.graphics.BitmapFactory.decodeStream(in);
        } catch (RuntimeException | java.io.IOException e) {
            return null;
        }
    }

    /** The thumbnail photo of the contact with this lookup key, or null. */
    public static android.graphics.Bitmap getPhotoByLookupKey(Context context, String lookupKey) {
        if (lookupKey == null) {
            return null;
        }
        try (java.io.InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey))) {
            return in == null ? null : android.graphics.BitmapFactory.decodeStream(in);
        } catch (RuntimeException | java.io.IOException e) {
            return null;
        }
    }

    /** The photo URI of the phone-book contact with this id, or null when it has none. */
    public static Uri getPhotoUri(Context context, Long contactId) {
        String photo = readContact(context, ContactsContract.Contacts.PHOTO_URI, String.valueOf(contactId));
        return photo == null ? null : Uri.parse(photo);
    }

    /** The phone numbers (as stored) of the phone-book contact with this id. */
    public static java.util.ArrayList<String> getPhoneNumbers(Context context, String contactId) {
        java.util.ArrayList<String> numbers = new java.util.ArrayList<String>();
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
            while (c != null && c.moveToNext()) {
                numbers.add(c.getString(0));
            }
        }
        return numbers;
    }

    /** True when the phone-book contact with this id is starred. */
    public static boolean isFavorite(Context context, String contactId) {
        return "1".equals(readContact(context, ContactsContract.Contacts.STARRED, contactId));
    }

    private static String readContact(Context context, String column, String contactId) {
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{column},
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
