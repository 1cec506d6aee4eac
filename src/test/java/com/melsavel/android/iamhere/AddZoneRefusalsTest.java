/*
 * Robolectric tests that open the add-zone dialog on a freshly drawn zone, try to save it in one
 * invalid state each, and check the toast it shows. The @Before step adds two contacts to the
 * driver, stores a chosen Gmail account name and keeps the dialog that drawZone returns. The
 * @After step then checks, after every test, that this dialog is still showing and that no zone
 * was stored. assertRefusedWith presses Save through the driver and compares the latest toast, so
 * each test only prepares the fields before calling it.
 */
package com.melsavel.android.iamhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melsavel.android.iamhere.helpers.PrefManager;
import com.melsavel.android.iamhere.stubs.GmailServer;
import com.melsavel.android.iamhere.stubs.StandInAccountCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The add-zone dialog's refusals: each leaves the dialog open, stores no zone and says why.
 */
@RunWith(RobolectricTestRunner.class)
public class AddZoneRefusalsTest {

    /**
     * Opened in the setup, acted on by each test and checked again in the after step.
     */
    private AlertDialog dialog;

    @Before
    public void openDialog() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        // The prefixes "An" and "Bo" used below each match only one of these two names.
        driver.contacts.add("1", "Ana", "0641111111");
        driver.contacts.add("2", "Bora", "0642222222");
        // A Gmail account of the phone is already chosen, so the email type asks for none.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
        // The name stored here is the same account added to the shadow AccountManager just above,
        // so the two agree.
        new PrefManager(RuntimeEnvironment.getApplication()).setAccountName("me@example.com");
        dialog = driver.open().drawZone();
    }

    @After
    public void nothingStored() {
        // Runs after every test, including the two that never press Save; the dialog must stay
        // open and nothing may reach the zone store.
        assertTrue(dialog.isShowing());
        assertTrue(ZoneDialogDriver.storedZones().isEmpty());
    }

    private void assertRefusedWith(String message) {
        // Only the latest toast is compared, so the message must be the last one this Save press
        // produced.
        ZoneDialogDriver.save(dialog);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noContact() {
        // No contact was picked, and every other field keeps what drawZone left.
        assertRefusedWith("Please add at least one contact.");
    }

    @Test
    public void neitherEnterNorExit() throws Exception {
        // A contact is picked first so the missing-contact refusal cannot come first; only the
        // arrival box is then unchecked.
        ZoneDialogDriver.pickSuggestion(dialog, "An");
        ((CheckBox) dialog.findViewById(R.id.checkbox_enter)).setChecked(false);
        assertRefusedWith("Choose whether the message is sent on arrival or on leaving.");
    }

    @Test
    public void whatsAppWithTwoNumbers() throws Exception {
        // The type is chosen before the contacts, so the second pick is made with WhatsApp already
        // in force.
        ZoneDialogDriver.chooseType(dialog, ComplexGeofence.Chats.whatsapp);
        ZoneDialogDriver.pickSuggestion(dialog, "An");
        ZoneDialogDriver.pickSuggestion(dialog, "Bo");
        assertRefusedWith("Only one contact allowed");
    }

    @Test
    public void emailTypeWithoutAddress() throws Exception {
        // Save first makes an authorised request of the account's mail.
        StandInAccountCredential.install(RuntimeEnvironment.getApplication());
        GmailServer gmail = new GmailServer();
        gmail.start(0);
        System.setProperty("iamhere.gmail.url", gmail.rootUrl());
        try {
            ZoneDialogDriver.pickSuggestion(dialog, "An");
            ZoneDialogDriver.chooseType(dialog, ComplexGeofence.Chats.email);
            assertRefusedWith("Please add at least one email address.");
        } finally {
            // The server is stopped and the property cleared in finally, so a failed assertion
            // leaves neither behind for later tests.
            gmail.stop();
            System.clearProperty("iamhere.gmail.url");
        }
    }

    @Test
    public void sameContactTwice() throws Exception {
        // The second pick of the same prefix is refused at once, before any Save, and the contact
        // list keeps a single row.
        ZoneDialogDriver.pickSuggestion(dialog, "An");
        ZoneDialogDriver.pickSuggestion(dialog, "An");
        assertEquals("This contact is already added.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.dialog_contacts_list)).getChildCount());
    }

    @Test
    public void smsZoneWithoutTheSmsPermissionAsksForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // SEND_SMS is denied so Save has to ask for it; with the contacts rationale flag also set,
        // the request must still name only SEND_SMS.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        // The user once turned the contacts permission down.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        ZoneDialogDriver.pickSuggestion(dialog, "An");
        ZoneDialogDriver.save(dialog);

        // The request is read from the activity that MapsActivity.getInstance returns, which hosts
        // the dialog.
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS},
                shadowOf(MapsActivity.getInstance()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void typedNumberWithOtherThanDigits() {
        ((EditText) dialog.findViewById(R.id.contacts_autocomplete)).setText("+381 64");
        // "+381 64" holds a plus and a space, so tapping the contact icon refuses it and adds no
        // row.
        ZoneDialogDriver.tapContactIcon(dialog);
        assertEquals("Please enter digits only.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.dialog_contacts_list)).getChildCount());
    }
}
