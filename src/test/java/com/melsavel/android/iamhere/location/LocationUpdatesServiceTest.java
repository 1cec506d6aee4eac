/*
 * Runs LocationUpdatesService under Robolectric, pushing GPS fixes through ShadowLocationManager
 * and reading sent texts from ShadowSmsManager. Each test saves a rectangular zone with two
 * contacts through GeofenceController and starts the service with the start-collecting action. It
 * then feeds readings one update interval apart, idling the main looper after each one. The time
 * and elapsed fields advance together, so every fix carries matching wall-clock and elapsed
 * timestamps. The tests pin the counts: five accurate readings inside send the entering text, and
 * five outside after an entry send the exiting text. Readings with poor accuracy do not count.
 */
package com.melsavel.android.iamhere.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.melsavel.android.iamhere.ComplexGeofence;
import com.melsavel.android.iamhere.GeofenceController;
import com.melsavel.android.iamhere.MapAnnotation;
import com.melsavel.android.iamhere.activity_recognition.ActivityRecognitionService;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.data.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Tracking as AHelper starts it: locations fed to the platform's GPS provider reach the zones
 * saved through GeofenceController, and the zone's message goes out by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesServiceTest {

    // A zone of about 100 x 100 m, and points inside it and 45 m north of it.
    private static final double BOTTOM = 44.8000, TOP = 44.8009, LEFT = 20.4600, RIGHT = 20.4613;
    /**
     * INSIDE is the rectangle's midpoint: (44.8000 + 44.8009) / 2 = 44.80045 and (20.4600 +
     * 20.4613) / 2 = 20.46065.
     */
    private static final double[] INSIDE = {44.80045, 20.46065};
    /**
     * OUTSIDE keeps INSIDE's longitude and lies 44.8013 - 44.8009 = 0.0004 degrees of latitude
     * above TOP.
     */
    private static final double[] OUTSIDE = {44.8013, 20.46065};

    private Application app;
    private ShadowLocationManager locations;
    private ShadowSmsManager sms;
    /**
     * Both clocks start at their real values, and feed advances each by the same step.
     */
    private long time = System.currentTimeMillis();
    private long elapsed = SystemClock.elapsedRealtime();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        // clear() removes zones that a previous test saved.
        GeofenceController.getInstance(app).clear();
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        sms = shadowOf(SmsManager.getDefault());
        // Reset so that a null last-send means nothing was sent during this test.
        sms.clearLastSentTextMessageParams();
    }

    private ComplexGeofence saveZone(boolean sendOnExit, ComplexGeofence.GeofenceType type) {
        MapAnnotation annotation = new MapAnnotation();
        // Corners go bottom-left, bottom-right, top-right, top-left, tracing the rectangle in
        // order.
        annotation.AddPoint(new GeoPoint(BOTTOM, LEFT));
        annotation.AddPoint(new GeoPoint(BOTTOM, RIGHT));
        annotation.AddPoint(new GeoPoint(TOP, RIGHT));
        annotation.AddPoint(new GeoPoint(TOP, LEFT));
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(annotation);
        zone.setName("Home");
        ArrayList<Contact> contacts = new ArrayList<>();
        // Two contacts that have only numbers; the assertions expect the first number as the
        // destination.
        for (String number : new String[]{"0640000001", "0640000002"}) {
            Contact contact = new Contact();
            contact.setNumber(number);
            contacts.add(contact);
        }
        zone.setContacts(contacts);
        zone.setEnteringSmsText("I am home");
        zone.setExitingSmsText("I left home");
        // Exactly one of the entering and exiting messages is enabled, chosen by sendOnExit.
        zone.setSendEnterSms(!sendOnExit);
        zone.setSendExitSms(sendOnExit);
        zone.type = type;
        // Saved through the controller singleton only after every field is set.
        GeofenceController.getInstance(app).addComplexGeofence(app, zone, null);
        return zone;
    }

    private void startTracking() {
        Intent intent = new Intent(app, LocationUpdatesService.class).setAction(Constants.startCollectingAction);
        // create() and then startCommand with flags 0 and start id 1 deliver the start-collecting
        // intent to the service.
        Robolectric.buildService(LocationUpdatesService.class, intent).create().startCommand(0, 1);
    }

    private void feed(int count, double[] point, float accuracy) {
        for (int i = 0; i < count; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(point[0]);
            location.setLongitude(point[1]);
            location.setAccuracy(accuracy);
            // A reading every Constants.UPDATE_INTERVAL, as the provider was asked for.
            time += Constants.UPDATE_INTERVAL;
            elapsed += Constants.UPDATE_INTERVAL;
            location.setTime(time);
            // The elapsed time is given in nanoseconds, so the milliseconds are multiplied by
            // 1,000,000.
            location.setElapsedRealtimeNanos(elapsed * 1000000);
            locations.simulateLocation(location);
            // Idling after each fix lets the service handle it before the next one arrives, so the
            // counts advance reading by reading.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fiveReadingsInsideSendTheEnteringTextToTheFirstContactOnce() {
        saveZone(false, ComplexGeofence.GeofenceType.Recurring);
        startTracking();

        // Four readings are one short of the five needed.
        feed(4, INSIDE, 5);
        assertNull(sms.getLastSentTextMessageParams());

        feed(1, INSIDE, 5);
        // The last destination is the first number, so the second number was not texted after it.
        assertEquals("0640000001", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("I am home", sms.getLastSentTextMessageParams().getText());

        sms.clearLastSentTextMessageParams();
        // Staying inside sends nothing more; the entry triggers the message only once.
        feed(5, INSIDE, 5);
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void fiveReadingsOutsideAfterAnEntrySendTheExitingText() {
        saveZone(true, ComplexGeofence.GeofenceType.Recurring);
        startTracking();

        // Only the exit message is enabled, so entering sends nothing, but it provides the entry
        // that the exit needs.
        feed(5, INSIDE, 5);
        assertNull(sms.getLastSentTextMessageParams());

        feed(5, OUTSIDE, 5);
        assertEquals("0640000001", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("I left home", sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void oneTimeZoneIsSwitchedOffAndSavedAfterItsMessageAndTrackingStops() {
        ComplexGeofence zone = saveZone(false, ComplexGeofence.GeofenceType.OneTime);
        startTracking();

        feed(5, INSIDE, 5);

        assertEquals("I am home", sms.getLastSentTextMessageParams().getText());
        // A new GeofenceController instance also sees the zone switched off, so the change is
        // saved beyond the singleton's memory.
        assertFalse(GeofenceController.getInstance(app).getGeofenceWithId(zone.getId()).isOn());
        assertFalse(new GeofenceController(app).getGeofenceWithId(zone.getId()).isOn());
        // Stop order: ActivityRecognitionService first, then LocationUpdatesService.
        assertEquals(ActivityRecognitionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationUpdatesService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aZoneWhoseContactsWereAllRemovedSendsNothing() {
        // The list is emptied after saving, on the same object that was handed to the controller.
        saveZone(false, ComplexGeofence.GeofenceType.Recurring).getContacts().clear();
        startTracking();

        feed(5, INSIDE, 5);

        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void inaccurateReadingsDoNotCount() {
        saveZone(false, ComplexGeofence.GeofenceType.Recurring);
        startTracking();

        feed(4, INSIDE, 5);
        // Accuracy 100 is rejected while 5 is accepted, and these three readings neither count nor
        // reset the four before them.
        feed(3, INSIDE, 100);
        assertNull(sms.getLastSentTextMessageParams());

        feed(1, INSIDE, 5);
        assertEquals("I am home", sms.getLastSentTextMessageParams().getText());
    }
}
