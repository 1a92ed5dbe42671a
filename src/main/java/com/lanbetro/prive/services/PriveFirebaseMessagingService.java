/*
 * Turns incoming Firebase data messages into system notifications or in-app bus events.
 * onMessageReceived checks authorization and picks a handler by the "type" value once every key
 * that type needs is present. It then reports delivery with a ping carrying notification_id. The
 * shared-order and venue handlers first check AppDelegate state: when the matching screen is open
 * they post an event on the app bus instead of notifying, and the venue handler reloads the venue
 * through Parser before deciding. Each system notification opens ActivityReceiver with the push
 * fields copied into intent extras.
 */
package com.lanbetro.prive.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.notifications.ActivityReceiver;

import java.util.Date;
import java.util.Map;
import java.util.TimerTask;

public class PriveFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Nothing happens unless a user is authorized. A push whose type is unknown or lacks a
     * required key shows nothing, yet it still triggers the ping below if it carries
     * notification_id.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e("PRIVE-Firebase", "onMessageReceived");

        Map<String, String> data = message.getData();

        Log.e("PRIVE-Firebase", "push data: " + data);

        if (API.isAuthorized()) {
            if (data.containsKey("type")) {
                // Each branch needs every listed key. notification_id is required for the
                // shared-order and venue types although their handlers do not take it; it is only
                // read for the ping.
                if (data.get("type").equals(Constants.PushTypes.Classic.getValue()) &&
                        data.containsKey("title") && data.containsKey("text")) {
                    standardNotification(data.get("title"), data.get("text"));
                } else if (data.get("type").equals(Constants.PushTypes.ReceivedFreeSharedOrder.getValue()) &&
                        data.containsKey("quantity") && data.containsKey("quantityDescription") &&
                        data.containsKey("text") && data.containsKey("order_id") && data.containsKey("notification_id")) {
                    customNotification(data.get("quantity"), data.get("quantityDescription"), data.get("text"), data.get("order_id"));
                } else if (data.get("type").equals(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue()) &&
                        data.containsKey("venue_id") && data.containsKey("venue_name") && data.containsKey("text") && data.containsKey("notification_id")) {
                    venueEntrancesBecameAvailableNotification(data.get("text"), data.get("venue_id"), data.get("venue_name"));
                }
            }

            Log.e("PRIVE-Firebase", "app on background: " + AppDelegate.isApplicationOnBackground());
            Log.e("PRIVE-Firebase", "areNotificationsEnabled: " + NotificationManagerCompat.from(this).areNotificationsEnabled());

            // The ping is sent only while notifications are enabled for the app, so a ping means
            // they were enabled at delivery time; execute() starts the request with no response
            // handlers attached.
            if (NotificationManagerCompat.from(this).areNotificationsEnabled() && data.containsKey("notification_id")) {
                API.sendNotificationPing(data.get("notification_id")).execute();
            }
        }
    }

    /**
     * Shows a plain title-and-text notification whose tap opens ActivityReceiver with only the
     * Classic type as an extra.
     */
    void standardNotification(String title, String text) {
        Intent resultIntent = new Intent(this, ActivityReceiver.class);
        resultIntent.putExtra("type", Constants.PushTypes.Classic.getValue());

        // The id is whole seconds since the epoch, wrapped into int range: a getTime() of
        // 1,700,000,000,500 ms gives 1,700,000,000, which is below Integer.MAX_VALUE and so stays
        // unchanged. Two pushes within one second share an id, and the second replaces the first.
        int notificationId = (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE);

        // The id doubles as the request code, so pushes in different seconds keep distinct
        // PendingIntents. FLAG_UPDATE_CURRENT swaps in the newest extras when a code repeats, and
        // FLAG_ONE_SHOT lets the intent fire once.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, notificationId, resultIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // for playing sound
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_statusbar)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // for showing uniq notification
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * When the main activity is showing, only the order id reaches the app, through the bus;
     * otherwise a custom-layout notification carries all four values to ActivityReceiver.
     */
    void customNotification(String quantity, String quantityDescription, String text, String idOrder) {
        Log.e("PRIVE-Firebase", "onMessageReceived customNotification: quantity: " + quantity + " quantityDescription: " + quantityDescription + " text: " + text + " idOrder: " + idOrder);

        // With no bus available, the code falls through to the system notification even if the
        // main activity is active.
        if (AppDelegate.isActivityMainActive() && AppDelegate.getBus() != null) {
            Constants.LocalNotificationSharedOrder notification = new Constants.LocalNotificationSharedOrder();
            notification.idOrder = idOrder;

            AppDelegate.getBus().post(notification);
        } else {
            RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_shared_entrance);

            Intent resultIntent = new Intent(this, ActivityReceiver.class);
            resultIntent.putExtra("type", Constants.PushTypes.ReceivedFreeSharedOrder.getValue());
            resultIntent.putExtra("order_id", idOrder);
            resultIntent.putExtra("text", text);
            resultIntent.putExtra("quantity", quantity);
            resultIntent.putExtra("quantityDescription", quantityDescription);

            // This uses the same seconds-based id as standardNotification, with the same
            // same-second replacement.
            int notificationId = (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE);

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, notificationId, resultIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // for playing sound
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The vibrate array starts with a 100 ms delay, then alternates 100 ms on and 100 ms
            // off; the red light cycles 3000 ms on and 3000 ms off.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_statusbar)
                    .setTicker(text)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent)
                    .setContent(mRemoteViews)
                    .setVibrate(new long[]{100, 100, 100, 100, 100})
                    .setLights(Color.RED, 3000, 3000);

            // The builder holds this same RemoteViews object, and build() runs after these calls,
            // so the labels set here appear in the shown notification.
            mRemoteViews.setTextViewText(R.id.quantityLabel, quantity);
            mRemoteViews.setTextViewText(R.id.quantitySublabel, quantityDescription);
            mRemoteViews.setTextViewText(R.id.textLabel, text);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // for showing uniq notification
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Reloads the venue with Parser.venue and, in the completion callback, chooses between an
     * in-app event and a notification. A non-numeric idVenue makes Integer.parseInt throw
     * NumberFormatException before any reload starts.
     */
    void venueEntrancesBecameAvailableNotification(final String text, final String idVenue, final String venueName) {
        Log.e("PRIVE-Firebase", "onMessageReceived venueEntrancesBecameAvailableNotification: text: " + text + " idVenue: " + idVenue);

        Parser.venue(Integer.parseInt(idVenue), new Parser.ParserCompletionHandler() {
            @Override
            public void callback() {
                // The event route needs the app in the foreground with the venue screen open on
                // this very venue. activityVenueIdVenue is null-checked first because the ==
                // comparison unboxes it to int. Any other case, such as a different venue being
                // open, falls through to the notification.
                if (!AppDelegate.isApplicationOnBackground() && AppDelegate.isActivityVenueActive() && AppDelegate.getBus() != null &&
                        AppDelegate.activityVenueIdVenue != null && Integer.parseInt(idVenue) == AppDelegate.activityVenueIdVenue) {

                    // wait while data will be fully parsed and updated
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Constants.LocalNotificationVenueEntrancesBecameAvailable notification = new Constants.LocalNotificationVenueEntrancesBecameAvailable();
                            notification.idVenue = Integer.parseInt(idVenue);
                            AppDelegate.getBus().post(notification);
                        }
                    };
                    // The event is posted 1000 ms later on the main thread, as the venue page
                    // reloads its views when it receives it.
                    new Handler(Looper.getMainLooper()).postDelayed(timerTask, 1000);
                } else {
                    // Unlike customNotification, this uses the single-text classic layout and
                    // keeps the venue id and name only in the intent extras for ActivityReceiver.
                    RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_classic);

                    // The outer service is named explicitly because inside the anonymous callback,
                    // this refers to the handler object.
                    Intent resultIntent = new Intent(PriveFirebaseMessagingService.this, ActivityReceiver.class);
                    resultIntent.putExtra("type", Constants.PushTypes.VenueEntrancesBecameAvailable.getValue());
                    resultIntent.putExtra("text", text);
                    resultIntent.putExtra("venue_id", idVenue);
                    resultIntent.putExtra("venue_name", venueName);

                    // Uses the same seconds-based id and PendingIntent scheme as the other
                    // notifications, so it can replace one shown in the same second.
                    int notificationId = (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE);

                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(PriveFirebaseMessagingService.this, notificationId, resultIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    // for playing sound
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PriveFirebaseMessagingService.this)
                            .setSmallIcon(R.mipmap.ic_statusbar)
                            .setTicker(text)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setContentIntent(resultPendingIntent)
                            .setContent(mRemoteViews)
                            .setVibrate(new long[]{100, 100, 100, 100, 100})
                            .setLights(Color.RED, 3000, 3000);

                    mRemoteViews.setTextViewText(R.id.textLabel, text);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // for showing uniq notification
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
        });
    }
}
