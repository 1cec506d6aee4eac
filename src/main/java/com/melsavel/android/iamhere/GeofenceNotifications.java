/*
 * Sends the alert for a geofence entry or exit over the channel the geofence selects. That channel
 * is an SMS to its first contact, a push request for each push contact, a Gmail message to the
 * first contact with an email, or a local notification that opens MapsActivity. sendMeesage is the
 * public entry point: it picks the entering or exiting text and then dispatches to one private
 * helper. The helpers share no state apart from the notification channel id. sendSMS sends a text
 * and registers receivers that toast the send and delivery results.
 */
package com.melsavel.android.iamhere;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.melsavel.android.iamhere.api.APIHelper;
import com.melsavel.android.iamhere.api.ApiResponseHandler;
import com.melsavel.android.iamhere.api.PushHelper;
import com.melsavel.android.iamhere.api.RetrofitRequestTags;
import com.melsavel.android.iamhere.api.SendNotification;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.email.GmailApi2;
import com.melsavel.android.iamhere.helpers.PermissionsHelper;
import com.melsavel.android.iamhere.notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.Random;

public class GeofenceNotifications {

    /**
     * The channel created in sendNotification and the builder's setChannelId both use this id on
     * Android O and later; creating the channel again with the same id on each call does not add a
     * second channel.
     */
    private static final String CHANNEL_ID = "channel_01";
    private static final String TAG = "GeofenceNotifications";

    /**
     * Below Android O it posts the compat notification under the fixed id 0, so each one replaces
     * the last. On O and later it skips that post and instead posts a notification through
     * NotificationHelper under a random id, so several can show at once.
     */
    private static void sendNotification(ComplexGeofence geofence, boolean enter, Context context) {
        // Get an instance of the Notification manager
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and the builder is tied to the same id by
        // the matching check further down.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = context.getString(R.string.app_name);  //name of notification channel
            // Create the channel object with the unique ID Like "channel_01"
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Add the channel
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Android load Map app
        Intent notificationIntent = new Intent(context, MapsActivity.class);

        // SINGLE_TOP lets a MapsActivity already at the top of the stack receive this intent
        // instead of starting another copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // add any extras
        notificationIntent.setAction(Constants.OPEN_MESSAGES);
        // The keys "ID" and "enter" match the ones put on the second intent below, so either
        // notification delivers the same two values.
        notificationIntent.putExtra("ID", geofence.getId());
        notificationIntent.putExtra("enter", enter);

        // Construct a task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack places MapsActivity's declared parent activities beneath it, so Back from
        // the opened screen walks up that chain.
        stackBuilder.addParentStack(MapsActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0: a later call for an equal intent returns the existing PendingIntent.
        // Extras do not count toward equality, so FLAG_UPDATE_CURRENT puts this geofence's extras
        // in it, as the notification it opens replaces the last one.
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);

        // This single-argument builder takes no channel id; on O and later the id is attached
        // afterwards through setChannelId.
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context);
        // Set the notification contents
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setColor(Color.RED)
                .setContentTitle(geofence.getName())
                .setContentText(Constants.SEND_MESSAGE)
                .setContentIntent(notificationPendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        // Dismiss notification once the user touches it.
        builder.setAutoCancel(true);

        // Build the notification and issues it with notification manager.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
        mNotificationManager.notify(0, builder.build());





        // A random id from 1000 to 9998 serves as both the PendingIntent request code and the
        // notification id. Each notification therefore gets its own PendingIntent and extras,
        // unless two draws happen to be equal.
        int notificationId = generateRandom();
        String message = geofence.getName();

        ArrayList<String> list = new ArrayList<>();
        Bundle internalBundle = new Bundle();
        internalBundle.putStringArrayList(String.valueOf(1), list);

        Bundle bundle = new Bundle();
        bundle.putBundle(geofence.getId(), internalBundle);


        // Android load Map app
        Intent intent = new Intent(context, MapsActivity.class);
// add any extras
        intent.setAction(Constants.OPEN_MESSAGES);
        // A fresh intent has no type, so intent.getType() is null here and only the data URI built
        // from Constants.SEND_MESSAGE is set.
        intent.setDataAndType(Uri.parse(Constants.SEND_MESSAGE), intent.getType());
        intent.putExtras(bundle);
        intent.putExtra("ID", geofence.getId());
        intent.putExtra("enter", enter);


        // pendingIntent, make the intent activate on notification tap
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 0);

