/*
 * Drives the add-zone dialog under Robolectric through ZoneDialogDriver: each test sets up phone
 * contacts or stored zones, gets the dialog from open() and drawZone(), fills its fields, presses
 * Save and checks what ZoneDialogDriver.storedZones returns. Every test makes its own driver.
 * Zones stored before the dialog opens come first in the stored list, so after one earlier zone
 * the new one is read at index 1.
 */
package com.melsavel.android.iamhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.helpers.ResourcesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The add-zone dialog opened by drawing a zone on the main screen: what Save stores.
 */
@RunWith(RobolectricTestRunner.class)
public class AddZoneDialogTest {

    @Test
    public void saveStoresWhatTheDialogHeld() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        // Gives the phone one contact, so typing "An" below can offer Ana as a suggestion.
        driver.contacts.add("1", "Ana", "0641111111");
        AlertDialog dialog = driver.open().drawZone();

        ((EditText) dialog.findViewById(R.id.fragment_add_geofence_name)).setText("Work");
        // Picks Ana from the suggestions; the number typed next is added as a second contact by
        // tapping the icon while the box holds text.
        ZoneDialogDriver.pickSuggestion(dialog, "An");
        ((EditText) dialog.findViewById(R.id.contacts_autocomplete)).setText("0649999999");
        ZoneDialogDriver.tapContactIcon(dialog);
        ((CheckBox) dialog.findViewById(R.id.checkbox_exit)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.fragment_add_geofence_exit_sms)).setText("Gone");
        ((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(ComplexGeofence.GeofenceType.Recurring.ordinal());
        ((Spinner) dialog.findViewById(R.id.icon_spinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.color_spinner)).setSelection(3);
        ZoneDialogDriver.save(dialog);

        // After a successful save the dialog is gone and driver.dialog() returns null.
        assertNull(driver.dialog());
        List<ComplexGeofence> zones = ZoneDialogDriver.storedZones();
        assertEquals(1, zones.size());
        ComplexGeofence zone = zones.get(0);
        assertEquals("Work", zone.getName());
        assertEquals(ComplexGeofence.Chats.messages, zone.getSendText());
        // Two contacts, in the order they were added: Ana from the suggestion, then the typed
        // number.
        assertEquals(2, zone.getContactsCount());
        Contact ana = zone.getContacts().get(0);
        assertEquals("Ana", ana.getName());
        assertEquals("0641111111", ana.getNumber());
        assertEquals("0649999999", zone.getContacts().get(1).getNumber());
        // The exit flag is set with its text "Gone", and the enter flag is not.
        assertTrue(zone.getSendExitSms());
        assertFalse(zone.getSendEnterSms());
        assertEquals("Gone", zone.getExitingSmsText());
        assertEquals(ComplexGeofence.GeofenceType.Recurring, zone.type);
        // The stored icon maps back through ResourcesHelper to ic_home_white_36dp, the entry
        // chosen at icon spinner position 1.
        assertEquals(R.drawable.ic_home_white_36dp, ResourcesHelper.getDrawableResourceId(RuntimeEnvironment.getApplication(), zone.getIcon()));
        // Colour spinner position 3 is saved as opaque red in ARGB.
        assertEquals(0xFFFF0000, zone.getColor());
        // With no other zone stored, the new zone is saved switched on.
        assertTrue(zone.isOn());
    }

    @Test
    public void numberLeftInTheBoxStandsAsOneRowAfterARefusedSave() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        AlertDialog dialog = driver.open().drawZone();
        EditText box = dialog.findViewById(R.id.contacts_autocomplete);
        CheckBox enter = dialog.findViewById(R.id.checkbox_enter);

        box.setText("0601112233");
        enter.setChecked(false);
        // Save is refused with the enter box unchecked: the dialog stays, and the typed number
        // moves from the box into the contact list as one row.
        ZoneDialogDriver.save(dialog);
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.dialog_contacts_list)).getChildCount());
        assertEquals("", box.getText().toString());
        enter.setChecked(true);
        // The second save goes through and stores the number once, since it now sits only in the
        // list and no longer in the box.
        ZoneDialogDriver.save(dialog);

        ComplexGeofence zone = ZoneDialogDriver.storedZones().get(0);
        assertEquals(1, zone.getContactsCount());
        assertEquals("0601112233", zone.getContacts().get(0).getNumber());
    }

    @Test
    public void unnamedZoneTakesTheDefaultNameWithTheNextNumber() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        driver.contacts.add("1", "Ana", "0641111111");
        Contact ana = new Contact();
        ana.setNumber("0641111111");
        // indexNumber is set after storeZone returns, so the zone is written to prefs again to
        // keep it.
        ComplexGeofence first = ZoneDialogDriver.storeZone("Zone 1", ana);
        first.indexNumber = 1;
        GeofenceController.getInstance(RuntimeEnvironment.getApplication()).saveComplexGeofenceToPrefs(first);
        AlertDialog dialog = driver.open().drawZone();

        ZoneDialogDriver.pickSuggestion(dialog, "An");
        ZoneDialogDriver.save(dialog);

        // The unnamed zone takes "Zone " plus the next number, 2 after the stored 1.
        assertEquals("Zone 2", ZoneDialogDriver.storedZones().get(1).getName());
    }

    @Test
    public void phonePickerAddsThePickedNumber() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        driver.contacts.add("1", "Ana", "0641111111");
        Uri bora = driver.contacts.add("2", "Bora", "0642222222");
        AlertDialog dialog = driver.open().drawZone();

        // With the box empty the icon opens the phone's picker.
        ZoneDialogDriver.tapContactIcon(dialog);
        // The icon tap starts the picker for a result on the activity, and the shadow hands back
        // that intent.
        ShadowActivity shadow = shadowOf(driver.activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // Answers the picker with Bora's Uri as if Bora had been chosen; idle then lets the dialog
        // handle the result before saving.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(bora));
        ZoneDialogDriver.idle();
        ZoneDialogDriver.save(dialog);

        ComplexGeofence zone = ZoneDialogDriver.storedZones().get(0);
        assertEquals(1, zone.getContactsCount());
        assertEquals("Bora", zone.getContacts().get(0).getName());
        assertEquals("0642222222", zone.getContacts().get(0).getNumber());
        // The zone's own contactName and number fields hold the same picked contact.
        assertEquals("Bora", zone.contactName);
        assertEquals("0642222222", zone.number);
    }

    @Test
    public void templateFillsTheMessageAndTheCounterFollows() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        AlertDialog dialog = driver.open().drawZone();

        dialog.findViewById(R.id.choose_entering_message_button).performClick();
        // The entering-message button opens a second dialog of templates, the latest alert dialog.
        AlertDialog templates = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = templates.getListView();
        // Selects the second template, position 1, and confirms it with the positive button.
        list.performItemClick(list.getChildAt(1), 1, 1);
        templates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ZoneDialogDriver.idle();

        assertEquals("I am here.", ((EditText) dialog.findViewById(R.id.fragment_add_geofence_enter_sms)).getText().toString());
        // 160 characters fit in one SMS, so 150 are left after the ten of the template.
        assertEquals("Characters: 150/1", ((TextView) dialog.findViewById(R.id.counterTextLength)).getText().toString());
    }

    @Test
    public void customColourFromThePickerIsSaved() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        driver.contacts.add("1", "Ana", "0641111111");
        AlertDialog dialog = driver.open().drawZone();
        ZoneDialogDriver.pickSuggestion(dialog, "An");

        // The first colour of the spinner is the plus that opens the picker.
        Spinner colours = dialog.findViewById(R.id.color_spinner);
        // The drop-down row is built directly here and its icon clicked, which opens the colour
        // picker dialog.
        colours.getAdapter().getDropDownView(0, null, colours).findViewById(R.id.icon).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.materialcolorpicker__redSeekBar)).setProgress(200);
        // The OK button is pressed with an ACTION_UP touch at (1, 1), not a click.
        ZoneDialogDriver.touch(picker.findViewById(R.id.okColorButton), MotionEvent.ACTION_UP, 1, 1);
        ZoneDialogDriver.save(dialog);

        // 0xC8 is the 200 set on the red bar; green and blue read 0x14, that is 20 each, and alpha
        // is full.
        assertEquals(0xFFC81414, ZoneDialogDriver.storedZones().get(0).getColor());
    }

    @Test
    public void zoneOverTheActiveLimitIsSavedSwitchedOff() throws Exception {
        ZoneDialogDriver driver = new ZoneDialogDriver();
        driver.contacts.add("1", "Ana", "0641111111");
        Contact ana = new Contact();
        ana.setNumber("0641111111");
        // Five zones stored beforehand fill the active limit named in the message below.
        for (int i = 1; i <= 5; i++) {
            ZoneDialogDriver.storeZone("Zone " + i, ana);
        }
        AlertDialog dialog = driver.open().drawZone();

        ((EditText) dialog.findViewById(R.id.fragment_add_geofence_name)).setText("Sixth");
        ZoneDialogDriver.pickSuggestion(dialog, "An");
        // The save goes through but warns in an alert dialog, whose text is checked word for word.
        ZoneDialogDriver.save(dialog);

        assertEquals("Only 5 zones can be active at a time. This zone is saved as inactive; turn it on after turning another zone off.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        List<ComplexGeofence> zones = ZoneDialogDriver.storedZones();
        assertEquals(6, zones.size());
        for (ComplexGeofence zone : zones) {
            // Each zone's on state must equal not being "Sixth": the five older ones stay on and
            // only the new one is off.
            assertEquals(!zone.getName().equals("Sixth"), zone.isOn());
        }
    }
}
