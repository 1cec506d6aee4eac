/*
 * Names for activity broadcasts, collection control actions and the location provider key, plus a
 * 10-second detection interval and a confidence cutoff of 70 for this package's recognition code.
 */
package com.melsavel.android.iamhere.activityrecognition;

public class ActivityConstants {
    public static final String BROADCAST_DETECTED_ACTIVITY = "activity_intent";
    static final long DETECTION_INTERVAL_IN_MILLISECONDS = 10 * 1000;
    public static final String stopCollecting = "stopCollecting";
    public static final String restartCollecting = "restartCollecting";

    public static final String stopCollectingBroadcast = "stopCollectingBr";
    public static final String restartCollectingBroadcast = "restartCollectingBr";
    public static final String geofenceEditedBrodacast = "geofenceEditedBr";
    public static final String stopTrackingBroadcast = "stopTrackingBr";
    public static final String locationProvider = "locationProvider";
    /**
     * On the 0 to 100 confidence scale; stricter than the 50 used in ActivityRecognitionConstants.
     */
    public static final int CONFIDENCE = 70;
}
