/*
 * Turns DetectedActivity type codes into localized labels from string resources, and builds a
 * label plus confidence line that DetectedActivitiesIntentService uses for logs and notifications.
 */
package com.melsavel.android.iamhere.activity_recognition;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.DetectedActivity;
import com.melsavel.android.iamhere.R;

public class ActivityRecognitionUtils {

    /**
     * Package-private; eight known types each map to their own string resource.
     */
    static String getActivityString(Context context, int detectedActivityType) {
        Resources resources = context.getResources();
        switch (detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return resources.getString(R.string.on_bicycle);
            case DetectedActivity.ON_FOOT:
                return resources.getString(R.string.on_foot);
            case DetectedActivity.RUNNING:
                return resources.getString(R.string.running);
            case DetectedActivity.IN_VEHICLE:
                return resources.getString(R.string.in_vehicle);
            case DetectedActivity.TILTING:
                return resources.getString(R.string.tilting);
            case DetectedActivity.WALKING:
                return resources.getString(R.string.walking);
            case DetectedActivity.STILL:
                return resources.getString(R.string.still);
            case DetectedActivity.UNKNOWN:
                return resources.getString(R.string.unknown);
            // Any other code is formatted into the unidentifiable_activity resource, so the raw
            // number appears in the text.
            default:
                return resources.getString(R.string.unidentifiable_activity, detectedActivityType);
        }
    }

    public static String getMessage(Context context, int detectedActivityType, int confidence) {
        // Example: a STILL type with confidence 80 gives the still label followed by ",
        // Confidence: 80".
        return getActivityString(context, detectedActivityType) + ", Confidence: " + confidence;
    }
}
