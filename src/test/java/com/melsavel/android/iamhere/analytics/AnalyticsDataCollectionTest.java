/*
 * Replaces FirebaseAnalytics.logEvent with a recording shadow, and instruments the Firebase
 * analytics package so that the shadow takes effect. With a network active,
 * AnalyticsDataCollection.addItem must log one event named by the data's first argument, with its
 * action and value in the bundle. With no active network it must log nothing.
 */
package com.melsavel.android.iamhere.analytics;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * addItem and what reaches the served FirebaseAnalytics.logEvent, online and offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsDataCollectionTest.LoggedEvents.class,
        instrumentedPackages = "com.google.firebase.analytics")
public class AnalyticsDataCollectionTest {

    /** Records each logEvent call that the app makes on FirebaseAnalytics. */
    @Implements(FirebaseAnalytics.class)
    public static class LoggedEvents {
        /**
         * These lists are static because Robolectric creates shadow instances itself, and setUp
         * clears them before each test. They are filled together, so the same index pairs an event
         * name with its parameters.
         */
        static final List<String> names = new ArrayList<>();
        static final List<Bundle> bundles = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            names.add(name);
            bundles.add(params);
        }
    }

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LoggedEvents.names.clear();
        LoggedEvents.bundles.clear();
    }

    @Test
    public void onlineAddItemLogsTheEventWithItsCategoryAndBundle() {
        // Robolectric's default connectivity reports an active network, so this call takes the
        // online path.
        AnalyticsDataCollection.getInstance().addItem(new AnalyticsData("zones_statistics_v_29", "ZONE_REUSED", 4, ""), context);

        assertEquals(1, LoggedEvents.names.size());
        assertEquals("zones_statistics_v_29", LoggedEvents.names.get(0));
        // The second argument becomes the bundle's action string and the third its value, read
        // back as a long: 4 here.
        assertEquals("ZONE_REUSED", LoggedEvents.bundles.get(0).getString("action"));
        assertEquals(4, LoggedEvents.bundles.get(0).getLong("value"));
    }

    @Test
    public void offlineAddItemLogsNothing() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how this test puts the device offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        AnalyticsDataCollection.getInstance().addItem(new AnalyticsData("zones_statistics_v_29", "WHILE_OFFLINE", 1, ""), context);

        assertTrue(LoggedEvents.names.isEmpty());
    }
}
