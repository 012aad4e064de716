/*
 * Answers the tests' queries to the contacts authority from the static people map, which maps a
 * data row id to a name and a number. query chooses its answer from the URI path. A phone_lookup
 * path returns the display name of each person whose number equals the second segment. A path
 * whose second segment is "phones" returns the number for the id in args[0]. Any other path
 * returns the id taken from the second segment and whether that person has a number. insert,
 * update and delete change nothing.
 */
package com.selsafen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's contacts: phone lookups by number, and the picked phone data row with its number.
 */
public class Contacts extends ContentProvider {
    /** Data row id -> name and number. */
    static final Map<String, String[]> people = new TreeMap<String, String[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor;
        // For phone_lookup/5551234 with Ann stored, this gives one row holding "Ann". The caller's
        // projection is used, so any other column it asks for stays null, and two people with the
        // same number give two rows. The map is a TreeMap, so the rows come in id order.
        if (path.get(0).equals("phone_lookup")) {
            cursor = new MatrixCursor(projection);
            for (String[] person : people.values())
                if (person[1] != null && person[1].equals(path.get(1)))
                    cursor.newRow().add(ContactsContract.PhoneLookup.DISPLAY_NAME, person[0]);
        } else if (path.size() > 1 && path.get(1).equals("phones")) {
            cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The selection argument, not the path, carries the data row id here.
            String[] person = people.get(args[0]);
            if (person != null && person[1] != null)
                cursor.addRow(new Object[]{person[1]});
        } else {
            cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            String[] person = people.get(path.get(1));
            // HAS_PHONE_NUMBER is "0" when the stored number is null and "1" otherwise.
            cursor.addRow(new Object[]{path.get(1), person[1] == null ? "0" : "1"});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
