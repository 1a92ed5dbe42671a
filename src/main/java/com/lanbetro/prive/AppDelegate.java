package com.lanbetro.prive;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.joshdholtz.sentry.Sentry;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.services.WebSocketService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.segment.analytics.Analytics;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.intercom.android.sdk.Intercom;
import io.realm.Realm;

/**
 * The application: shared preferences, the event bus, the WebSocket service, and which screens are
 * in front.
 */
public class AppDelegate extends Application {

    private static final String SEGMENT_WRITE_KEY = "prive-android";
    private static final String INTERCOM_API_KEY = "android_sdk-prive";
    private static final String INTERCOM_APP_ID = "prive";
    // The DSN names this machine; no report leaves it.
    private static final String SENTRY_DSN = "http://prive:prive@127.0.0.1:18080/1";

    private static AppDelegate sharedInstance;
    private static Bus bus;
    private static WebSocketService socket;

    // Started-and-not-stopped count of the screens that report it (the main screen).
    private static int startedActivities = 0;
    private static boolean activityMainActive = false;
    private static boolean activityVenueActive = false;
    /**
     * The venue shown on the main screen's venue page, null when that page is not shown.
     */
    public static Integer activityVenueIdVenue;

    private final ServiceConnection webSocketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof WebSocketService.LocalBinder) {
                socket = ((WebSocketService.LocalBinder) service).getService();
                final WebSocketService webSocketService = socket;
                // connect() waits for the handshake, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        webSocketService.connect();
                    }
                }).start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            socket = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        sharedInstance = this;
        // Socket and sync threads post to the bus, so it accepts events from any thread.
        bus = new Bus(ThreadEnforcer.ANY);
        socket = null;
        startedActivities = 0;
        activityMainActive = false;
        activityVenueActive = false;
        activityVenueIdVenue = null;

        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // The environment picked on the login screen survives restarts.
        Constants.ChosenEnvironment = Constants.EnvironmentType.fromInteger(getSharedPreferences()
                .getInt("chosenEnvType", Constants.EnvironmentType.toInteger(Constants.GlobalEnvironment)));
        Constants.setupEnvironment();

        Analytics.setSingletonInstance(new Analytics.Builder(this, SEGMENT_WRITE_KEY).build());
        Intercom.initialize(this, INTERCOM_API_KEY, INTERCOM_APP_ID);
        Sentry.init(this, SENTRY_DSN);
    }

    public static AppDelegate getSharedInstance() {
        return sharedInstance;
    }

    public static Context getAppContext() {
        return sharedInstance;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedInstance.getSharedPreferences("Prive", Context.MODE_PRIVATE);
    }

    public static Bus getBus() {
        return bus;
    }

    /**
     * The WebSocket service, null until startService() has bound it.
     */
    public static WebSocketService getSocket() {
        return socket;
    }

    /**
     * Starts the WebSocket service and binds it; once bound it is kept as the socket and connects.
     */
    public void startService() {
        Intent intent = new Intent(this, WebSocketService.class);
        startService(intent);
        bindService(intent, webSocketConnection, Context.BIND_AUTO_CREATE);
    }

    public static void activityStarted() {
        startedActivities++;
    }

    public static void activityStopped() {
        startedActivities--;
    }

    public static boolean isApplicationOnBackground() {
        return startedActivities <= 0;
    }

    public static void activityMainActive() {
        activityMainActive = true;
    }

    public static void activityMainInactive() {
        activityMainActive = false;
    }

    public static boolean isActivityMainActive() {
        return activityMainActive;
    }

    public static void activityVenueActive() {
        activityVenueActive = true;
    }

    public static void activityVenueInactive() {
        activityVenueActive = false;
    }

    public static boolean isActivityVenueActive() {
        return activityVenueActive;
    }
}
