package com.melsavel.android.iamhere;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.regression.LinearRegression;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The speed that LinearRegression finds in SpeedStack's samples, and the time to the nearest zone
 * that GeofenceController.timeToStop gives with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedAndDistanceTest {

    private long now;

    @Before
    public void setUp() throws Exception {
        // SpeedStack is a process-wide singleton; each test starts from an empty one.
        Field instance = SpeedStack.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        GeofenceController.getInstance(RuntimeEnvironment.getApplication()).clear();
        now = System.currentTimeMillis();
    }

    /**
     * Adds the speeds, the last one now and each earlier one stepSeconds before the next.
     */
    private void addSpeeds(int stepSeconds, double... speeds) {
        for (int i = 0; i < speeds.length; i++) {
            long age = (long) (speeds.length - 1 - i) * stepSeconds * 1000;
            SpeedStack.getInstance().addSpeed(speeds[i], now - age);
        }
    }

    @Test
    public void processPredictsTheSpeedForNowFromTheLineThroughTheSamples() {
        addSpeeds(10, 4, 5, 7, 7, 8);

        // Least squares over t = -40..0 s: mean 6.2 at t = -20 and slope 0.1, so 8.2 now.
        assertEquals(8.2, LinearRegression.process(), 0.05);
    }

    @Test
    public void processTakesTheHighestSpeedWhileSamplesAreTooFewAndFallsBackWithoutSpeed() {
        assertEquals(Constants.SPEED_WHEN_SPEED_IS_ZERO, LinearRegression.process(), 0);
        addSpeeds(1, 7, 9, 8, 6);
        assertEquals(9, LinearRegression.process(), 0);

        SpeedStack.getInstance().getSpeedList().clear();
        // Braking to a halt: the line through 10, 4, 2, 1 and 0.5 reaches -0.9 m/s now.
        addSpeeds(1, 10, 4, 2, 1, 0.5);
        assertEquals(Constants.SPEED_WHEN_SPEED_IS_ZERO, LinearRegression.process(), 0);
    }

    @Test
    public void aPeakPushedOutOfTheWindowNoLongerCounts() {
        // 3.3 has no exact float, and it is the first and highest of 121 samples.
        double[] speeds = new double[121];
        Arrays.fill(speeds, 1);
        speeds[0] = 3.3;
        addSpeeds(1, speeds);

        assertEquals(1, SpeedStack.getInstance().getSpeedForCalculation(0), 0.001);
    }

    @Test
    public void timeToStopIsHalfTheTravelTimeToTheNearestEdge() throws Exception {
        MapAnnotation annotation = new MapAnnotation();
        annotation.AddPoint(new GeoPoint(44.800, 20.460));
        annotation.AddPoint(new GeoPoint(44.800, 20.470));
        annotation.AddPoint(new GeoPoint(44.810, 20.470));
        annotation.AddPoint(new GeoPoint(44.810, 20.460));
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(annotation);
        zone.setName("Work");
        zone.type = ComplexGeofence.GeofenceType.Recurring;
        GeofenceController controller = GeofenceController.getInstance(RuntimeEnvironment.getApplication());
        controller.addComplexGeofence(RuntimeEnvironment.getApplication(), zone, null);
        addSpeeds(1, 10, 10, 10, 10, 10);

        // 0.0135 degrees north of the north edge is about 1501 m: 150 s at 10 m/s.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.8235);
        location.setLongitude(20.465);
        assertEquals(75, controller.timeToStop(location));

        // About 170 m away the zone is within a minute, so collecting goes on.
        location.setLatitude(44.8115);
        assertEquals(-1, controller.timeToStop(location));

        // A first fix as tracking starts, at 25 m/s: the zone is a minute away, so no sleep.
        SpeedStack.getInstance().getSpeedList().clear();
        addSpeeds(1, 25);
        location.setLatitude(44.8235);
        assertEquals(-1, controller.timeToStop(location));
    }
}
