/*
 * Answers phone-book questions for a phone number through the contacts provider. Name, lookup key,
 * id and photo URI all go through lookup, which reads one column of the first PhoneLookup match;
 * the id is then parsed from that text. The photo methods resolve a contact id or lookup key to a
 * contact URI and pass it to decodePhoto, which reads the photo stream into a bitmap. Failures are
 * logged and turned into null, or -1 for ids, so callers only need to test the result.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * Phone book look-ups by number, contact id or lookup key. Each returns null (or -1 for an id)
 * when nothing matches or the contacts can't be read.
 */
public final class ContactImageLoader {

    private ContactImageLoader() {
    }

    public static String getContactName(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    public static String getLookupKey(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.LOOKUP_KEY);
    }

    public static long getContactId(Context context, String number) {
        // _ID comes back from lookup as a string and is parsed here; no match and a non-numeric
        // value both give -1.
        String id = lookup(context, number, ContactsContract.PhoneLookup._ID);
        if (id == null) {
            return -1;
        }
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static Uri getContactPhotoUri(Context context, String number) {
        String uri = lookup(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    /** The full-size photo, for the call screen. */
    public static Bitmap getContactPhoto(Context context, String number) {
        long id = getContactId(context, number);
        if (id < 0) {
            return null;
        }
        // Passing true prefers the full-size photo, while getPhotoById passes false for the
        // thumbnail.
        return decodePhoto(context, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), true);
    }

    /** The thumbnail, for list rows. */
    public static Bitmap getPhotoByNumber(Context context, String number) {
        long id = getContactId(context, number);
        if (id < 0) {
            return null;
        }
        return getPhotoById(context, id);
    }

    public static Bitmap getPhotoById(Context context, long contactId) {
        // Ids below zero, such as the -1 from getContactId, are rejected before any query.
        if (contactId < 0) {
            return null;
        }
        return decodePhoto(context, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), false);
    }

    public static Bitmap loadImage(Context context, String lookupKey) {
        if (lookupKey == null || lookupKey.length() == 0) {
            return null;
        }
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
            // lookupContact turns the key into a contact URI; a null result is treated as no
            // contact and gives no bitmap.
            Uri contactUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), lookupUri);
            return contactUri == null ? null : decodePhoto(context, contactUri, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decodePhoto(Context context, Uri contactUri, boolean highRes) {
        InputStream in = null;
        try {
            in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, highRes);
            // A contact without a photo gives a null stream, which is returned as a null bitmap.
            // The finally block closes any opened stream on every path.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The first matching contact's value of column for number. */
    private static String lookup(Context context, String number, String column) {
        if (context == null || number == null || number.length() == 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Uri.encode keeps characters such as '#', '+' or spaces inside the appended path
            // segment instead of letting them change the URI's structure.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = resolver.query(uri, new String[] {column}, null, null, null);
            // Only the first row is read, so a number shared by several contacts yields just one
            // of them. The finally block closes the cursor even after this early return.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // no permission or no contacts provider
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
