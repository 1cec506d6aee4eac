package com.melsavel.android.iamhere;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.contacts.ContactsHelper;
import com.melsavel.android.iamhere.contacts.TestContactsProvider;
import com.melsavel.android.iamhere.email.GmailApi2;
import com.melsavel.android.iamhere.helpers.ResourcesHelper;

import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;

/**
 * Drives the main screen and its add/edit zone dialog as a user does: draws a zone on the map,
 * then fills the dialog's fields and presses its buttons.
 */
public class ZoneDialogDriver {

    public final TestContactsProvider contacts = TestContactsProvider.register();
    public MapsActivity activity;

    public ZoneDialogDriver() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS);
        // The controller, the contact list and the Gmail credential are process-wide; each test
        // builds them again on its own application.
        GeofenceController.getInstance(RuntimeEnvironment.getApplication()).clear();
        ContactsHelper.getInstance().clear();
        GmailApi2.getInstance().mCredential = null;
        // A phone with an SMS service, which the dialog's SMS counter asks how a text is split.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            private final Binder binder = new Binder();

            @Override
            public IBinder asBinder() {
                return binder;
            }
        });
    }

    /**
     * Opens the main screen and waits until it has read the phone's contacts.
     */
    public ZoneDialogDriver open() throws InterruptedException {
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        for (int i = 0; i < 300 && ContactsHelper.getInstance().getContacts().isEmpty(); i++) {
            Thread.sleep(10);
        }
        idle();
        return this;
    }

    /**
     * A zone saved before the main screen opens, as the dialog saves one: a recurring SMS zone
     * with one contact and the entering message.
     */
    static ComplexGeofence storeZone(String name, Contact contact) {
        MapAnnotation annotation = new MapAnnotation();
        annotation.AddPoint(new GeoPoint(44.80, 20.40));
        annotation.AddPoint(new GeoPoint(44.80, 20.42));
        annotation.AddPoint(new GeoPoint(44.82, 20.41));
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(annotation);
        zone.setName(name);
        zone.type = ComplexGeofence.GeofenceType.Recurring;
        zone.setEnteringSmsText("Hi");
        zone.getContacts().add(contact);
        zone.setColor(0xFF0000FF);
        zone.setIcon(ResourcesHelper.getResourceName(RuntimeEnvironment.getApplication(), R.drawable.ic_room_white));
        GeofenceController.getInstance(RuntimeEnvironment.getApplication())
                .addComplexGeofence(RuntimeEnvironment.getApplication(), zone, null);
        return zone;
    }

    /**
     * The zones as the next start of the app reads them from prefs.
     */
    public static List<ComplexGeofence> storedZones() {
        GeofenceController.getInstance(RuntimeEnvironment.getApplication()).clear();
        return GeofenceController.getInstance(RuntimeEnvironment.getApplication()).getComplexGeofences();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws a triangle on the map and finishes it, which opens the add dialog.
     */
    public AlertDialog drawZone() {
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        View map = activity.findViewById(R.id.map);
        touch(map, MotionEvent.ACTION_DOWN, 60, 60);
        touch(map, MotionEvent.ACTION_DOWN, 200, 60);
        touch(map, MotionEvent.ACTION_DOWN, 130, 200);
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        return dialog();
    }

    AlertDialog dialog() {
        idle();
        MapAddGeofenceFragment fragment = (MapAddGeofenceFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MapAddGeofenceFragment");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Taps a message type in the dialog's row: the order of ComplexGeofence.Chats.
     */
    public static void chooseType(AlertDialog dialog, ComplexGeofence.Chats type) {
        RecyclerView row = dialog.findViewById(R.id.rvPickSendMessage);
        row.findViewHolderForAdapterPosition(type.ordinal()).itemView.findViewById(R.id.message_type_image).performClick();
        idle();
    }

    /**
     * Types into the contact box and picks the first suggestion.
     */
    static void pickSuggestion(AlertDialog dialog, String typed) throws InterruptedException {
        AutoCompleteTextView box = dialog.findViewById(R.id.contacts_autocomplete);
        box.requestFocus();
        box.setText(typed);
        // The suggestions are filtered on their own thread.
        for (int i = 0; i < 300 && !suggests(box, typed); i++) {
            Thread.sleep(10);
            idle();
        }
        box.showDropDown();
        idle();
        // The arrow key moves onto the first suggestion and Enter picks it.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static boolean suggests(AutoCompleteTextView box, String typed) {
        return box.getAdapter().getCount() > 0
                && ((Contact) box.getAdapter().getItem(0)).getName().toLowerCase().contains(typed.toLowerCase());
    }

    /**
     * Taps the right-hand icon of the contact box: adds the typed number, or with an empty box
     * opens the phone's picker.
     */
    static void tapContactIcon(AlertDialog dialog) {
        TextView box = dialog.findViewById(R.id.contacts_autocomplete);
        touch(box, MotionEvent.ACTION_DOWN, box.getWidth() - 2, 2);
        touch(box, MotionEvent.ACTION_UP, box.getWidth() - 2, 2);
        idle();
    }

    public static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
