package com.melsavel.android.iamhere.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.melsavel.android.iamhere.MapsActivity;
import com.melsavel.android.iamhere.R;

/**
 * The NotificationCreator class consists of static methods for creating the app's notification channels and
 * notifications.
 */
public class NotificationCreator {

    /* ID of notification channel for foreground service */
    private static final String CHANNEL_DEFAULT_IMPORTANCE = "ForegroundServiceChannel";
    /* ID of notification channel for activity recognition */
    private static final String CHANNEL_ACTIVITY = "ActivityRecognitionChannel";
    /* ID of notification channel for general notifications */
    private static final String CHANNEL_INFO = "InfoChannel";

    /* reference to the foreground service's notification */
    private static Notification startForegroundNotification;
    /* reference to the activity recognition notification */
    private static Notification activityNotification;

    /* ID of foreground service notification */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    /* ID of activity recognition notification */
    private static final int ACTIVITY_NOTIFICATION_ID = 2;
    /* Unique ID of all future non-dedicated notifications */
    private static int INFO_NOTIFICATION_ID = 3;

    /* returns foreground service notification ID */
    public static int getForegroundNotificationId() {
        return FOREGROUND_NOTIFICATION_ID;
    }

    /* returns a reference to the foreground service notification */
    public static Notification getForegroundNotification(Context context, String message) {

        // The notification is built once and cached for the life of the process. Later calls
        // ignore their message, so the text from the first call stays, and the channel is only
        // created on that first call.
        if (startForegroundNotification == null) {
            // create channel
            createForegroundNotificationChannel(context);

            // declare a pending intent to open the activity when the notification is pressed
            Intent notificationIntent = new Intent(context, MapsActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT means an equal MapsActivity intent under
            // code 0 elsewhere in the app reuses and updates this same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // This channel ID must match the channel created just above, or API 26+ will not show
            // the notification.
            startForegroundNotification = new NotificationCompat.Builder(context, CHANNEL_DEFAULT_IMPORTANCE)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        return startForegroundNotification;
    }

    /* returns activity recognition notification ID */
    public static int getActivityNotificationId() {
        return ACTIVITY_NOTIFICATION_ID;
    }

    /* returns a reference to the activity recognition notification */
    public static Notification getActivityNotification(Context context, String message) {

        // create channel
        createActivityNotificationChannel(context);

        // Unlike the foreground notification, this one is rebuilt on every call, so the message is
        // always current. The field only holds the latest one.
        activityNotification = new NotificationCompat.Builder(context, CHANNEL_ACTIVITY)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        return activityNotification;
    }

    /**
     * Creating a channel whose ID already exists does not change its importance, so calling this
     * repeatedly is harmless. A new importance value here would not reach installs that already
     * have the channel.
     */
    private static void createForegroundNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // LOW importance posts silently.
            NotificationChannel channel = new NotificationChannel(CHANNEL_DEFAULT_IMPORTANCE,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void createActivityNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ACTIVITY,
                    "Activity Recognition Channel",
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static Notification getInfoNotification(Context context, String message) {
        // create channel
        createInfoNotificationChannel(context);

        return new NotificationCompat.Builder(context, CHANNEL_INFO)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
    }

    private static void createInfoNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // DEFAULT importance, unlike the two channels above, plays a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_INFO,
                    "Info Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static int getInfoNotificationId() {
        // Pre-increment means the first call returns 4, so these IDs never reuse 1 or 2. The
        // counter restarts with the process, so IDs start at 4 again after a restart.
        INFO_NOTIFICATION_ID++;
        return INFO_NOTIFICATION_ID;
    }
}
