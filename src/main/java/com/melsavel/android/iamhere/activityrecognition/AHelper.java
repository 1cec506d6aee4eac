/*
 * Static helpers for tracking: labels for activity types, starting and stopping the recognition
 * and location services together, and deciding whether a new activity counts as a change. The
 * decision compares each new type with lastActivityType, static state shared by every caller and
 * updated on every call. Types STILL, UNKNOWN and TILTING count as low activity; the others are
 * ranked by activitiesInOrder. Each decision is also appended to the activity log through
 * FilesHelper.
 */
package com.melsavel.android.iamhere.activityrecognition;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.DetectedActivity;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.activity_recognition.ActivityRecognitionService;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.location.LocationUpdatesService;
import com.melsavel.android.iamhere.motionchange.FilesHelper;

public class AHelper {
    /**
     * Starts at ON_FOOT, so a first report of ON_FOOT counts as no change.
     */
    public static int lastActivityType = DetectedActivity.ON_FOOT;
    public static boolean weAreAlwaysMoving = false;

    /**
     * Ranks moving types from slowest to fastest; a move up this list counts as a change.
     */
    private static int[] activitiesInOrder = {DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE};

    public static String getMessage(Context context, int detectedActivityType, int confidence) {
        return getLabel(context, detectedActivityType) + ", Confidence: " + confidence;
    }

    private static String getLabel(Context context, int detectedActivityType) {
        // Types with no matching case keep this fixed English text instead of a resource string.
        String label = "Unknown";
        switch (detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                label = context.getString(R.string.activity_on_bicycle);
                break;
            case DetectedActivity.ON_FOOT:
                label = context.getString(R.string.activity_on_foot);
                break;
            case DetectedActivity.RUNNING:
                label = context.getString(R.string.activity_running);
                break;
            case DetectedActivity.IN_VEHICLE:
                label = context.getString(R.string.activity_in_vehicle);
                break;
            case DetectedActivity.TILTING:
                label = context.getString(R.string.activity_tilting);
                break;
            case DetectedActivity.WALKING:
                label = context.getString(R.string.activity_walking);
                break;
            case DetectedActivity.STILL:
                label = context.getString(R.string.activity_still);
                break;
            case DetectedActivity.UNKNOWN:
                label = context.getString(R.string.activity_unknown);
                break;
        }
        return label;
    }

    public static void startTracking(Context context) {
        ComponentName cn = new ComponentName(context.getPackageName(), ActivityRecognitionService.class.getName());
        // The recognition service is started with plain startService on every version; its
        // onStartCommand still promotes it to the foreground.
        context.startService((new Intent()).setComponent(cn).setAction(Constants.startCollectingAction));

        startService(context);
    }

    private static void startService(Context context) {
        ComponentName cn = new ComponentName(context.getPackageName(), LocationUpdatesService.class.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a service started this way must call startForeground shortly
            // afterwards or the system stops it.
            context.startForegroundService((new Intent()).setComponent(cn).setAction(Constants.startCollectingAction));
        } else {
            context.startService((new Intent()).setComponent(cn).setAction(Constants.startCollectingAction));
        }
    }

    public static void stopTracking(Context context) {
        // Stopping ActivityRecognitionService runs its onDestroy, which also stops and unbinds the
        // location service when connected.
        context.stopService(new Intent(context, ActivityRecognitionService.class));
        context.stopService(new Intent(context, LocationUpdatesService.class));
    }

    public static boolean changedActivity(int currentType) {
        boolean changed;

        if (lastActivityType == currentType){
            lastActivityType = currentType;
            FilesHelper.appendActivityRecognitionLog("Activity not changed");
            return false;
        }

        FilesHelper.appendActivityRecognitionLog("Activity changed");

        // Rising from rest to motion: STILL then WALKING returns true.
        if (!isLowActivity(currentType) && isLowActivity(lastActivityType)) {
            changed = true;
            lastActivityType = currentType;
            FilesHelper.appendActivityRecognitionLog("Activity changed");
            return changed;
        }

        // Moving among STILL, UNKNOWN and TILTING is never a change.
        if (isLowActivity(currentType) && isLowActivity(lastActivityType)) {
            changed = false;
            lastActivityType = currentType;
            FilesHelper.appendActivityRecognitionLog("Activity not changed");
            return changed;
        }

        if (!isLowActivity(currentType) && (!isLowActivity(lastActivityType))) {
            // Example: WALKING, index 1, then IN_VEHICLE, index 4, returns true; the reverse
            // returns false.
            if (foundIndex(lastActivityType) < foundIndex(currentType)){
                changed = true;
            } else {
                changed = false;
            }

            lastActivityType = currentType;
            if (changed) {
                FilesHelper.appendActivityRecognitionLog("Activity changed");
            } else {
                FilesHelper.appendActivityRecognitionLog("Activity not changed");
            }

            return changed;
        }

        // Only moving to rest from motion remains here, such as WALKING then STILL, and it returns
        // false.
        lastActivityType = currentType;
        return false;
    }

    private static int foundIndex(int currentType) {
        for (int i = 0; i < activitiesInOrder.length; i++) {
            if (activitiesInOrder[i] == currentType) {
                return i;
            }
        }
        // Types missing from the list rank below ON_FOOT, so any listed moving type after them
        // counts as a rise.
        return -1;
    }

    private static boolean isLowActivity(int activityType) {
        // With the library's codes this holds for STILL, UNKNOWN and TILTING only; it excludes
        // WALKING and RUNNING, whose codes are higher.
        return activityType > DetectedActivity.ON_FOOT && activityType <= DetectedActivity.TILTING;
    }

    public static boolean weAreMoving(int currentType) {
        boolean moving;

        // UNKNOWN counts as moving here even though changedActivity treats it as low activity.
        if ((currentType != DetectedActivity.STILL) && (currentType != DetectedActivity.TILTING)) {
            moving = true;
        } else {
            moving = false;
        }

        return moving;
    }
}
