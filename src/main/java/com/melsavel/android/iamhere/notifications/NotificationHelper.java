/*
 * Wraps a Context so callers can post notifications on two app channels, and it needs API 26 or
 * later because the constructor registers both channels at once. Once built, one of the builder
 * methods fills in a Notification.Builder: an ongoing location notification with a disable button,
 * an SMS-sent alert, or a grouped summary. The caller can adjust that builder before passing it to
 * notify, which builds it. notify goes through a NotificationManager that is fetched on first use
 * and then cached.
 */
package com.melsavel.android.iamhere.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.melsavel.android.iamhere.R;

public class NotificationHelper extends ContextWrapper {

    /**
     * Low-importance channel used by getNotification1 and getNotificationLocationUpdates.
     */
    public static final String CHANNEL_ONE_ID = "com.melsavel.android.iamhere.LocationUpdate";
    public static final String CHANNEL_ONE_NAME = "Location update";

    /**
     * High-importance channel shared by getNotificationSendSMS and getNotification.
     */
    public static final String CHANNEL_TWO_ID = "com.melsavel.android.iamhere.SmsSentt";
    public static final String CHANNEL_TWO_NAME = "SMS Sent";

    /**
     * Only getNotification uses this key, and it marks its notification as the summary of the
     * group.
     */
    public static final String GROUP_KEY_ID = "com.android.example.WORK_EMAIL";

    /**
     * Stays null until getManager first runs.
     */
    private NotificationManager notifManager;

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationHelper(Context base) {
        super(base);
        // Registering the channels here means every builder's channel ID exists before notify
        // posts to it. Running this again on a later construction leaves the importance of an
        // existing channel as it was.
        createChannels();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannels() {

        // Create the NotificationChannel
        NotificationChannel mChannel = new NotificationChannel(
                CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.RED);
        // Keeps these notifications from adding a badge to the launcher icon.
        mChannel.setShowBadge(false);
        getManager().createNotificationChannel(mChannel);

        // Create the NotificationChannel
        NotificationChannel mChannel2 = new NotificationChannel(
                CHANNEL_TWO_ID, CHANNEL_TWO_NAME, NotificationManager.IMPORTANCE_HIGH);
        mChannel2.enableLights(false);
        mChannel2.setLightColor(Color.RED);
        mChannel2.setShowBadge(false);
        getManager().createNotificationChannel(mChannel2);
    }

    /**
     * The builder is only turned into a Notification here, so changes a caller makes after getting
     * the builder still apply. Posting again with the same id replaces the earlier notification.
     */
    public void notify(int id, Notification.Builder notification) {
        getManager().notify(id, notification.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getNotification1(String title, String body) {
        return new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getNotificationLocationUpdates(String title, String body, PendingIntent intent, PendingIntent actionIntent) {
        return new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(intent)
                .addAction(R.drawable.notification_service_button, getString(R.string.NotificationDisable), actionIntent)
                .setOngoing(true)
                .setWhen(0);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getNotificationSendSMS(String title, String body, PendingIntent intent) {
        return new Notification.Builder(getApplicationContext(), CHANNEL_TWO_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setWhen(0);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getNotification(String title, String body, PendingIntent intent) {
        return new Notification.Builder(getApplicationContext(), CHANNEL_TWO_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setGroup(GROUP_KEY_ID)
                .setGroupSummary(true)
                .setWhen(0);
    }

    /**
     * Lazy lookup, so createChannels, which runs in the constructor, can use the manager before
     * anything else has touched it.
     */
    private NotificationManager getManager() {
        if (notifManager == null) {
            notifManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifManager;
    }
}
