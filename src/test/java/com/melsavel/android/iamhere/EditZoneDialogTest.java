/*
 * Robolectric tests that store zones through ZoneDialogDriver, open MapsActivity, and long-press
 * the first zone row to open the dialog on that zone. They then check what Save or Cancel leaves
 * in the row and in the store. One test reads the loaded fields, edits the name and the arrival
 * text, saves, and checks that id, contact, type and colour are kept. Another removes the second
 * row of both the numbers list and the emails list and checks which contacts remain. The last
 * removes a contact and then cancels, expecting the stored contacts unchanged.
 */
package com.melsavel.android.iamhere;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavel.android.iamhere.contacts.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * A long press on a zone's row opens the dialog on that zone; Save changes the stored zone.
 */
@RunWith(RobolectricTestRunner.class)
public class EditZoneDialogTest {

    @Test
    public void saveChangesTheStoredZoneAndItsRow() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        Contact ana = new Contact();
        ana.setName("Ana");
        ana.setNumber("0641111111");
        // Only the id is kept, to show after Save that the zone was changed in place rather than
        // stored as a new one.
        String id = ZoneDialogDriver.storeZone("Home", ana).getId();
        driver.open();
        ViewGroup rows = driver.activity.findViewById(R.id.zones_list);

        // The long press goes to the row's click layout; driver.dialog then returns the dialog
        // that press opened.
        rows.getChildAt(0).findViewById(R.id.list_item_click_layout).performLongClick();
        AlertDialog dialog = driver.dialog();
        EditText name = dialog.findViewById(R.id.fragment_add_geofence_name);
        // The fields must show the stored zone before anything is edited.
        assertEquals("Home", name.getText().toString());
        assertEquals("Hi", ((EditText) dialog.findViewById(R.id.fragment_add_geofence_enter_sms)).getText().toString());
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.dialog_contacts_list)).getChildCount());
        name.setText("Office");
        ((EditText) dialog.findViewById(R.id.fragment_add_geofence_enter_sms)).setText("At the office");
        ZoneDialogDriver.save(dialog);

        // The row is read again at index 0 after Save, so the list must update the same position.
        View row = rows.getChildAt(0);
        assertEquals("Office", ((TextView) row.findViewById(R.id.listitem_geofenceName)).getText().toString());
        assertEquals("At the office", ((TextView) row.findViewById(R.id.listitem_geofenceSms)).getText().toString());
        List<ComplexGeofence> zones = ZoneDialogDriver.storedZones();
        assertEquals(1, zones.size());
        ComplexGeofence zone = zones.get(0);
        // A single zone with the same id: Save replaced the zone rather than adding a second one.
        assertEquals(id, zone.getId());
        assertEquals("Office", zone.getName());
        assertEquals("At the office", zone.getEnteringSmsText());
        // The contact must compare equal to the one stored, so the edit kept it untouched.
        assertEquals(ana, zone.getContacts().get(0));
        // The duration type was left as it was.
        assertEquals(ComplexGeofence.GeofenceType.Recurring, zone.type);
        // The colour is also left as it was stored.
        assertEquals(0xFF0000FF, zone.getColor());
    }

    @Test
    public void eachRemoveButtonTakesOffItsOwnContact() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        // Addresses and numbers in turn: e0, n1, e2, n3.
        Contact[] contacts = new Contact[4];
        // Even indices get an email and odd ones a number. The emails list should therefore show
        // e0 and e2, and the contacts list n1 and n3. Removing the second row of each takes off n3
        // and e2, leaving e0 and n1.
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = new Contact();
            if (i % 2 == 0) {
                contacts[i].setEmail("e" + i + "@example.com");
            } else {
                contacts[i].setNumber("064000000" + i);
            }
        }
        ComplexGeofence zone = ZoneDialogDriver.storeZone("Home", contacts[0]);
        // subList(1, 4) appends contacts 1 to 3 after the first, in order.
        zone.getContacts().addAll(Arrays.asList(contacts).subList(1, 4));
        driver.open();
        ViewGroup rows = driver.activity.findViewById(R.id.zones_list);

        rows.getChildAt(0).findViewById(R.id.list_item_click_layout).performLongClick();
        AlertDialog dialog = driver.dialog();
        ((ViewGroup) dialog.findViewById(R.id.dialog_contacts_list)).getChildAt(1).findViewById(R.id.dialog_remove_contact).performClick();
        ((ViewGroup) dialog.findViewById(R.id.dialog_emails_list)).getChildAt(1).findViewById(R.id.dialog_remove_email).performClick();
        ZoneDialogDriver.save(dialog);

        // Order matters: e0 then n1, the two left after removing n3 and e2.
        assertEquals(Arrays.asList(contacts[0], contacts[1]), ZoneDialogDriver.storedZones().get(0).getContacts());
    }

    @Test
    public void cancelLeavesTheZoneItsContacts() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        Contact ana = new Contact();
        ana.setNumber("0641111111");
        Contact bora = new Contact();
        bora.setNumber("0642222222");
        ComplexGeofence zone = ZoneDialogDriver.storeZone("Home", ana);
        zone.getContacts().add(bora);
        driver.open();
        ViewGroup rows = driver.activity.findViewById(R.id.zones_list);

        rows.getChildAt(0).findViewById(R.id.list_item_click_layout).performLongClick();
        AlertDialog dialog = driver.dialog();
        ViewGroup contactRows = dialog.findViewById(R.id.dialog_contacts_list);
        // The removal hides the row in the dialog at once, but only Save may change the stored
        // zone.
        contactRows.getChildAt(0).findViewById(R.id.dialog_remove_contact).performClick();
        assertEquals(1, contactRows.getChildCount());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idled so the dismissal and any queued work run before the store is read.
        ZoneDialogDriver.idle();

        // Both contacts must still be there in their first order.
        assertEquals(Arrays.asList(ana, bora), GeofenceController.getInstance(driver.activity).getComplexGeofences().get(0).getContacts());
    }
}
