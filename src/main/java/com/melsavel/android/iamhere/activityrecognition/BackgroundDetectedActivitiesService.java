/*
 * Registers for activity recognition updates, which are delivered through a PendingIntent to
 * DetectedActivitiesIntentService. It also binds to BackgroundUpdateService and uses that bound
 * instance to start, restart or suspend location collecting. Four receivers react to broadcasts,
 * including the start and stop broadcasts that DetectedActivitiesIntentService sends. They update
 * the weAreMoving flag, stop tracking, or refresh a timer that holds weAreAlwaysMoving true for
 * Constants.movingTimeOut. Both flags decide whether a location provider change restarts or
 * suspends collecting. onCreate sets up the timer, updates, binding and receivers in that order,
 * and onDestroy tears them down.
 */
package com.melsavel.android.iamhere.activityrecognition;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.melsavel.android.iamhere.BackgroundUpdateService;
import com.melsavel.android.iamhere.GeofenceController;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.motionchange.FilesHelper;

/**
 * Silences lint's missing-permission warning for the activity recognition calls below; no runtime
 * permission check is made in this class.
 */
@SuppressWarnings("MissingPermission")
public class BackgroundDetectedActivitiesService extends Service {

    private static final String TAG = BackgroundDetectedActivitiesService.class.getSimpleName();
    /**
     * Set true by StartCollectingReceiver and false by StopCollectingReceiver; together with
     * weAreAlwaysMoving it lets restartMainBackgroundServiceConnectivity restart collecting.
     */
    private boolean weAreMoving = false;

    private boolean gpsEnabled = true;

    private ActivityRecognitionClient mActivityRecognitionClient;
    private Intent mIntentService;
    /**
     * The same PendingIntent object is passed to both requestActivityUpdates and
     * removeActivityUpdates, so onDestroy unregisters exactly the updates registered in onCreate.
     */
    private PendingIntent mPendingIntent;


    //main service
    private boolean mIsBound;
    /**
     * Built by setupServiceConnection and reused in onDestroy for unbinding, so it must exist
     * before doBindService runs.
     */
    private ServiceConnection mConnection;
    /**
     * Stays null until onServiceConnected fires asynchronously after binding, and returns to null
     * on an unexpected disconnect; every user in this class checks it for null first.
     */
    private BackgroundUpdateService mBoundService;

    /**
     * Each receiver field is non-null exactly while it is registered, and the register and
     * unregister methods use that as their marker.
     */
    private StartCollectingReceiver startCollectingReceiver;
    private StopCollectingReceiver stopCollectingReceiver;
    private StopTrackingReceiver stopTrackingReceiver;
    private GeofenceEditedReceiver geofenceEditedReceiver;

    /**
     * Returned from onBind so that clients in the same process can reach this instance through
     * LocalBinder.getServerInstance.
     */
    private final IBinder mBinder = new LocalBinder(); // Binder given to clients

    /**
     * True for Constants.movingTimeOut after each refreshAlwaysMovingTimer call and mirrored into
     * AHelper.weAreAlwaysMoving so that other classes see the same value.
     */
    boolean weAreAlwaysMoving = false;