        // Android build Notification
        try {
            // The helper is created only on O and later, and the same check guards its use below,
            // so it is not dereferenced while null. Any exception while building or posting is
            // printed and swallowed, so the caller carries on.
            NotificationHelper notificationHelper = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationHelper = new NotificationHelper(context);
            }

           Notification.Builder builder2 = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder2 = notificationHelper.getNotification(message, Constants.SEND_MESSAGE, pendingIntent);
                notificationHelper.notify(notificationId, builder2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The enter flag chooses the entering or exiting SMS text, and the send type then picks the
     * route. The whatsapp route ignores that text and posts a local notification instead.
     */
    public static void sendMeesage(ComplexGeofence geofence, boolean enter, Context context) {

        String message;
        if (enter) {
            message = geofence.getEnteringSmsText();
        } else {
            message = geofence.getExitingSmsText();
        }

        switch (geofence.getSendText()) {
            case messages:
                checkPermissionsAndSendSms(geofence, message, context);
                break;
            case iamhere:
                sendPushNotification(geofence, message, context);
                break;
            case email:
                sendMessageViaGmail(geofence, message, context);
                break;
            case whatsapp:
                sendNotification(geofence, enter, context);
                break;
        }
    }

    /**
     * Makes one push request per push contact, addressed by the contact's number, with the current
     * user's name as sender and the geofence name and message as content. All three callbacks are
     * empty, so success, failure and error codes are all ignored and nothing is retried.
     */
    private static void sendPushNotification(ComplexGeofence geofence, String message, Context context) {
        for (Contact c : geofence.getPushContacts()) {
            APIHelper.sendPushNotification(new SendNotification(c.getNumber(), PushHelper.getInstance().getCurrentUser(context).getName(), geofence.getName(), message), RetrofitRequestTags.EditGeofenceFragment, new ApiResponseHandler() {
                @Override
                public void onResponse(Object resposne) {

                }

                @Override
                public void onFailure(Throwable t) {

                }

                @Override
                public void onError(int errorCode) {

                }
            });
        }
    }

    /**
     * Mails only the first contact that has an email: contacts with a null email are skipped, and
     * the loop breaks after one send. Recipient, subject and body are set on the shared GmailApi2
     * instance before init and sendClick, so each call overwrites the previous values.
     */
    private static void sendMessageViaGmail(ComplexGeofence geofence, String message, Context context) {
        for (Contact c : geofence.getContacts()) {
            if (c.getEmail() == null) {
                continue;
            }
            GmailApi2.getInstance().setMailTo(c.getEmail());
            GmailApi2.getInstance().setMailSubject(geofence.getName());
            GmailApi2.getInstance().setMailBody(message);
            GmailApi2.getInstance().init(context);
            GmailApi2.getInstance().sendClick(context);
            break;

        }
    }

    /**
     * nextInt(8999) yields 0 to 8998, so the result lies in 1000 to 9998 inclusive and is always
     * four digits.
     */
    private static int generateRandom() {
        Random random = new Random();
        return random.nextInt(8999) + 1000;
    }

    /**
     * Returns silently without SMS permission. Texts only the first contact, when it has a number;
     * a zone whose contacts were all removed from its row sends nothing.
     */
    private static void checkPermissionsAndSendSms(ComplexGeofence geofence, String message, Context context) {
        if (!PermissionsHelper.checkSmsPermission(context)) {
            return;
        }

        if (!geofence.getContacts().isEmpty() && geofence.getContacts().get(0).hasNumber()) {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(geofence.getContacts().get(0).getNumber(), null, message, null, null);
        }
    }

    /**
     * The two PendingIntents broadcast the actions SMS_SENT and SMS_DELIVERED, which match the
     * filters of the receivers registered below; each call registers a new pair.
     */
    private static void sendSMS(String phoneNo, String msg, Context context) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);
//---when the SMS has been sent---
        BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // getResultCode carries the send outcome, and codes not listed here show no toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Toasts use the context captured from sendSMS, not receiverContext.
                        Toast.makeText(context, "SMS sent",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, "Generic failure",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, "No service",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, "Null PDU",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, "Radio off",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
//---when the SMS has been delivered---
        BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "SMS delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(context, "SMS not delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // The receivers are registered before sendTextMessage, so they are in place before any
        // result broadcast can arrive.
        context.registerReceiver(smsSentReceiver, new IntentFilter(SENT));
        context.registerReceiver(smsDeliveredReceiver, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNo, null, msg, sentPI, deliveredPI);
    }
}
