/*
 * Reads every phone contact, sorted by display name, and keeps one Contact per distinct email
 * address in one shared list for the email autocomplete. readContacts clears that list and refills
 * it in place, so a holder of the list from getContacts sees the new entries. Contacts with no
 * address are left out; a contact with several addresses appears once for each.
 */
package com.melsavel.android.iamhere.email;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.melsavel.android.iamhere.contacts.Contact;

import java.util.ArrayList;

/**
 * The phone's contacts that have an email address, one Contact per address, for the email
 * autocomplete.
 */
public class EmailHelper {

    //region Singleton
    private static EmailHelper Instance;

    /**
     * The instance is made on the first call and returned by every later call, so all callers
     * share one contacts list.
     */
    public static EmailHelper getInstance() {
        if (Instance == null)
            Instance = new EmailHelper();
        return Instance;
    }
    //endregion

    private ArrayList<Contact> contacts;
    private final String TAG = "EmailHelper";
    public boolean reReadContacts = true;

    private EmailHelper() {
        contacts = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy; a later readContacts changes its contents under the
     * caller.
     */
    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public void readContacts(Context context) {
        Log.i(TAG, "Started reading email contacts");
        // Clearing first makes a second read replace the old entries instead of adding them again.
        contacts.clear();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        // A null or empty cursor skips to the close below and leaves the list empty.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                ArrayList<String> emails = new ArrayList<>();
                Cursor eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

                if (eCur != null) {
                    while (eCur.moveToNext()) {
                        String email = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        // An address stored twice for one contact is kept once, so it yields one
                        // row.
                        if (!emails.contains(email))
                            emails.add(email);
                    }
                    eCur.close();
                }

                Contact contact = new Contact();
                contact.setName(name);
                contact.setId(id);
                contact.setImageUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));

                // The first address goes to the contact itself,
                // each further address gets its own copy of the contact
                if (emails.size() > 0) {
                    contact.setEmail(emails.get(0));
                    contacts.add(contact);
                }

                // Example: contact 7 with addresses a, b, a gives emails [a, b]; contact 7 keeps
                // a, and the loop adds a copy with id "7_1", address b and no number.
                for (int i = 1; i < emails.size(); i++) {
                    Contact emailContact = new Contact(contact, i, null);
                    emailContact.setEmail(emails.get(i));
                    contacts.add(emailContact);
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        Log.i(TAG, "Finished reading email contacts");
    }
}
