package com.melsavel.android.iamhere;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melsavel.android.iamhere.activityrecognition.AHelper;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.motionchange.FilesHelper;
import com.melsavel.android.iamhere.transition_strategy.TransitionHelper;

/**
 * Takes location updates and checks them against the active zones: on an entry or an exit the
 * zone's message is sent as the zone's settings say. Between readings, collecting sleeps for as
 * long as the nearest zone is out of reach at the present speed.
 */
@SuppressWarnings("MissingPermission")
public class BackgroundUpdateService extends Service implements LocationListener {

    private static final String TAG = BackgroundUpdateService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder(); // Binder given to clients

    private LocationManager locationManager;
    private String locationProvider = LocationManager.GPS_PROVIDER;

    /* true while location updates are requested */
    protected boolean collecting = false;
    /* true while collecting sleeps until the nearest zone can be reached */
    protected boolean sleeping = false;

    private Handler sleepHandler = new Handler();
    private final Runnable wakeUpTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "wakeUpTask()");
            startCollecting();
        }
    };

    public class LocalBinder extends Binder {
        public BackgroundUpdateService getServerInstance() {
            return BackgroundUpdateService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        suspendCollecting();
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Requests updates on the chosen provider every Constants.UPDATE_INTERVAL. A sleep in progress
     * ends here.
     */
    public void startCollecting() {
        sleepHandler.removeCallbacks(wakeUpTask);
        sleeping = false;
        locationManager.removeUpdates(this);
        locationManager.requestLocationUpdates(locationProvider, Constants.UPDATE_INTERVAL, 0, this);
        collecting = true;
        FilesHelper.appendMainServiceLog("startCollecting " + locationProvider);
        Log.d(TAG, "startCollecting " + locationProvider);
    }

    /**
     * Stops the updates, and any sleep in progress, until collecting is started again.
     */
    public void suspendCollecting() {
        sleepHandler.removeCallbacks(wakeUpTask);
        sleeping = false;
        locationManager.removeUpdates(this);
        collecting = false;
        FilesHelper.appendMainServiceLog("suspendCollecting");
        Log.d(TAG, "suspendCollecting");
    }

    /**
     * @param provider the provider to use from now on, or null to keep the current one
     */
    public void restartCollecting(String provider) {
        if (provider != null) {
            changeLocationProvider(provider);
        }
        suspendCollecting();
        startCollecting();
    }

    /**
     * Takes effect when collecting is next started.
     */
    public void changeLocationProvider(String provider) {
        locationProvider = provider;
    }

    /**
     * Stops the updates for the given number of seconds, then starts them again.
     */
    private void sleep(int seconds) {
        locationManager.removeUpdates(this);
        collecting = false;
        sleeping = true;
        sleepHandler.removeCallbacks(wakeUpTask);
        sleepHandler.postDelayed(wakeUpTask, seconds * 1000L);
        Log.d(TAG, "sleep " + seconds + " s");
    }

    @Override
    public void onLocationChanged(Location location) {
        if (Constants.addToSpeedStack) {
            SpeedStack.getInstance().addSpeed(location.getSpeed(), location.getTime());
        }

        GeofenceController controller = GeofenceController.getInstance(getApplicationContext());
        for (ComplexGeofence zone : controller.getActiveGeofences()) {
            // Only zones with a positive type expire.
            if (zone.type.getValue() > 0 && zone.isExpired()) {
                zone.setOn(false);
                zone.recalculateExpirationDateString();
                controller.saveComplexGeofenceToPrefs(zone);
                Log.d(TAG, "Zone expired: " + zone.getName());
                continue;
            }

            // getAccuracyMeasure reads the size that getMeasure stores for the zone.
            zone.getMeasure();
            if (location.getAccuracy() > zone.getAccuracyMeasure()) {
                Log.d(TAG, "Inaccurate location for " + zone.getName() + ": " + location.getAccuracy());
                continue;
            }

            boolean inside = zone.IsLocationInGeofence(location.getLatitude(), location.getLongitude());
            int transition = zone.getTransitionHelper().addReading(inside);
            if (transition == TransitionHelper.ENTER && zone.getSendEnterSms()) {
                sendMessage(controller, zone, true);
            } else if (transition == TransitionHelper.EXIT && zone.getSendExitSms()) {
                sendMessage(controller, zone, false);
            }
        }

        if (!controller.haveActiveGeofences()) {
            Log.d(TAG, "No active zones, tracking stops");
            suspendCollecting();
            AHelper.stopTracking(getApplicationContext());
            return;
        }

        try {
            int seconds = controller.timeToStop(location);
            if (seconds > 0) {
                sleep(seconds);
            }
        } catch (Exception e) {
            FilesHelper.appendExceptionLog("timeToStop: " + e.getMessage());
            Log.e(TAG, "timeToStop", e);
        }
    }

    /**
     * Sends the zone's entering or exiting message; a one-time zone is then switched off and saved.
     */
    private void sendMessage(GeofenceController controller, ComplexGeofence zone, boolean enter) {
        Log.d(TAG, (enter ? "Enter " : "Exit ") + zone.getName());
        FilesHelper.appendSmsLog((enter ? "Enter " : "Exit ") + zone.getName());
        GeofenceNotifications.sendMeesage(zone, enter, getApplicationContext());
        if (zone.type == ComplexGeofence.GeofenceType.OneTime) {
            zone.setOn(false);
            controller.saveComplexGeofenceToPrefs(zone);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
