package com.melsavel.android.iamhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melsavel.android.iamhere.api.PushHelper;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.email.GmailApi2;
import com.melsavel.android.iamhere.helpers.PrefManager;
import com.melsavel.android.iamhere.location.LocationUpdatesService;
import com.melsavel.android.iamhere.stubs.AdsServer;
import com.melsavel.android.iamhere.stubs.PushServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The main screen as the app starts it, driven by touches on the map, the menu, the add dialog's
 * Save, the list's switches, swipes and search.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /**
     * Set in setUp for each test; the helpers use it for permissions, preferences and the shadow's
     * started and stopped services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SEND_SMS is granted as well, since a zone saved without it leads to a permission
        // request, as the refusal tests show.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS);
        // Singletons of a fresh process: the zones and the Gmail credential are built again on
        // this test's application.
        GeofenceController.getInstance(app).clear();
        // Cleared so the account test sees a credential built during that test, not one left over
        // from an earlier one.
        GmailApi2.getInstance().mCredential = null;
    }

    @Test
    public void drawnZoneSavedThroughDialogIsStoredListedShownAndTracked() {
        MapsActivity activity = start(null);
        MapView map = activity.findViewById(R.id.map);
        // The triangle drawn by the helper has three points, which is checked after saving.
        AlertDialog dialog = drawZoneAndOpenDialog(activity);

        ((EditText) dialog.findViewById(R.id.fragment_add_geofence_name)).setText("Home");
        ((EditText) dialog.findViewById(R.id.contacts_autocomplete)).setText("0640000001");
        // Saved with a name and a number typed into the field, without picking any suggestion.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        // Read back after clearing the controller, so the zone must have reached preferences and
        // not only memory.
        List<ComplexGeofence> zones = reloadedZones();
        assertEquals(1, zones.size());
        ComplexGeofence zone = zones.get(0);
        assertEquals("Home", zone.getName());
        assertEquals(3, zone.getPoints().size());
        assertEquals("0640000001", zone.getContacts().get(0).getNumber());

        LinearLayout list = activity.findViewById(R.id.zones_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Home", rowName(list.getChildAt(0)));

        List<Polygon> polygons = overlays(map, Polygon.class);
        assertEquals(1, polygons.size());
        // The saved zone is shown as a polygon holding its points, and the drawing polyline is
        // gone.
        assertTrue(polygons.get(0).getPoints().containsAll(zone.geoPoints()));
        assertTrue(overlays(map, Polyline.class).isEmpty());

        // Saving an active zone has to start LocationUpdatesService.
        assertTrue(locationServiceIn(shadowOf(app)::getNextStartedService));
    }

    @Test
    public void segmentCrossingTheOutlineIsRefused() {
        MapsActivity activity = start(null);
        MapView map = activity.findViewById(R.id.map);

        // Taps at (0.2,0.2), (0.8,0.8), (0.8,0.2) and (0.2,0.8). The last segment runs from
        // (0.8,0.2) to (0.2,0.8) and crosses the first diagonal at (0.5,0.5). The fourth tap is
        // therefore refused, and the line keeps three points.
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        tap(map, 0.2f, 0.2f);
        tap(map, 0.8f, 0.8f);
        tap(map, 0.8f, 0.2f);
        tap(map, 0.2f, 0.8f);

        assertEquals(activity.getString(R.string.ZoneLinesCross), ShadowToast.getTextOfLatestToast());
        assertEquals(3, overlays(map, Polyline.class).get(0).getPoints().size());
    }

    @Test
    public void zoneOfFewerThanThreePointsIsRefused() {
        MapsActivity activity = start(null);
        MapView map = activity.findViewById(R.id.map);

        // Two taps, then a second menu click to finish; two points make no zone, so no dialog
        // fragment opens and the drawing line is removed.
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        tap(map, 0.2f, 0.2f);
        tap(map, 0.8f, 0.2f);
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        idle();

        assertEquals(activity.getString(R.string.ZoneTooFewPoints), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MapAddGeofenceFragment"));
        assertTrue(overlays(map, Polyline.class).isEmpty());
    }

    @Test
    public void searchFiltersTheList() {
        // Gym is switched off; "Wo" matches only Work, while an empty query brings back all three
        // rows whether on or off.
        saveZone("Home", true, null);
        saveZone("Work", true, null);
        saveZone("Gym", false, null);
        MapsActivity activity = start(null);
        LinearLayout list = activity.findViewById(R.id.zones_list);
        EditText search = activity.findViewById(R.id.search_zones);

        search.setText("Wo");
        assertEquals(1, list.getChildCount());
        assertEquals("Work", rowName(list.getChildAt(0)));

        search.setText("");
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void switchingOnASixthZoneIsRefusedByTheLimitDialog() {
        // Fills every active slot; the limit dialog text is checked against "5", so the limit must
        // be five for that assertion to hold.
        for (int i = 1; i <= Constants.getMaxActiveGeofencesNumber(); i++) {
            saveZone("Zone " + i, true, null);
        }
        ComplexGeofence sixth = saveZone("A sixth", false, null);
        MapsActivity activity = start(null);
        View row = row(activity.findViewById(R.id.zones_list), "A sixth");

        Switch zoneSwitch = row.findViewById(R.id.checkBox);
        // The click must be undone: the switch ends unchecked, the sixth zone stays off in
        // preferences and the active count stays at the limit.
        zoneSwitch.performClick();
        idle();

        AlertDialog limitDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limitDialog.isShowing());
        assertEquals(activity.getString(R.string.InactiveZoneMessageSwitch, "5"),
                shadowOf(limitDialog).getMessage().toString());
        assertFalse(zoneSwitch.isChecked());
        assertFalse(storedZone(sixth.getId()).isOn());
        assertEquals(Constants.getMaxActiveGeofencesNumber(), GeofenceController.getInstance(app).getActiveGeofencesSize());
    }

    @Test
    public void swipedZoneIsDeletedAfterTheUndoDelay() {
        ComplexGeofence zone = saveZone("Home", true, null);
        MapsActivity activity = start(null);
        LinearLayout list = activity.findViewById(R.id.zones_list);
        MapView map = activity.findViewById(R.id.map);
        shadowOf(app).clearStartedServices();

        swipeOpen(list.getChildAt(0));
        // The row stays through the undo window: it is still present at 1000 ms, and by 2500 ms it
        // is gone from the list, preferences, the reload and the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, list.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(0, list.getChildCount());
        assertNull(storedZone(zone.getId()));
        assertTrue(reloadedZones().isEmpty());
        assertTrue(overlays(map, Polygon.class).isEmpty());
        // With its only zone deleted, tracking must stop.
        assertTrue(locationServiceIn(shadowOf(app)::getNextStoppedService));
    }

    @Test
    public void undoKeepsTheSwipedZone() {
        ComplexGeofence zone = saveZone("Home", true, null);
        MapsActivity activity = start(null);
        LinearLayout list = activity.findViewById(R.id.zones_list);
        View row = list.getChildAt(0);

        swipeOpen(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The undo view is visible within the first second; after clicking it, a further 3000 ms
        // runs well past the delete delay and the zone must still be stored.
        TextView undo = row.findViewById(R.id.undo_zone_delete);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals(1, list.getChildCount());
        assertEquals("Home", storedZone(zone.getId()).getName());
        assertEquals(1, reloadedZones().size());
    }

    @Test
    public void clearingTheListWithinTheUndoWindowKeepsTheSwipedZone() throws Exception {
        ComplexGeofence zone = saveZone("Home", true, null);
        MapsActivity activity = start(null);
        // The list holder is a private field, reached by reflection so that clear can be called
        // while the delete is still pending.
        Field holder = MapsActivity.class.getDeclaredField("geofenceListHolder");
        holder.setAccessible(true);

        swipeOpen(((LinearLayout) activity.findViewById(R.id.zones_list)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ((GeofenceListHolder) holder.get(activity)).clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // A pending delete must not fire for a list cleared under it, so the zone is still in
        // preferences at 2500 ms.
        assertEquals("Home", storedZone(zone.getId()).getName());
    }

    @Test
    public void aZoneAddedToAFilteredListTakesItsPlaceAmongTheRowsShown() {
        saveZone("Gym", true, null);
        saveZone("Home", true, null);
        MapsActivity activity = start(null);
        // A holder on a fresh layout, not the activity's list, so the rows come only from
        // populateList and geofenceAdded; "o" matches Home and Work but not Gym.
        LinearLayout list = new LinearLayout(activity);
        GeofenceListHolder holder = new GeofenceListHolder(activity, list, activity.getLayoutInflater(), null);
        holder.populateList("o");

        holder.geofenceAdded(saveZone("Work", true, null));

        assertEquals(2, list.getChildCount());
        assertEquals("Home", rowName(list.getChildAt(0)));
        assertEquals("Work", rowName(list.getChildAt(1)));
    }

    @Test
    public void sendSmsIntentOpensWhatsAppOnTheZonesNumberWithItsText() {
        // The WhatsApp number has a plus and spaces; the wa.me path must keep only its digits,
        // 381640000001.
        ComplexGeofence zone = saveZone("Home", true, "+381 64 000 0001");
        Intent intent = new Intent(app, MapsActivity.class)
                .setAction("send_sms")
                .putExtra("ID", zone.getId())
                .putExtra("enter", true);

        MapsActivity activity = start(intent);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        Uri uri = started.getData();
        assertEquals("wa.me", uri.getHost());
        assertEquals("/381640000001", uri.getPath());
        assertEquals("I am at Home", uri.getQueryParameter("text"));
    }

    @Test
    public void belowOTheWhatsAppNotificationOpensTheLatestZone() {
        ComplexGeofence home = saveZone("Home", true, "+381 64 000 0001");
        ComplexGeofence work = saveZone("Work", true, "+381 64 000 0002");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to N_MR1, below O, for both sends and restored in finally so that
        // other tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            GeofenceNotifications.sendMeesage(home, true, app);
            GeofenceNotifications.sendMeesage(work, false, app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification with id 0 must be the second send, Work with "enter" false, so the
        // later send took that id from the first.
        Intent opened = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(work.getId(), opened.getStringExtra("ID"));
        assertFalse(opened.getBooleanExtra("enter", true));
    }

    @Test
    public void tappingAZonesIconCentresTheMapOnIt() {
        saveZone("Home", true, null);
        MapsActivity activity = start(null);
        MapView map = activity.findViewById(R.id.map);
        // The map is moved away first, so the icon tap has to bring it back.
        map.getController().setCenter(new GeoPoint(0.0, 0.0));

        row(activity.findViewById(R.id.zones_list), "Home").findViewById(R.id.geofence_icon).performClick();

        // Within a pixel of the zone's centre at the map's zoom.
        assertEquals(44.80045, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(20.46065, map.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void turningAllZonesOffSwitchesEveryRowOffAndStopsTracking() {
        ComplexGeofence home = saveZone("Home", true, null);
        ComplexGeofence work = saveZone("Work", true, null);
        MapsActivity activity = start(null);
        LinearLayout list = activity.findViewById(R.id.zones_list);

        // One menu action must switch both rows off, write both zones as off to preferences and
        // stop tracking.
        shadowOf(activity).clickMenuItem(R.id.action_turn_off_zones);

        assertFalse(((Switch) row(list, "Home").findViewById(R.id.checkBox)).isChecked());
        assertFalse(((Switch) row(list, "Work").findViewById(R.id.checkBox)).isChecked());
        assertFalse(storedZone(home.getId()).isOn());
        assertFalse(storedZone(work.getId()).isOn());
        assertTrue(locationServiceIn(shadowOf(app)::getNextStoppedService));
    }

    @Test
    public void accountPickedForAGmailZoneIsStoredAndSelected() {
        // A Google account on the device, for the picker's result to name.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        MapsActivity activity = start(null);
        AlertDialog dialog = drawZoneAndOpenDialog(activity);

        // The first message type of the dialog is Gmail.
        RecyclerView types = dialog.findViewById(R.id.rvPickSendMessage);
        // Tapping the Gmail type must start the account picker with request code 1000; its result
        // then carries the chosen name back to the activity.
        types.getChildAt(0).findViewById(R.id.message_type_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));

        assertEquals("me@example.com", new PrefManager(app).getAccountName());
        assertEquals("me@example.com", GmailApi2.getInstance().mCredential.getSelectedAccountName());
    }

    @Test
    public void startUpReadsThePushUsersAndShowsAnAd() throws Exception {
        PushServer pushServer = new PushServer();
        AdsServer adsServer = new AdsServer();
        try {
            String pushUrl = "http://127.0.0.1:" + pushServer.start(0) + "/";
            adsServer.start(0);
            // Ana is registered before start-up with a formatted phone; the app must then hold her
            // number as digits only, 381640000001.
            register(pushUrl, "{\"name\":\"Ana\",\"phone\":\"+381 64 000 0001\"}");
            System.setProperty("iamhere.api.url", pushUrl);
            System.setProperty("iamhere.ads.url", "http://127.0.0.1:" + adsServer.getPort() + "/ads.json");

            MapsActivity activity = start(null);
            ImageView ad = activity.findViewById(R.id.commercial_image);

            // Polled because the push and ads requests run on other threads; both the number and
            // the visible ad must appear within 15 s.
            waitFor(() -> PushHelper.getInstance().getPushNumbers().contains("381640000001")
                    && ad.getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("iamhere.api.url");
            System.clearProperty("iamhere.ads.url");
            pushServer.stop();
            adsServer.stop();
        }
    }

    private MapsActivity start(Intent intent) {
        // A null intent gives the activity its default intent; setup takes it through its
        // lifecycle until it is visible.
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Saved as the add dialog saves a zone: a small triangle, a contact and texts.
     */
    private ComplexGeofence saveZone(String name, boolean on, String whatsAppNumber) {
        // The triangle AppLauncher also uses, stored with type Recurring and arrival and leaving
        // texts built from the name.
        MapAnnotation annotation = new MapAnnotation();
        annotation.AddPoint(new GeoPoint(44.8000, 20.4600));
        annotation.AddPoint(new GeoPoint(44.8000, 20.4613));
        annotation.AddPoint(new GeoPoint(44.8009, 20.4606));
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(annotation);
        zone.setName(name);
        zone.setOn(on);
        zone.type = ComplexGeofence.GeofenceType.Recurring;
        zone.setEnteringSmsText("I am at " + name);
        zone.setExitingSmsText("I left " + name);
        ArrayList<Contact> contacts = new ArrayList<>();
        Contact contact = new Contact();
        // Without a WhatsApp number the contact gets a fixed number and the zone keeps its default
        // send type.
        contact.setNumber(whatsAppNumber != null ? whatsAppNumber : "0640000001");
        contacts.add(contact);
        zone.setContacts(contacts);
        if (whatsAppNumber != null) {
            zone.setSendText(ComplexGeofence.Chats.whatsapp);
        }
        GeofenceController.getInstance(app).addComplexGeofence(app, zone, null);
        return zone;
    }

    /**
     * The zones as a new start of the app reads them from prefs.
     */
    private List<ComplexGeofence> reloadedZones() {
        // Everything in memory is dropped first, so only zones written to preferences come back.
        GeofenceController.getInstance(app).clear();
        return GeofenceController.getInstance(app).getComplexGeofences();
    }

    private ComplexGeofence storedZone(String id) {
        // Parses the zone's JSON straight from the preferences file, keyed by id, without going
        // through the controller; null when nothing is stored under that id.
        String json = app.getSharedPreferences(Constants.SharedPrefs.ComplexGeofences, Context.MODE_PRIVATE).getString(id, null);
        return json == null ? null : new com.google.gson.Gson().fromJson(json, ComplexGeofence.class);
    }

    /**
     * Whether LocationUpdatesService, which tracking starts and stops, is among the intents left.
     */
    private boolean locationServiceIn(Supplier<Intent> next) {
        ComponentName locationService = new ComponentName(app, LocationUpdatesService.class);
        // Stops at the first match, leaving any later intents queued; a null from the supplier
        // ends the scan with false.
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (locationService.equals(intent.getComponent())) {
                return true;
            }
        }
        return false;
    }

    private static View row(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(rowName(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        // Fails the test instead of returning null when no row shows that name.
        throw new AssertionError("no row " + name);
    }

    private static String rowName(View row) {
        return ((TextView) row.findViewById(R.id.listitem_geofenceName)).getText().toString();
    }

    private static <T extends Overlay> List<T> overlays(MapView map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(type.cast(overlay));
            }
        }
        return found;
    }

    /**
     * A finger put down and lifted at the given fractions of the view's width and height.
     */
    private static void tap(View view, float fractionX, float fractionY) {
        // Coordinates are in the view's own pixels: a 1000-pixel-wide map and 0.2 give x = 200.
        float x = view.getWidth() * fractionX;
        float y = view.getHeight() * fractionY;
        long time = SystemClock.uptimeMillis();
        // Down and up at the same spot, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger dragged from the right edge of the row to its left edge.
     */
    private static void swipeOpen(View row) {
        long time = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // Starts 5 pixels in from the right edge; ten moves of (width − 10)/10 each end 5 pixels
        // from the left. For a 400-pixel row, x goes 395, 356, 317 and so on down to 5.
        float x = row.getWidth() - 5;
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x = row.getWidth() - 5 - i * (row.getWidth() - 10) / 10f;
            row.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts 20 ms after the last move, at the last x.
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Draws a triangle on the map and finishes it, which opens the add dialog.
     */
    private static AlertDialog drawZoneAndOpenDialog(MapsActivity activity) {
        MapView map = activity.findViewById(R.id.map);
        // A first menu click starts drawing, the three taps add points, and a second click
        // finishes. Idling lets the dialog fragment show before it is looked up by tag.
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        tap(map, 0.2f, 0.2f);
        tap(map, 0.8f, 0.2f);
        tap(map, 0.5f, 0.5f);
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MapAddGeofenceFragment")).getDialog();
    }

    private static void register(String pushUrl, String userJson) throws Exception {
        // Posts the JSON to the push server's register path and requires HTTP 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(pushUrl + "register").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(userJson.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests run on their
     * threads.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s of wall time; each round sleeps 50 ms and then runs the work queued
        // on the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward, unlike
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
