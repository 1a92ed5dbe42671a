package com.lanbetro.prive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part: the phone's address book, served under ContactsContract's authority as the
 * contacts app serves it (contacts with HAS_PHONE_NUMBER, and their name and phone data rows).
 */
public class PhoneContacts extends ContentProvider {
    private final List<String[]> people = new ArrayList<>();

    /** Puts an address book of {given name, family name, number} entries on the phone. */
    public static PhoneContacts install(String[]... people) {
        PhoneContacts book = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        for (String[] person : people) {
            book.people.add(person);
        }
        return book;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < people.size(); i++) {
                cursor.addRow(new Object[]{i + 1, 1});
            }
            return cursor;
        }
        // Data rows of one contact (selection "contact_id=?"): data1..data3 mean what the row's
        // mimetype says (name: display, given, family; phone: number, type, label).
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, "data1", "data2", "data3"});
        int id = Integer.parseInt(selectionArgs[0]);
        String[] person = people.get(id - 1);
        cursor.addRow(new Object[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, person[0] + " " + person[1], person[0], person[1]});
        cursor.addRow(new Object[]{id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, person[2], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
