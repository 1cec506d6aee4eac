package com.melsavel.android.iamhere.activity_recognition;

import android.app.IntentService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.melsavel.android.iamhere.notifications.NotificationCreator;

import java.util.List;

/**
 * Receives activity recognition results through the PendingIntent on a worker thread. Each
 * probable activity at or above CONFIDENCE is rebroadcast locally.
 */
public class DetectedActivitiesIntentService extends IntentService {
    private static final String TAG = "DetectedActivitiesIS";
    private ServiceConnection mConnection;
    private boolean mIsBound;
    private boolean isRequestLocationStarted = false;

    /**
     * This constructor is required, and calls the super Intent-Service(String)
     * constructor with the name for a worker thread.
     */
    public DetectedActivitiesIntentService() {
        super(TAG);  // Use the TAG to name the worker thread.
    }

    /**
     * Calls Intent-Service to hand the recognition Intent. Broadcasts the detected{@link android.content.Intent} intent.
     *
     * @param intent containing {@link com.google.android.gms.location.ActivityRecognitionResult}
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Null when the intent carries no recognition result; nothing is then broadcast.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        if (result != null) {
            // Get the list of the probable activities associated with the current state of the
            // device. Each activity is associated with a confidence level, which is an int between
            // 0 and 100.
            List<DetectedActivity> detectedActivities = result.getProbableActivities();

            Log.i(TAG, "activities detected");

            for (DetectedActivity da : detectedActivities) {
                Log.i(TAG, ActivityRecognitionUtils.getActivityString(
                        getApplicationContext(),
                        da.getType()) + " " + da.getConfidence() + "%"
                );

                // Every probable activity is handled, so one result can produce several
                // broadcasts, in list order.
                handleActivity(da.getType(), da.getConfidence());
            }

        }
    }

    private void handleActivity(int type, int confidence) {
        // Inclusive threshold: with CONFIDENCE 50, a confidence of 50 is broadcast and 49 is not.
        if (confidence >= ActivityRecognitionConstants.CONFIDENCE) {
            Intent intentTo = new Intent();
            intentTo.setAction(ActivityRecognitionConstants.broadcastAction);
            // The key "type" must match what ActivityRecognitionReceiver reads.
            intentTo.putExtra("type", type);
            // Delivered only to receivers in this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentTo);

            String log = ActivityRecognitionUtils.getMessage(getApplicationContext(), type, confidence);
            writeLogToFile(log);
            Log.d(TAG, log);

            if (ActivityRecognitionConstants.showActivityNotification) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

                String text = ActivityRecognitionUtils.getMessage(getApplicationContext(), type, confidence);

                // A fixed id, so each new activity notification replaces the previous one.
                notificationManager.notify(NotificationCreator.getActivityNotificationId(),
                        NotificationCreator.getActivityNotification(getApplicationContext(), text));
            }
        }
    }

    public interface DetectedActivitiesServiceListener {
        void onActivityDetected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void writeLogToFile(String log) {
    }
}
