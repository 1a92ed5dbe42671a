/*
 * Opened from a push notification, it reads the "type" extra and forwards the user. An
 * unauthorized user or a Classic push goes to the splash screen; shared-order and venue-entrance
 * pushes go to the splash screen when the app is in the background, otherwise the order opens the
 * main activity and the venue id is posted on the app bus. Where another activity is started, a
 * one-shot Timer calls finishAffinity after one second; unknown types just finish. Every path then
 * cancels all of the app's shown notifications.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityRemoteNotificationReceiver extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");

        // Authorization is checked first, so an unauthorized user reaches the splash screen
        // whatever the type; when authorized, type must not be null because equals is called on
        // it.
        if(!API.isAuthorized() || type.equals(Constants.PushTypes.Classic.getValue())) {

            Log.e("PRIVE-ARNR", "case 1");

            Intent newIntent = new Intent(ActivityRemoteNotificationReceiver.this, ActivitySplash.class);
            // When the app is in the foreground the splash is told to skip its animation.
            if(!AppDelegate.isApplicationOnBackground()) newIntent.putExtra("withoutAnimation", true);
            startActivity(newIntent);

            // After 1000 ms the task cancels its own timer so the timer thread ends, then calls
            // finishAffinity on the UI thread to close this activity and those below it sharing
            // its affinity.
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
        else if(type.equals(Constants.PushTypes.ReceivedFreeSharedOrder.getValue())) {
            String id = intent.getStringExtra("order_id");

            if(AppDelegate.isApplicationOnBackground()) {

                Log.e("PRIVE-ARNR", "case 2.1");

                Intent newIntent = new Intent(ActivityRemoteNotificationReceiver.this, ActivitySplash.class);
                // The push type string is used as a boolean flag key, and order_id is passed on
                // unchanged as a string.
                newIntent.putExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), true);
                newIntent.putExtra("order_id", id);
                startActivity(newIntent);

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

                // In the foreground the main activity is opened directly with the same extras,
                // skipping the splash.
                Intent newIntent = new Intent(ActivityRemoteNotificationReceiver.this, ActivityMain.class);
                newIntent.putExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), true);
                newIntent.putExtra("order_id", id);
                startActivity(newIntent);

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
        else if(type.equals(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue())) {
            String venueIdString = intent.getStringExtra("venue_id");

            if(AppDelegate.isApplicationOnBackground()) {

                Log.e("PRIVE-ARNR", "case 3.1");

                Intent newIntent = new Intent(ActivityRemoteNotificationReceiver.this, ActivitySplash.class);
                newIntent.putExtra(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue(), true);
                newIntent.putExtra("venue_id", venueIdString);
                startActivity(newIntent);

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

                Constants.LocalNotificationVenueEntrancesBecameAvailable n = new Constants.LocalNotificationVenueEntrancesBecameAvailable();
                // Integer.parseInt throws NumberFormatException if venue_id is missing or not
                // numeric; the event then goes to whatever bus subscribers are registered, and no
                // new activity is started, so this one finishes immediately.
                n.idVenue = Integer.parseInt(venueIdString);
                AppDelegate.getBus().post(n);

                finish();
            }

        }
        else {

            Log.e("PRIVE-ARNR", "case 4, type: " + type);

            finish();

        }


        // Runs after every branch, including those that only scheduled finishAffinity, since
        // scheduling returns at once.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
