/*
 * A singleton that reads phone contacts from the Contacts provider into a shared list and picks
 * out those whose numbers are known push numbers. readContacts walks contacts by display name,
 * queries each one's phone numbers, drops duplicates and stores one Contact per distinct number.
 * The list object itself is kept, so holders of getContacts see the refill. Push contacts are
 * derived from that list by comparing digit-only numbers with PushHelper's numbers, and are cached
 * until setPushContacts runs again.
 */
package com.melsavel.android.iamhere.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.melsavel.android.iamhere.api.PushHelper;

import java.util.ArrayList;

public class ContactsHelper {

    //region Singleton
    private static ContactsHelper Instance ;

    /**
     * Builds the instance on first use, or on the first call after clear.
     */
    public static ContactsHelper getInstance() {
        if (Instance == null)
            Instance = new ContactsHelper();
        return Instance;
    }
    //endregion

    private ArrayList<Contact> contacts;
    private final String TAG ="ContactsHelper";
    private boolean readingInProgress=false;
    public boolean reReadContacts = true;

    private ContactsHelper(){

        this.pContacts=new ArrayList<>();
        contacts = new ArrayList<>();
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }
    /**
     * The next getInstance builds an empty helper; lists handed out earlier keep their old
     * contents.
     */
    public void clear() {Instance=null;}

    ArrayList<Contact> pContacts;

    /**
     * Runs every query on the calling thread; context only supplies the ContentResolver.
     */
    public void readContacts(Context context) {

    //region PHONE CONTACTS

        readingInProgress=true;
        Log.i(TAG,"Started reading contacts");
        // Cleared in place rather than replaced, so adapters holding this list see the new
        // contents.
        contacts.clear();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // Contacts without any phone number are skipped entirely.
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    ArrayList<String> numbers = new ArrayList<String>();
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    if (pCur != null) {
                        while (pCur.moveToNext()) {
                            numbers.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        }
                    }

                    Contact contact = new Contact();
                    contact.setName(name);
                    contact.setId(id);
                    String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    contact.setImageUri(imageUri);
                    if (pCur != null) {
                        pCur.close();
                    }

                    // Exact string match only, so "555 1234" and "5551234" both remain.
                    numbers = removeDuplicates(numbers);

                    // The first number goes to the contact itself,
                    // each further number gets its own copy of the contact
                    if(numbers.size()>0)
                    {
                        contact.setNumber(numbers.get(0));
                        contacts.add(contact);
                    }

                    // A contact with numbers A, B and C yields three entries: the original holding
                    // A, then copies built with index 1 and B, and index 2 and C.
                    for (int i = 1; i < numbers.size(); i++)
                    {
                        Contact numberContact = new Contact(contact,i,numbers.get(i));
                        contacts.add(numberContact);
                    }

                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        Log.i(TAG,"Finished reading contacts");
        readingInProgress=false;
    //endregion
    }

    private ArrayList<String> removeDuplicates(ArrayList<String> numbers)
    {
        ArrayList<String> uniqueNumbers = new ArrayList<>();
        for(String num:numbers)
        {
            if(!uniqueNumbers.contains(num))
                uniqueNumbers.add(num);
        }
        return uniqueNumbers;
    }

    public ArrayList<Contact> getPushContacts()
    {
        // Computed on first use; an empty result is recomputed on every call.
        if(pContacts.size()==0)
            setPushContacts();
        return pContacts;
    }
    public void setPushContacts()
    {
        pContacts=new ArrayList<>();

        for (Contact ca:contacts)
        {
            String number = ca.getNumber();
            // Keeps digits only, so "+1 (555) 010-2" becomes "15550102".
            number = number.replaceAll("[^\\d]", "");

            // Matches only when PushHelper holds the number in the same digit-only form.
            if(PushHelper.getInstance().getPushNumbers().contains(number))
            {
                pContacts.add(ca);
            }
        }
    }
    /**
     * Same normalization and lookup as setPushContacts, for a single contact.
     */
    public boolean isPushContact(Contact c)
    {
        String num = c.getNumber();
        num = num.replaceAll("[^\\d]", "");
        if(PushHelper.getInstance().getPushNumbers().contains(num))
            return true;
        return false;
    }

    public void addToPushCOntacts() {


    }
}
