/*
 * Covers email zones in three places: GeofenceNotifications.sendMeesage posting mail to a
 * GmailServer, the add-zone dialog's address autocomplete fed by EmailHelper, and the dialog's
 * save path when no account name is stored. setUp clears the saved zones and starts the server on
 * a free port. It then publishes the server's root URL in the iamhere.gmail.url property, nulls
 * the GmailApi2 credential and calls StandInAccountCredential.install on the application. The
 * sending tests register a Google account with AccountManager and store its name through
 * PrefManager. openEmailZoneDialog builds the dialog from a zone of the email chat type and runs
 * the fragment transaction to completion.
 */
package com.melsavel.android.iamhere.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsavel.android.iamhere.ComplexGeofence;
import com.melsavel.android.iamhere.GeofenceController;
import com.melsavel.android.iamhere.GeofenceNotifications;
import com.melsavel.android.iamhere.MapAddGeofenceFragment;
import com.melsavel.android.iamhere.MapsActivity;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.contacts.TestContactsProvider;
import com.melsavel.android.iamhere.helpers.PrefManager;
import com.melsavel.android.iamhere.stubs.GmailServer;
import com.melsavel.android.iamhere.stubs.StandInAccountCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Email zones: the tracking code's send reaches the Gmail stand-in, and the add dialog offers
 * the phone's addresses and asks for an account before it saves.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailZoneTest {

    private static final String ACCOUNT = "me@example.com";

    private Application app;
    private GmailServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GeofenceController.getInstance(app).clear();
        server = new GmailServer();
        server.start(0);
        // Must come after start(0), because rootUrl carries the port the server picked.
        System.setProperty("iamhere.gmail.url", server.rootUrl());
        // GmailApi2 outlives a test: its credential is built again for this one's application.
        GmailApi2.getInstance().mCredential = null;
        StandInAccountCredential.install(app);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("iamhere.gmail.url");
    }

    @Test
    public void enteringAnEmailZoneMailsItsFirstContactWithAnAddress() throws Exception {
        // Both conditions are set up: the account exists in AccountManager and its name is stored
        // as the chosen account in PrefManager.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        new PrefManager(app).setAccountName(ACCOUNT);

        // A zone with no annotation is enough here; this test uses only its name, chat type, texts
        // and contacts.
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(null);
        zone.setName("Home");
        zone.setSendText(ComplexGeofence.Chats.email);
        zone.setEnteringSmsText("I am home");
        zone.setExitingSmsText("I left home");
        ArrayList<Contact> contacts = new ArrayList<>();
        // The first contact has only a phone number, so the first contact with an address is the
        // second one, and the third must get nothing.
        contacts.add(contact("Dan", "0640000001", null));
        contacts.add(contact("Ann", null, "ann@example.com"));
        contacts.add(contact("Bob", null, "bob@example.com"));
        zone.setContacts(contacts);

        // true selects the entering text, as the body assertion below shows.
        GeofenceNotifications.sendMeesage(zone, true, app);

        // Waits for a second message too, which must not come.
        List<GmailServer.SentMessage> sent = server.awaitMessages(2, 3000);
        // awaitMessages returns whatever arrived within 3000 ms, so getting exactly one after the
        // full wait shows that no second mail was sent.
        assertEquals(1, sent.size());
        // The sender is the stored account name, the subject is the zone's name and the body is
        // its entering text.
        assertEquals(ACCOUNT, sent.get(0).from);
        assertEquals("ann@example.com", sent.get(0).to);
        assertEquals("Home", sent.get(0).subject);
        assertEquals("I am home", sent.get(0).body);
    }

    @Test
    public void aWifiOnlyPhoneMailsToo() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no mobile network and a connected wifi network, the mail must go out without a
        // mobile connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        new PrefManager(app).setAccountName(ACCOUNT);
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(null);
        zone.setName("Home");
        zone.setSendText(ComplexGeofence.Chats.email);
        // On a fresh zone getContacts() returns a list that can be appended to directly.
        zone.getContacts().add(contact("Ann", null, "ann@example.com"));

        GeofenceNotifications.sendMeesage(zone, true, app);

        // One message must arrive within 3000 ms.
        assertEquals(1, server.awaitMessages(1, 3000).size());
    }

    @Test
    public void theEmailAutocompleteOffersAContactsAddress() throws Exception {
        TestContactsProvider contacts = TestContactsProvider.register();
        contacts.add("1", "Ann");
        contacts.add("2", "Dan");
        // Only the first contact gets an address, so the autocomplete must offer exactly one
        // entry.
        contacts.addEmail("1", "ann@example.com");
        // Granted before MapsActivity starts, so the screen is allowed to read contacts when it
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // The main screen reads the addresses on its own thread.
        for (int i = 0; i < 1000 && EmailHelper.getInstance().getContacts().isEmpty(); i++) {
            // Up to 1000 rounds of 10 ms, about ten seconds, until EmailHelper's list is filled.
            Thread.sleep(10);
        }

        AutoCompleteTextView emails = (AutoCompleteTextView) openEmailZoneDialog(activity).findViewById(R.id.emails_autocomplete);
        // The text occurs in the middle of the address rather than at its start, so the entry must
        // be offered on a match inside the address.
        emails.setText("example");
        ListAdapter offered = emails.getAdapter();
        // Filter results are posted back to the main looper, so it is idled until entries appear,
        // for up to about ten seconds.
        for (int i = 0; i < 1000 && offered.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(1, offered.getCount());
        // The adapter's items are Contact objects, not strings.
        Contact ann = (Contact) offered.getItem(0);
        assertEquals("ann@example.com", ann.getEmail());
        // Inflating the row with a real parent checks that the row layout shows the address in
        // contact_email_dialog.
        TextView shown = (TextView) offered.getView(0, null, emails.getRootView().findViewById(android.R.id.content))
                .findViewById(R.id.contact_email_dialog);
        assertEquals("ann@example.com", shown.getText().toString());
    }

    @Test
    public void savingAnEmailZoneWithoutAnAccountAsksForOneAndStoresNothing() {
        // An account exists on the device but no account name is stored in PrefManager, which is
        // the case under test.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AlertDialog dialog = openEmailZoneDialog(activity);
        AutoCompleteTextView emails = (AutoCompleteTextView) dialog.findViewById(R.id.emails_autocomplete);
        emails.setText("ann@example.com");
        // A tap on the box's right-hand icon adds the typed address.
        emails.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, emails.getWidth() - 1, 1, 0));
        ShadowActivity screen = shadowOf(activity);

        // The positive button is the save attempt.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The screen's own permission request may be among the started ones.
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        // Skips other started activities until the one with request code 1000, the request whose
        // result is delivered below.
        while (picker != null && picker.requestCode != 1000) {
            picker = screen.getNextStartedActivityForResult();
        }
        assertNotNull(picker);
        // While the account is missing, the dialog stays open and no zone is stored.
        assertTrue(dialog.isShowing());
        assertTrue(GeofenceController.getInstance(app).getComplexGeofences().isEmpty());

        // The account picked is remembered and used for the mail.
        screen.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Delivering the picker's result must store the account name in PrefManager and in the
        // GmailApi2 credential.
        assertEquals(ACCOUNT, new PrefManager(app).getAccountName());
        assertEquals(ACCOUNT, GmailApi2.getInstance().mCredential.getSelectedAccountName());
    }

    private AlertDialog openEmailZoneDialog(MapsActivity activity) {
        // A zone with no shape and the email chat type opens the dialog in the form that holds
        // emails_autocomplete.
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(null);
        zone.setSendText(ComplexGeofence.Chats.email);
        MapAddGeofenceFragment fragment = new MapAddGeofenceFragment();
        fragment.setObject(zone);
        // Empty callbacks, because the tests read the dialog's state directly.
        fragment.setAddListener(new MapAddGeofenceFragment.MapAddGeofenceFragmentListener() {
            @Override
            public void onGeofenceAdded(ComplexGeofence geofence) {
            }

            @Override
            public void onDialogCanceled() {
            }
        });
        fragment.show(activity.getSupportFragmentManager(), "MapAddGeofenceFragment");
        // DialogFragment.show commits its transaction asynchronously, so idling runs it and
        // getDialog then returns the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * A null number or email leaves that field null on the returned contact.
     */
    private static Contact contact(String name, String number, String email) {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setNumber(number);
        contact.setEmail(email);
        return contact;
    }
}
