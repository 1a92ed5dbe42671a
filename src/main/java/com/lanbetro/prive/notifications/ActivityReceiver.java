/*
 * Routes a tapped push notification, chosen by its "type" extra and an order or venue id, to the
 * right screen, then clears the app's notifications. Unauthorized users and the Classic type go to
 * ActivitySplash. A free shared order goes to ActivitySplash when AppDelegate reports the app in
 * the background, and otherwise to the main activity. Venue entrances go to ActivitySplash in the
 * background, and otherwise are posted on the event bus. Each branch that starts an activity
 * closes itself one second later with finishAffinity on the UI thread; the rest call finish at
 * once.
 */
package com.lanbetro.prive.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanbetro.prive.ActivitySplash;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incomingIntent = getIntent();
        String type = incomingIntent.getStringExtra("type");

        // The authorization check is made first, so an unauthorized user is sent to the splash
        // screen whatever the type is.
        if (!API.isAuthorized() || type.equals(Constants.PushTypes.Classic.getValue())) {
            Log.e("PRIVE-ARNR", "case 1");
            Intent intent = new Intent(ActivityReceiver.this, ActivitySplash.class);
            // When the app is in the foreground, the splash screen gets the "withoutAnimation"
            // extra so it can skip its animation.
            if (!AppDelegate.isApplicationOnBackground()) {
                intent.putExtra("withoutAnimation", true);
            }
            startActivity(intent);
            // A java.util.Timer runs its task on its own background thread after 1000 ms. The task
            // cancels the timer so that thread ends, then moves to the UI thread for
            // finishAffinity. finishAffinity finishes this activity and the ones below it in the
            // current task that share its affinity.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishAffinity();
                        }
                    });
                }
            };
            timer.schedule(task, 1000);
        }
        else if (type.equals(Constants.PushTypes.ReceivedFreeSharedOrder.getValue())) {
            String idOrder = incomingIntent.getStringExtra("order_id");
            if (AppDelegate.isApplicationOnBackground()) {
                Log.e("PRIVE-ARNR", "case 2.1");
                Intent intent = new Intent(ActivityReceiver.this, ActivitySplash.class);
                // The push type string itself is the key of a boolean extra, and the order id goes
                // alongside it, so the splash screen can carry the same routing on.
                intent.putExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), true);
                intent.putExtra("order_id", idOrder);
                startActivity(intent);
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishAffinity();
                            }
                        });
                    }
                };
                timer.schedule(task, 1000);
            }
            else {
                Log.e("PRIVE-ARNR", "case 2.2");
                // In the foreground the main activity is started directly with the same two
                // extras, and the splash screen is not used.
                Intent intent = new Intent(ActivityReceiver.this, com.lanbetro.prive.main.Activity.class);
                intent.putExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), true);
                intent.putExtra("order_id", idOrder);
                startActivity(intent);
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishAffinity();
                            }
                        });
                    }
                };
                timer.schedule(task, 1000);
            }
        }
        else if (type.equals(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue())) {
            String idVenue = incomingIntent.getStringExtra("venue_id");
            if (AppDelegate.isApplicationOnBackground()) {
                Log.e("PRIVE-ARNR", "case 3.1");
                Intent intent = new Intent(ActivityReceiver.this, ActivitySplash.class);
                intent.putExtra(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue(), true);
                intent.putExtra("venue_id", idVenue);
                startActivity(intent);
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishAffinity();
                            }
                        });
                    }
                };
                timer.schedule(task, 1000);
            }
            else {
                Log.e("PRIVE-ARNR", "case 3.2");
                // In the foreground no screen is started. An event carrying the venue id goes on
                // the bus to any registered subscriber, and this activity finishes right away.
                // venue_id must be a decimal integer string, because Integer.parseInt throws on
                // anything else, including null.
                Constants.LocalNotificationVenueEntrancesBecameAvailable notification = new Constants.LocalNotificationVenueEntrancesBecameAvailable();
                notification.idVenue = Integer.parseInt(idVenue);
                AppDelegate.getBus().post(notification);
                finish();
            }
        }
        else {
            // An unrecognised type starts nothing, and only this activity finishes.
            Log.e("PRIVE-ARNR", "case 4, type: " + type);
            finish();
        }

        // Runs after every branch, so every notification this app has posted is cancelled, not
        // only the one that was tapped.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
