package com.lanbetro.prive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part: the phone's address book, served under ContactsContract's authority as a phone's
 * contacts provider serves it (contacts, and each contact's name and phone rows in data).
 */
public class PhoneContacts extends ContentProvider {
    private final List<String[]> people = new ArrayList<>();

    /** Installs the provider on this phone, with no contacts yet. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with one mobile number, as typed into the address book. */
    public PhoneContacts add(String givenName, String familyName, String number) {
        people.add(new String[] {givenName, familyName, number});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().startsWith("/contacts")) {
            MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < people.size(); i++) {
                contacts.addRow(new Object[] {i + 1, 1});
            }
            return contacts;
        }
        // data, for one contact: "contact_id=?"
        String[] person = people.get(Integer.parseInt(selectionArgs[0]) - 1);
        MatrixCursor data = new MatrixCursor(new String[] {ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3});
        data.addRow(new Object[] {1, selectionArgs[0], StructuredName.CONTENT_ITEM_TYPE,
                (person[0] + " " + person[1]).trim(), person[0], person[1]});
        data.addRow(new Object[] {2, selectionArgs[0], Phone.CONTENT_ITEM_TYPE, person[2], Phone.TYPE_MOBILE, null});
        return data;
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
