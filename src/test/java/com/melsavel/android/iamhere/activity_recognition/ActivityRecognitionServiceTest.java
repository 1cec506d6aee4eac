/*
 * Runs the real tracking service and the activity-recognition service together under Robolectric.
 * setUp starts LocationUpdatesService with the collecting action and registers its binder for its
 * component, so ActivityRecognitionService binds to that same instance. Each test then feeds
 * detected activities through DetectedActivitiesIntentService and checks whether GPS requests are
 * still held by the shadow LocationManager. Play services replies on background loopers, so every
 * step drains those loopers and the main looper before it asserts anything.
 */
package com.melsavel.android.iamhere.activity_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.location.LocationUpdatesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Detected activities, as Play services hands them to DetectedActivitiesIntentService, pause and
 * resume the location updates of the tracking service that ActivityRecognitionService is bound to.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {

    /**
     * detect places the serialized result under this extra key, and the intent service reads the
     * result from the intent under it.
     */
    private static final String RESULT_EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private Application app;
    private ShadowLocationManager locations;
    private DetectedActivitiesIntentService detector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));

        // The tracking service must exist before the recognition service is created, because the
        // recognition service's bind has to receive this binder and not a new service.
        Intent start = new Intent(app, LocationUpdatesService.class).setAction(Constants.startCollectingAction);
        LocationUpdatesService tracking =
                Robolectric.buildService(LocationUpdatesService.class, start).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), tracking.onBind(start));

        Robolectric.buildService(ActivityRecognitionService.class).create();
        // Drained before the detector is built so that the recognition service's setup has
        // settled; the main-looper idle at the end then delivers the service connection.
        awaitPlayServices();
        detector = Robolectric.buildIntentService(DetectedActivitiesIntentService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play services answers on its own looper thread; each step waits for it, so none races it. */
    private static void awaitPlayServices() {
        // Every live looper except the main one is idled; loopers whose thread has ended are
        // skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private void detect(int type) {
        // Serialized into the intent as Play services delivers it.
        Intent intent = new Intent(app, DetectedActivitiesIntentService.class);
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(
                new DetectedActivity(type, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()),
                intent, RESULT_EXTRA);
        // Called directly on the built service instead of through startService, so the intent is
        // handled on this thread; the idle that follows runs whatever the handling posted to the
        // main looper.
        detector.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean updatesRequested() {
        // GPS counts as requested while the shadow holds at least one request for that provider.
        return !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void stillPausesUpdatesAfterTheDelayAndWalkingResumesThem() {
        assertTrue(updatesRequested());

        // One STILL plus 44 s leaves updates on. The second STILL does not restart the wait,
        // because one more second, 45 s after the first STILL, pauses them. So the delay runs from
        // the first STILL and lies above 44 s and at most 45 s.
        detect(DetectedActivity.STILL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        detect(DetectedActivity.STILL);
        assertTrue(updatesRequested());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(updatesRequested());

        // WALKING requests updates again at once, with no idle needed.
        detect(DetectedActivity.WALKING);
        assertTrue(updatesRequested());
    }

    @Test
    public void aServiceDestroyedBeforeItsConnectionUnbindsIt() {
        // Built but not created, so onCreate and onDestroy can be called by hand with no
        // main-looper idle between them.
        ActivityRecognitionService service = Robolectric.buildService(ActivityRecognitionService.class).get();
        // Both run before the main looper hands the service its connection.
        service.onCreate();
        awaitPlayServices();
        service.onDestroy();
        awaitPlayServices();

        // Exactly one unbound connection shows that onDestroy released the bind made in onCreate.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
