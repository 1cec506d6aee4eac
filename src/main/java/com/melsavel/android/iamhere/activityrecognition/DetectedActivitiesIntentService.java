package com.melsavel.android.iamhere.activityrecognition;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class DetectedActivitiesIntentService extends IntentService {


    private static final String TAG = DetectedActivitiesIntentService.class.getSimpleName();

    public DetectedActivitiesIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if(result != null) {
            //Get the list of the probable activities associated with the current state of the
            // device. Each activity is associated with a confidence level, which is an int between
            // 0 and 100.
            List<DetectedActivity> detectedActivities = result.getProbableActivities();

            for (DetectedActivity activity : detectedActivities) {
                handleUserActivity(activity.getType(), activity.getConfidence());
            }
        }
    }

    /**
     * Process detected activity
     * @param type detected activity type
     * @param confidence level of confidence
     */
    private void handleUserActivity(int type, int confidence) {
        //print info about detected activity
        String message = AHelper.getMessage(getApplicationContext(), type, confidence);
        Log.d(TAG, message);

        if (confidence > ActivityConstants.CONFIDENCE) {
            if (!AHelper.weAreMoving(type)) {
                //stop background service
                pauseMainBackgroundService();
            } else {
                //start background service
                startMainBackgroundService(AHelper.changedActivity(type));
            }

            AHelper.lastActivityType = type;//save this for next comparision
        }
    }

    /**
     * Disable/pause background service
     */
    private void pauseMainBackgroundService() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ActivityConstants.stopCollectingBroadcast);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Enable background service
     */
    private void startMainBackgroundService(boolean activityChanged) {
        Intent broadcastIntent = new Intent();
        if (activityChanged) {
            broadcastIntent.putExtra("changedActivity", true);
        }
        broadcastIntent.setAction(ActivityConstants.restartCollectingBroadcast);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
