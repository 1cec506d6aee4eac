/*
 * Shared settings for the activity-recognition package: the detection rate, the confidence cutoff
 * and stillness delay that gate location updates, the broadcast action linking detector and
 * receiver, and a flag for per-detection notifications.
 */
package com.melsavel.android.iamhere.activity_recognition;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionConstants {
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 20 * 1000;
    /**
     * Detections below 50 on the 0 to 100 confidence scale are dropped before any broadcast is
     * sent.
     */
    public static final int CONFIDENCE = 50;
    /**
     * A run of STILL reports must last this long, 45 seconds, before location updates are removed.
     */
    public final static long DELAY_TIME = 45 * 1000;
    public static final String broadcastAction = "sendType";
    public static final int[] MONITORED_ACTIVITIES = {
            DetectedActivity.STILL,
            DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.TILTING,
            DetectedActivity.UNKNOWN
    };

    public static boolean showActivityNotification = false;
}
