/*
 * Foreground service that couples activity recognition to location tracking. On creation it
 * registers a local receiver, asks the recognition client to report every 20 seconds to
 * DetectedActivitiesIntentService, and binds to LocationUpdatesService. That intent service
 * rebroadcasts each confident activity type, and the receiver here acts on it: STILL starts a
 * single 45-second countdown that ends location updates, while any other type cancels the
 * countdown and restarts them. The bound service reference, the isCounting flag and the handler
 * are the shared state, all touched on the main thread. onDestroy undoes each setup step.
 */
package com.melsavel.android.iamhere.activity_recognition;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.location.LocationUpdatesService;
import com.melsavel.android.iamhere.notifications.NotificationCreator;

public class ActivityRecognitionService extends Service {
    private final String TAG = "ActivityRecognitionSer";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the receiver and onDestroy
     * check it for null before use.
     */
    private LocationUpdatesService mBoundLocationService;
    private boolean mIsBound;
    private ServiceConnection mConnection;

    private LocalBinder mBinder;
    private ActivityRecognitionClient mActivityRecognitionClient;
    /**
     * Created while the service object is built on the main thread, so delayed runnables run there
     * too, alongside the local broadcast receiver; isCounting therefore needs no locking.
     */
    private Handler handler = new Handler();
    /**
     * True once a countdown is posted; it stays true after the runnable fires until a non-STILL
     * report clears it, so one unbroken STILL run posts at most one runnable.
     */
    private boolean isCounting = false;

    /**
     * Fires only after DELAY_TIME of STILL reports with no other type in between; the receiver or
     * onDestroy removes it otherwise.
     */
    final Runnable removeLocationUpdates = new Runnable() {
        public void run() {
            mBoundLocationService.removeUpdatingOfLocation();
            Log.d(TAG, "FROM RUNNABLE !!!");
        }
    };

    private ActivityRecognitionReceiver receiver;

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        writeLogToFile("onStartCommand");

        // Create notification
        Notification notification =
                NotificationCreator.getForegroundNotification(this, getString(R.string.notification_text));
        // Activity updates and binding are set up in onCreate, so a repeated start only reposts
        // the notification; START_NOT_STICKY keeps the system from recreating the service after it
        // is killed unless start requests are pending.
        startForeground(NotificationCreator.getForegroundNotificationId(), notification);
        return START_NOT_STICKY;
    }

    private void startActivityUpdates() {
        // Starts recognition of activities.
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(
                ActivityRecognitionConstants.DETECTION_INTERVAL_IN_MILLISECONDS,
                getActivityDetectionPendingIntent());

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                writeLogToFile("Request updates SUCCESS");
                Log.d(TAG, "Request updates SUCCESS");
            }
        });

        // A failure is only logged; nothing retries the request, so no broadcasts will reach the
        // receiver.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                writeLogToFile("Request updates FAIL " + e.getMessage());
                Log.d(TAG, "Request updates FAIL " + e.getMessage());
            }
        });
    }

    // Removes recognition of activities.
    private void removeActivityUpdates() {
        // Removal matches by PendingIntent, so this must produce one equal to the one used when
        // requesting.
        Task<Void> task = mActivityRecognitionClient.removeActivityUpdates(
                getActivityDetectionPendingIntent());
        task.addOnSuccessListener(result -> {
            writeLogToFile("Remove updates SUCCESS");
        });
        task.addOnFailureListener(e -> {
            Log.w(TAG, "Failed to enable activity recognition.");
            writeLogToFile("Remove updates FAIL " + e.getMessage());

        });
    }

    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        // The same explicit intent and request code 0 yield the same PendingIntent on both calls;
        // FLAG_UPDATE_CURRENT reuses an existing one and only refreshes its extras.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new LocalBinder();
        // Registered before recognition starts so the receiver is listening when the first
        // detection is rebroadcast.
        registerBroadcastReceiver();

        writeLogToFile("onCreate");
        Log.d(TAG, "onCreate");

        mActivityRecognitionClient = new ActivityRecognitionClient(this);
        startActivityUpdates();

        setupServiceConnection();
        // Must follow setupServiceConnection, because bindService needs mConnection to be
        // non-null.
        doBindService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        writeLogToFile("onDestroy");
        Log.d(TAG, "onDestroy");

        // Recognition stops first so no new broadcasts arrive during teardown; the pending
        // countdown is removed last so it cannot fire after the service is gone.
        removeActivityUpdates();
        // Null until the connection is made, and again once it is lost.
        if (mBoundLocationService != null) {
            mBoundLocationService.stop();
        }
        unbindService();
        unregisterBroadcastReceiver();

        if (handler != null) {

            try {
                handler.removeCallbacks(removeLocationUpdates);
                Log.d(TAG, "runnable removed in on destroy!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Lets an in-process client that bound to this service call its methods directly.
         */
        public ActivityRecognitionService getServerInstance() {
            return ActivityRecognitionService.this;
        }
    }

    public class ActivityRecognitionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // The extra is put by DetectedActivitiesIntentService.handleActivity, which only sends
            // types whose confidence is at least 50.
            int type = (int) extras.get("type");
            // Example: STILL at 0 s posts the runnable for 45 s; a further STILL at 20 s does
            // nothing because isCounting is already true.
            if (mBoundLocationService != null && type == DetectedActivity.STILL) {
                if (!isCounting) {
                    Log.d(TAG, "STARTED RUNNABLE !!!");
                    isCounting = true;
                    handler.postDelayed(removeLocationUpdates, ActivityRecognitionConstants.DELAY_TIME);
                }
            } else {
                // Also reached by STILL while no location service is connected; the null check
                // then makes it a no-op.
                if (mBoundLocationService != null) {
                    handler.removeCallbacks(removeLocationUpdates);
                    isCounting = false;
                    // Every non-STILL type, UNKNOWN and TILTING included, resumes updates: WALKING
                    // at 20 s cancels a countdown started at 0 s and resets isCounting.
                    mBoundLocationService.startUpdatingOfLocation();
                }
            }
        }
    }

    private void setupServiceConnection() {
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mIsBound = true;
                // The cast assumes the binder is LocationUpdatesService's own LocalBinder, that
                // is, an in-process binding.
                mBoundLocationService = ((LocationUpdatesService.LocalBinder) service).getServerInstance();
                Log.d(TAG, "onServiceConnected");
                writeLogToFile("onServiceConnected");
            }

            public void onServiceDisconnected(ComponentName className) {
                // The binding stays until it is unbound; it connects again if the service comes back.
                mBoundLocationService = null;
                Log.d(TAG, "onServiceDisconnected");
                writeLogToFile("onServiceDisconnected");
            }
        };
    }

    void doBindService() {
        // BIND_AUTO_CREATE creates LocationUpdatesService if it is not running and keeps it alive
        // while this binding lasts.
        mIsBound = bindService(new Intent(this, LocationUpdatesService.class), mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "doBindService");
        writeLogToFile("doBindService");
    }

    private void registerBroadcastReceiver() {
        receiver = new ActivityRecognitionReceiver();
        // Delivery stays inside the app process, and only intents whose action is broadcastAction
        // reach the receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter(ActivityRecognitionConstants.broadcastAction));
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    void unbindService() {
        // mIsBound is set when bindService accepts the binding, before it connects; unbinding a
        // connection that is not bound throws IllegalArgumentException.
        if (mIsBound) {
            unbindService(mConnection);
        }
    }

    private void writeLogToFile(String log) {
    }
}
