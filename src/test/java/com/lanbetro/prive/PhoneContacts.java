package com.lanbetro.prive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part: the phone's address book, served under ContactsContract's authority as a
 * phone's contacts provider serves it (the contacts; each one's name and mobile rows in data).
 */
public class PhoneContacts extends ContentProvider {
    private final List<String[]> people = new ArrayList<>();

    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    public PhoneContacts add(String givenName, String familyName, String number) {
        people.add(new String[] {givenName, familyName, number});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath().startsWith("/contacts")) {
            MatrixCursor contacts = new MatrixCursor(new String[] {Data._ID, Data.HAS_PHONE_NUMBER});
            for (int i = 0; i < people.size(); i++) {
                contacts.addRow(new Object[] {i + 1, 1});
            }
            return contacts;
        }
        // data rows of one contact: "contact_id=?"
        String[] person = people.get(Integer.parseInt(args[0]) - 1);
        MatrixCursor data = new MatrixCursor(new String[] {Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3});
        data.addRow(new Object[] {args[0], StructuredName.CONTENT_ITEM_TYPE, person[0] + " " + person[1], person[0], person[1]});
        data.addRow(new Object[] {args[0], Phone.CONTENT_ITEM_TYPE, person[2], Phone.TYPE_MOBILE, null});
        return data;
    }

    @Override
    public boolean onCreate() {
        return true;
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
