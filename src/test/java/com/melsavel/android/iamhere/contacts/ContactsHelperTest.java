/*
 * Checks that ContactsHelper.readContacts turns provider rows into one Contact per distinct phone
 * number, in provider order, and skips contacts that have no number.
 */
package com.melsavel.android.iamhere.contacts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest {

    @Test
    public void readContactsGivesOneContactPerDistinctNumber() {
        TestContactsProvider provider = TestContactsProvider.register();
        // The repeated third number on the same contact must collapse, so this contact yields two
        // entries, not three.
        provider.add("7", "Ana", "0641111111", "0642222222", "0641111111");
        provider.add("8", "Bora");
        // Empties the singleton first, so only this test's rows are counted.
        ContactsHelper.getInstance().clear();

        ContactsHelper.getInstance().readContacts(RuntimeEnvironment.getApplication());

        // Bora has no number, so only Ana's two distinct numbers are listed.
        ArrayList<Contact> contacts = ContactsHelper.getInstance().getContacts();
        assertEquals(2, contacts.size());
        assertEquals("Ana", contacts.get(0).getName());
        assertEquals("0641111111", contacts.get(0).getNumber());
        assertEquals("Ana", contacts.get(1).getName());
        assertEquals("0642222222", contacts.get(1).getNumber());
    }
}
