package com.melsavel.android.iamhere.location;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melsavel.android.iamhere.BackgroundUpdateService;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.notifications.NotificationCreator;

/**
 * The tracking service that AHelper.startTracking starts in the foreground and
 * ActivityRecognitionService pauses and resumes. The work itself is BackgroundUpdateService's.
 */
public class LocationUpdatesService extends BackgroundUpdateService {

    private static final String TAG = "LocationUpdatesService";

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LocationUpdatesService getServerInstance() {
            return LocationUpdatesService.this;
        }
    }

    /**
     * Started with startForegroundService from O on, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        Notification notification =
                NotificationCreator.getForegroundNotification(this, getString(R.string.notification_text));
        startForeground(NotificationCreator.getForegroundNotificationId(), notification);

        if (intent != null && Constants.startCollectingAction.equals(intent.getAction())) {
            startUpdatingOfLocation();
        }
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Resumes updates that were removed; running updates, or a sleep until the nearest zone, are
     * left as they are.
     */
    public void startUpdatingOfLocation() {
        if (!collecting && !sleeping) {
            startCollecting();
        }
    }

    public void removeUpdatingOfLocation() {
        suspendCollecting();
    }

    /**
     * Ends tracking: no more updates, and the service leaves the foreground and stops.
     */
    public void stop() {
        suspendCollecting();
        stopForeground(true);
        stopSelf();
    }
}
