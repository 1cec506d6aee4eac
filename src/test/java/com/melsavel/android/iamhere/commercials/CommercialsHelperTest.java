/*
 * Runs CommercialsHelper against an AdsServer on a free loopback port and checks what lands in its
 * ImageView holder. Each test points the iamhere.ads.url property at that server, calls getJson,
 * then pumps the main looper until the hidden holder turns visible. The top-left pixel colour of
 * the shown bitmap tells which app's ad arrived. One test uses that colour to check that the app's
 * own entry is never shown, and the other to check the link that a tap opens. Order matters: the
 * server starts before its port goes into the property, and teardown stops the Volley queue before
 * the server goes down.
 */
package com.melsavel.android.iamhere.commercials;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.melsavel.android.iamhere.stubs.AdsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads feed as the main screen uses it: getJson against the stand-in ad server on loopback,
 * shown in an ImageView holder.
 */
@RunWith(RobolectricTestRunner.class)
public class CommercialsHelperTest {
    private AdsServer server;
    private ImageView holder;
    private CommercialsHelper helper;

    @Before
    public void setUp() throws Exception {
        server = new AdsServer();
        // Port 0 lets the server take any free port, and base() reads the real one back through
        // getPort.
        server.start(0);
        // Points the ads feed at this test's server, so the helper's requests reach the server
        // started above.
        System.setProperty("iamhere.ads.url", base() + "/ads.json");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        holder = new ImageView(activity);
        // Starting at GONE makes a change to VISIBLE a dependable sign that an ad arrived, and
        // waitForAd polls for exactly that.
        holder.setVisibility(View.GONE);
        helper = new CommercialsHelper(activity, holder);
    }

    @After
    public void tearDown() {
        // Stops the Volley request queue held by VolleyApplication before the server closes, so no
        // request from this test keeps running against a closed port.
        VolleyApplication.getInstance().getRequestQueue().stop();
        System.clearProperty("iamhere.ads.url");
        server.stop();
    }

    @Test
    public void feedShowsAnAdImageAndSkipsThisAppsOwnEntry() throws Exception {
        // The app is picked at random, so several rounds: the entry named like this app must never show.
        for (int round = 0; round < 12; round++) {
            // Each round starts hidden again, so that waitForAd waits for this round's ad rather
            // than seeing the previous round's visibility.
            helper.hide();
            helper.getJson();
            waitForAd();
            Bitmap bitmap = ((BitmapDrawable) holder.getDrawable()).getBitmap();
            // The AdsServer's images are expected to be 320 pixels wide.
            assertEquals(320, bitmap.getWidth());
            // appShown throws on a colour it does not recognise, so this line also fails when the
            // image matches no known app.
            assertNotEquals("i-am-here", appShown());
        }
    }

    @Test
    public void tapOnTheAdOpensItsLink() throws Exception {
        helper.getJson();
        waitForAd();

        // The holder's click listener starts the browser intent that is checked below.
        holder.performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The link is the server base plus /apps/ plus the app name, so it must belong to the ad
        // whose colour is on screen.
        assertEquals(base() + "/apps/" + appShown(), opened.getDataString());
    }

    private String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The stand-in paints each app's images in its own colours; this maps the shown one back. */
    private String appShown() {
        // Only pixel (0, 0) is sampled, and either of two colours maps to tide-tables, so both of
        // its images count.
        int pixel = ((BitmapDrawable) holder.getDrawable()).getBitmap().getPixel(0, 0);
        if (pixel == Color.RED) return "i-am-here";
        if (pixel == Color.BLUE || pixel == Color.CYAN) return "tide-tables";
        if (pixel == Color.GREEN) return "trail-notes";
        throw new AssertionError("unknown ad image colour " + Integer.toHexString(pixel));
    }

    /** Volley and the image download deliver on the main looper. */
    private void waitForAd() throws InterruptedException {
        // Ten-second ceiling, so a missing ad fails on the visibility assertion instead of hanging
        // the test.
        long end = System.currentTimeMillis() + 10000;
        while (holder.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            // idle() runs the callbacks already posted to the main looper, and the sleep gives the
            // network threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, holder.getVisibility());
    }
}
