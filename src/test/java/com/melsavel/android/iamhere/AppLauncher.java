package com.melsavel.android.iamhere;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.helpers.ResourcesHelper;
import com.melsavel.android.iamhere.stubs.AdsServer;
import com.melsavel.android.iamhere.stubs.GmailServer;
import com.melsavel.android.iamhere.stubs.PushServer;
import com.melsavel.android.iamhere.stubs.StandInAccountCredential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the README says: the stand-in servers on loopback ports, the app's settings
 * pointed at them, then MapsActivity with one zone saved before, and writes a picture of its window
 * to target/maps-activity.png.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        PushServer push = new PushServer();
        GmailServer gmail = new GmailServer();
        AdsServer ads = new AdsServer();
        // start(0) returns the port it bound, which goes straight into the URL; the ads server's
        // port is read afterwards with getPort instead.
        System.setProperty("iamhere.api.url", "http://127.0.0.1:" + push.start(0) + "/");
        System.setProperty("iamhere.gmail.url", "http://127.0.0.1:" + gmail.start(0) + "/");
        ads.start(0);
        System.setProperty("iamhere.ads.url", "http://127.0.0.1:" + ads.getPort() + "/ads.json");
        try {
            MapAnnotation annotation = new MapAnnotation();
            // Three points roughly 100 m apart near one spot, the fewest a polygon zone needs.
            annotation.AddPoint(new GeoPoint(44.8000, 20.4600));
            annotation.AddPoint(new GeoPoint(44.8000, 20.4613));
            annotation.AddPoint(new GeoPoint(44.8009, 20.4606));
            ComplexGeofence zone = ComplexGeofence.FromAnnotation(annotation);
            zone.setName("Home");
            zone.setOn(false);
            Application app = RuntimeEnvironment.getApplication();
            // An icon and a colour from the zone dialog's own choices, as it saves them.
            zone.setIcon(ResourcesHelper.getResourceName(app, R.drawable.ic_home_white_36dp));
            // Opaque blue in ARGB: alpha FF, red 00, green 00, blue FF.
            zone.setColor(0xFF0000FF);
            Contact contact = new Contact();
            contact.setNumber("0640000001");
            zone.getContacts().add(contact);
            GeofenceController.getInstance(app).addComplexGeofence(app, zone, null);

            MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
            StandInAccountCredential.install(activity);
            // About two seconds in all: each round sleeps 100 ms so the servers' answers can
            // arrive, then runs whatever is queued on the main looper.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            // Sized from the decor view after layout; the Config qualifiers set a 411 by 820 dp
            // screen at xhdpi, which is two pixels per dp.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/maps-activity.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + file.getAbsolutePath());
        } finally {
            // Stopped in the reverse of the order they were started.
            ads.stop();
            gmail.stop();
            push.stop();
        }
    }
}
