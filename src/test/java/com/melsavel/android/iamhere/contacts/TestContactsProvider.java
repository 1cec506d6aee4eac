package com.melsavel.android.iamhere.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts in a test: answers the ContactsContract queries of ContactsHelper.readContacts
 * (contacts, then each one's phones), of EmailHelper's reading (each one's addresses) and of the
 * add-zone dialog's phone picker (one phone row).
 */
public class TestContactsProvider extends ContentProvider {

    /**
     * One row per number: contact id, name, number. A contact without numbers has a null number.
     */
    private final List<String[]> rows = new ArrayList<>();
    /**
     * One row per address: contact id, address.
     */
    private final List<String[]> emails = new ArrayList<>();

    public static TestContactsProvider register() {
        return Robolectric.buildContentProvider(TestContactsProvider.class).create(ContactsContract.AUTHORITY).get();
    }

    /**
     * Adds a contact, in display-name order; returns the data uri of its first number, as the
     * phone picker hands it back.
     */
    public Uri add(String id, String name, String... numbers) {
        if (numbers.length == 0) {
            rows.add(new String[]{id, name, null});
        }
        for (String number : numbers) {
            rows.add(new String[]{id, name, number});
        }
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, id + "0");
    }

    public void addEmail(String id, String address) {
        emails.add(new String[]{id, address});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.PHOTO_URI});
            String last = null;
            for (String[] row : rows) {
                if (!row[0].equals(last)) {
                    contacts.addRow(new Object[]{row[0], row[1], row[2] == null ? "0" : "1", null});
                }
                last = row[0];
            }
            return contacts;
        }
        if (uri.equals(Email.CONTENT_URI)) {
            MatrixCursor addresses = new MatrixCursor(new String[]{Email.CONTACT_ID, Email.ADDRESS});
            for (String[] row : emails) {
                if (row[0].equals(selectionArgs[0])) {
                    addresses.addRow(row);
                }
            }
            return addresses;
        }
        MatrixCursor phones = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_URI});
        int index = 0;
        String last = null;
        for (String[] row : rows) {
            index = row[0].equals(last) ? index + 1 : 0;
            last = row[0];
            boolean wanted = uri.equals(Phone.CONTENT_URI) ? row[0].equals(selectionArgs[0])
                    : uri.getLastPathSegment().equals(row[0] + index);
            if (wanted && row[2] != null) {
                phones.addRow(new Object[]{row[0], row[2], row[1], null});
            }
        }
        return phones;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