    // While the phone is moving, wait Constants.movingTimeOut before running mAlwaysMovingTask
    // If the phone still moving, remove callback, put again on handler and continue the waiting
    private Handler mAlwaysMovingTimerHandler;
    /**
     * Runs only if no refresh happened during the timeout, and clears both copies of the
     * always-moving flag.
     */
    Runnable mAlwaysMovingTask = new Runnable() {
        @Override
        public void run() {
            weAreAlwaysMoving = false;
            AHelper.weAreAlwaysMoving = false;
            Log.d(TAG, "mAlwaysMovingTask()");
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        mActivityRecognitionClient = new ActivityRecognitionClient(this);
        mIntentService = new Intent(this, DetectedActivitiesIntentService.class);

        // With the same intent and request code 1, getService hands back a matching PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces its extras instead of creating a second one.
        mPendingIntent = PendingIntent.getService(this, 1, mIntentService, PendingIntent.FLAG_UPDATE_CURRENT);


        // Starts the service in the always-moving state, so collecting can be restarted during the
        // first timeout even before any activity is detected.
        refreshAlwaysMovingTimer();

        requestActivityUpdates();

        // Must come before doBindService, because bindService needs the non-null mConnection.
        setupServiceConnection();
        doBindService();

        registerBroadcastReceivers();

        FilesHelper.appendActivityRecognitionLog("BackgroundDetectedActivitiesService onCreate");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand()");
        FilesHelper.appendActivityRecognitionLog("BackgroundDetectedActivitiesService onStartCommand");
        // After being killed, the service is recreated and onStartCommand may get a null intent;
        // this is harmless because the intent is not read here.
        return START_STICKY;
    }

    /**
     * Sets both flags to true, then removes any pending reset before posting a new one, so only
     * one reset is queued and the timeout counts from the latest call. Example with timeout T:
     * calls at 0 and at T/2 cancel the first reset, and the flags clear at 1.5T. The handler is
     * created lazily on the calling thread, which is the main thread because onCreate calls this
     * first.
     */
    public void refreshAlwaysMovingTimer() {
        weAreAlwaysMoving = true;
        AHelper.weAreAlwaysMoving = true;
        FilesHelper.appendActivityRecognitionLog("refreshAlwaysMovingTimer()");
        Log.i(TAG, "refreshAlwaysMovingTimer()");
        //stop previous task
        if(mAlwaysMovingTimerHandler == null) {
            mAlwaysMovingTimerHandler = new Handler();
        }
        mAlwaysMovingTimerHandler.removeCallbacks(mAlwaysMovingTask);
        mAlwaysMovingTimerHandler.postDelayed(mAlwaysMovingTask, Constants.movingTimeOut);
    }


    /**
     * Registers for activity recognition updates using
     * {@link ActivityRecognitionClient#requestActivityUpdates(long, PendingIntent)}
     * Registers success and failure callbacks.
     */
    private void requestActivityUpdates() {
        // Both listeners are empty, so a failed registration goes unnoticed and no detected
        // activities ever arrive.
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(ActivityConstants.DETECTION_INTERVAL_IN_MILLISECONDS, mPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Removes activity recognition updates using
     * {@link ActivityRecognitionClient#removeActivityUpdates(PendingIntent)}. Registers success and
     * failure callbacks.
     */
    private void removeActivityUpdates() {
        Task<Void> task = mActivityRecognitionClient.removeActivityUpdates(
                mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        FilesHelper.appendActivityRecognitionLog("BackgroundDetectedActivitiesService onDestroy");
        Log.d(TAG, "onDestroy");
        // Teardown order: stop activity updates, unbind, unregister receivers, then cancel the
        // pending reset so the runnable does not run after destruction.
        removeActivityUpdates();
        // An explicit unbind does not trigger onServiceDisconnected, so mBoundService keeps its
        // last value here.
        unbindService(mConnection);

        unregisterBroadcastReceivers();

        if(mAlwaysMovingTimerHandler != null) {
            mAlwaysMovingTimerHandler.removeCallbacks(mAlwaysMovingTask);
        }
    }

    /**
     * Lets a client in the same process get this service object directly, with no IPC.
     */
    public class LocalBinder extends Binder {
        public BackgroundDetectedActivitiesService getServerInstance() {
            return BackgroundDetectedActivitiesService.this;
        }
    }

    /**
     * A non-null provider restarts collecting only when the bound service exists, either moving
     * flag is set and GPS is enabled; when neither flag is set, collecting is suspended instead. A
     * null provider always suspends, if bound. Example: provider "network", weAreMoving false,
     * timer still running: collecting restarts. Any exception is printed and swallowed.
     */
    public void restartMainBackgroundServiceConnectivity(String locationProvider) {
        Log.d(TAG, "restartMainBackgroundServiceConnectivity");
        try {
            if (locationProvider != null) {
                //start background service
                if (mBoundService != null && (weAreMoving || weAreAlwaysMoving)) {
                    if (mBoundService.isGpsEnabled()) {
                        //restart collecting if is already collecting
                        mBoundService.restartCollecting(locationProvider);
                        FilesHelper.appendActivityRecognitionLog("restartCollecting :) " + locationProvider);
                        Log.d(TAG, "restartCollecting :) " + locationProvider);
                    } else {
                        FilesHelper.appendActivityRecognitionLog("restartCollecting - gps not enabled ");
                        Log.d(TAG, "restartCollecting - gps not enabled");
                    }
                } else if (mBoundService == null) {
                    FilesHelper.appendActivityRecognitionLog("restart - bound service null :(");
                    Log.d(TAG, "restart - bound service null :(");
                } else if ((!weAreMoving && !weAreAlwaysMoving)) {
                    FilesHelper.appendActivityRecognitionLog("restart - not moving :(");
                    Log.d(TAG, "restart - not moving :(");
                    mBoundService.suspendCollecting();
                }

            } else {//stop background service
                if(mBoundService != null) {
                    mBoundService.suspendCollecting();
                    FilesHelper.appendActivityRecognitionLog("stopCollecting :)");
                    Log.d(TAG, "stopCollecting :)");
                } else {
                    FilesHelper.appendActivityRecognitionLog("stop collecting - bound service null :(");
                    Log.d(TAG, "stopCollecting - bound service null :(");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing unless GeofenceController reports at least one active geofence and the bound
     * service exists. The provider is switched before startCollecting, so collecting starts with
     * it; a null provider keeps the current one.
     */
    public void startMainBackgroundService(String locationProvider) {
        int activeGeofences = GeofenceController.getInstance(getApplicationContext()).getActiveGeofencesSize();

        //some geofence is active
        if (activeGeofences > 0) {
            //start background service
            if (mBoundService != null) {
                if (locationProvider != null) {
                    mBoundService.changeLocationProvider(locationProvider);
                }
                mBoundService.startCollecting();

                Log.d(TAG, "startMainBackgroundService");
                FilesHelper.appendActivityRecognitionLog("startMainBackgroundService");
            }
        }
    }

    private void setupServiceConnection() {
        Log.d(TAG, "setupServiceConnection");
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                //When service is connected
                mBoundService = ((BackgroundUpdateService.LocalBinder) service).getServerInstance();
                Log.d(TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                //This is called when the connection with the service has been
                //unexpectedly disconnected. It is not called if the service
                //is explicitly stopped with the unbind method.
                mBoundService = null;
                mIsBound = false;
                Log.d(TAG, "onServiceDisconnected");
            }
        };
    }

    private void doBindService() {
        //bind the background update service using the intent and the connection created above
        Log.d(TAG, "doBindService");
        // BIND_AUTO_CREATE creates BackgroundUpdateService if it is not running. mIsBound is set
        // right away, while mBoundService stays null until the connection callback arrives.
        bindService(new Intent(this,
                        BackgroundUpdateService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Registers all receivers of this service
     */
    private void registerBroadcastReceivers() {
        // The null checks keep repeated calls from registering a receiver twice. Registration uses
        // the application context, so unregistering must use that same context. A broadcast with
        // no categories still matches these filters despite CATEGORY_DEFAULT.
        if (startCollectingReceiver == null) {
            startCollectingReceiver = new StartCollectingReceiver();
            IntentFilter intentFilterStartCollecting =
                    new IntentFilter(ActivityConstants.restartCollectingBroadcast);
            intentFilterStartCollecting.addCategory(Intent.CATEGORY_DEFAULT);
            getApplicationContext().registerReceiver(startCollectingReceiver,
                    intentFilterStartCollecting);
            Log.d(TAG, "Start collecting receiver registered");
        }

        if (stopCollectingReceiver == null) {
            stopCollectingReceiver = new StopCollectingReceiver();
            IntentFilter intentFilterStopCollecting =
                    new IntentFilter(ActivityConstants.stopCollectingBroadcast);
            intentFilterStopCollecting.addCategory(Intent.CATEGORY_DEFAULT);
            getApplicationContext().registerReceiver(stopCollectingReceiver,
                    intentFilterStopCollecting);
            Log.d(TAG, "Stop collecting receiver registered");
        }

        if (stopTrackingReceiver == null) {
            stopTrackingReceiver = new StopTrackingReceiver();
            IntentFilter intentFilterStopTracking =
                    new IntentFilter(ActivityConstants.stopTrackingBroadcast);
            intentFilterStopTracking.addCategory(Intent.CATEGORY_DEFAULT);
            getApplicationContext().registerReceiver(stopTrackingReceiver,
                    intentFilterStopTracking);
            Log.d(TAG, "Stop tracking receiver registered");
        }

        if (geofenceEditedReceiver == null) {
            geofenceEditedReceiver = new GeofenceEditedReceiver();
            IntentFilter intentFilterGeofenceEdited =
                    new IntentFilter(ActivityConstants.geofenceEditedBrodacast);
            intentFilterGeofenceEdited.addCategory(Intent.CATEGORY_DEFAULT);
            getApplicationContext().registerReceiver(geofenceEditedReceiver,
                    intentFilterGeofenceEdited);
            Log.d(TAG, "Geofence edited receiver registered");
        }
    }

    /**
     * Unregisters all receivers
     */
    private void unregisterBroadcastReceivers() {
        if (startCollectingReceiver != null) {
            // Clearing each field prevents a second unregister, which would throw
            // IllegalArgumentException, and allows registration again.
            getApplicationContext().unregisterReceiver(startCollectingReceiver);
            startCollectingReceiver = null;
        }

        if (stopCollectingReceiver != null) {
            getApplicationContext().unregisterReceiver(stopCollectingReceiver);
            stopCollectingReceiver = null;
        }

        if (stopTrackingReceiver != null) {
            getApplicationContext().unregisterReceiver(stopTrackingReceiver);
            stopTrackingReceiver = null;
        }

        if (geofenceEditedReceiver != null) {
            getApplicationContext().unregisterReceiver(geofenceEditedReceiver);
            geofenceEditedReceiver = null;
        }
    }

    private class StartCollectingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set before the null check, so even without a bound service, later
            // provider changes see the device as moving.
            weAreMoving = true;
            Log.d(TAG, "StartCollectingReceiver on onReceive");
            FilesHelper.appendActivityRecognitionLog("StartCollecting onReceive");
            // Only the presence of the extra matters; DetectedActivitiesIntentService adds it when
            // the detected activity changed.
            boolean activityChanged = intent.hasExtra("changedActivity");

            //start background service
            if (mBoundService != null) {
                // A changed activity forces a restart even when GPS is off; passing null keeps the
                // current provider.
                if (mBoundService.isGpsEnabled() || activityChanged) {
                    //restart collecting if is already collecting
                    mBoundService.restartCollecting(null);

                    if(activityChanged) {
                        FilesHelper.appendActivityRecognitionLog("ChangedActivity, restart collecting");
                    }

                    FilesHelper.appendActivityRecognitionLog("Gps enabled, restart collecting");

                    Log.d(TAG, "Gps enabled, restart collecting");
                } else {
                    FilesHelper.appendActivityRecognitionLog("Gps disabled, NO collecting");
                    Log.d(TAG, "Gps disabled, NO collecting");
                }
            }
        }
    }

    private class StopCollectingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only weAreMoving is cleared, so while the always-moving timer runs, a provider
            // change can still restart collecting.
            weAreMoving = false;
            Log.d(TAG, "StopCollectingReceiver on onReceive");
            FilesHelper.appendActivityRecognitionLog("StopCollecting onReceive");
            if(mBoundService != null) {
                mBoundService.suspendCollecting();
            } else {
                Log.d(TAG, "StopCollecting onReceive, service null");
            }
        }
    }

    private class StopTrackingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "StopTrackingReceiver onReceive");
            FilesHelper.appendActivityRecognitionLog("StopTrackingReceiver onReceive");
            // Tracking stops through AHelper, using the receiver's context.
            AHelper.stopTracking(context); //stop this service
        }
    }

    private class GeofenceEditedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "GeofenceEditedReceiver onReceive");
            FilesHelper.appendActivityRecognitionLog("GeofenceEditedReceiver onReceive");

            //we will wait for another Constants.movingTimeOut
            // don't stop receiving changeLocationProvider messages
            refreshAlwaysMovingTimer();

        }
    }
}
