package com.melsavel.android.iamhere.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melsavel.android.iamhere.MapsActivity;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.api.PushHelper;

/**
 * Receives FCM messages and tokens. Every received message ends in one notification built from its
 * data payload.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only logs. Any real processing of the data payload would go here.
            handleNow();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Show a notification built from the data payload.
        String title = remoteMessage.getData().get("title");
        String subtitle = remoteMessage.getData().get("subtitle");
        String message = remoteMessage.getData().get("message");
        // This runs for every message, even one with no data payload. Missing keys pass null for
        // the title, subtitle or text.
        sendNotification(title, subtitle, message);
    }

    /**
     * There are two scenario when onNewToken is called:
     * 1) When a new token is generated on initial app startup
     * 2) Whenever an existing token is changed
     * Under #2, there are three scenarios when the existing token is changed:
     * A) App is restored to a new device
     * B) User uninstalls/reinstalls the app
     * C) User clears app data
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token is stored; the next register sends it to the server with the user.
        sendRegistrationToServer(token);
    }

    /**
     * Does nothing.
     */
    private void scheduleJob() {
    }

    /**
     * Logs that the data payload was handled.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Stores the FCM registration token in PushHelper, from where register sends it to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        PushHelper.getInstance().setToken(token, this);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String subtitle, String messageBody) {
        Intent intent = new Intent(this, MapsActivity.class);
        // If MapsActivity is already in the task, the activities above it are finished instead of
        // a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // This resource ID must match the channel created below, or the notification is not shown
        // on API 26+.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setSubText(subtitle)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify on Oreo and later. Re-creating it on every
            // message does not change an existing channel's importance.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
