/*
 * Region selection screen: lists stored regions sorted by distance and then by name, and drives
 * the location-permission prompt that decides whether distances can be computed first. onCreate
 * opens the realm and wires the RecyclerView adapter to regionsList. It then either shows the
 * full-screen permission popup or, when permission is already held, starts location and fills the
 * list. A location fix rewrites region and venue distances in one realm transaction, stops further
 * updates and refills the list. onDestroy closes the realm that every method shares, and also
 * drops the bus registration and location updates.
 */
package com.lanbetro.prive.regions;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;
import com.lanbetro.prive.services.WebSocketService;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity extends android.app.Activity implements LocationListener {
    /**
     * FIRST is the default. CHANGE, chosen by the boolean intent extra "change", shows the close
     * button and makes leaving slide the screen down.
     */
    public enum RegionSelectMode {
        FIRST,
        CHANGE
    }

    private static final String TAG = "PRIVE";

    public RegionSelectMode mode = RegionSelectMode.FIRST;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    static final int REQUEST_FINE_LOCATION = 1;

    private LocationManager mLocationManager;

    private RelativeLayout blackLayerView;
    private RelativeLayout closeButtonView;
    private FrameLayout frameNoConnection;
    private RecyclerView recyclerView;
    private Adapter mAdapter;
    private RelativeLayout permissionLocationPopup;

    /**
     * The same list instance is handed to the Adapter, so prepareData refills it in place rather
     * than replacing it.
     */
    private List<Regions> regionsList = new ArrayList<>();
    /**
     * Opened in onCreate before any location work and closed in onDestroy. The regions shown are
     * read through it, so it stays open while the list is on screen.
     */
    public Realm realm;

    public RegionSelectMode getMode() {
        return mode;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the socket service if it exists; otherwise asks the app delegate to start it.
        WebSocketService socket = AppDelegate.getSocket();
        if (socket != null) {
            socket.connect();
        }
        else {
            AppDelegate.getSharedInstance().startService();
        }

        setContentView(R.layout.activity_regions);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("change", false)) {
            mode = RegionSelectMode.CHANGE;
        }
        PriveAnalytics.screen("Regions");

        blackLayerView = (RelativeLayout) findViewById(R.id.blackLayerView);
        permissionLocationPopup = (RelativeLayout) findViewById(R.id.permissionLocationPopup);
        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        // Registration lets the @Subscribe handlers below receive bus events until onDestroy
        // unregisters this screen.
        AppDelegate.getBus().register(this);

        if (intent.getBooleanExtra("showBlackLayer", false)) {
            // One-shot fade: after 500 ms the timer cancels itself. Because TimerTask runs on the
            // timer's own thread, it posts a 500 ms fade to the UI thread, and the layer is taken
            // out of the layout once the fade ends.
            final Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    blackLayerView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }
                    });
                }
            };
            t.schedule(tt, 500);
        } else {
            blackLayerView.setVisibility(View.GONE);
        }

        // Must be set before startListeningLocation below, because a last known location is
        // delivered synchronously and writes through this realm.
        realm = RealmStore.get();

        closeButtonView = (RelativeLayout) findViewById(R.id.closeButtonView);
        closeButtonView.setVisibility(mode == RegionSelectMode.CHANGE ? View.VISIBLE : View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // prepareData relies on the adapter holding regionsList, so the adapter exists before the
        // list is filled.
        mAdapter = new Adapter(regionsList);
        mAdapter.mActivity = this;

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        mAdapter.mRecyclerView = recyclerView;
        mAdapter.mLayoutManager = mLayoutManager;

        // Show location popup, or move it off screen when permission is already granted
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) permissionLocationPopup.getLayoutParams());
        // The popup is as tall as the screen. A top margin of minus that height, for example -1920
        // on a 1920-pixel display, places it wholly above the visible area.
        params.height = size.y;
        if (!Helper.isLocationPermissionGranted(this)) {
            params.topMargin = 0;
            permissionLocationPopup.setAlpha(1f);
        } else {
            params.topMargin = -size.y;
            permissionLocationPopup.setAlpha(0f);

            startListeningLocation();
            prepareData();
        }
        permissionLocationPopup.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only onCreate assigns realm, so this gets one again if it is still null.
        if (realm == null) {
            realm = RealmStore.get();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mode == RegionSelectMode.CHANGE) overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("Regions - back button pressed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
        // A fix after the screen closed would write through the closed realm and rebind its rows.
        mLocationManager.removeUpdates(this);
        realm.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case REQUEST_FINE_LOCATION: {
                // Hiding the popup also refreshes the list, so regions appear even when permission
                // is refused; only a grant starts location updates.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hidePermissionLocationPopup(true);
                    startListeningLocation();
                    prepareData();
                } else {
                    hidePermissionLocationPopup(true);
                }
            }
        }
    }

    /**
     * Reloads all regions, sorted by distance and then by name, both ascending, into the shared
     * list and tells the adapter to redraw. Regions at equal distance fall back to alphabetical
     * order.
     */
    public void prepareData() {
        // get data
        regionsList.clear();
        for (Regions region : realm.where(Regions.class).findAllSorted("distance", Sort.ASCENDING, "name", Sort.ASCENDING)) {
            regionsList.add(region);
        }

        // notify data changes
        mAdapter.notifyDataSetChanged();
    }

    public void close(View v) {
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("Regions - close button pressed");
    }

    void startListeningLocation() {
        // Either fine or coarse permission is enough to continue; with neither, no updates are
        // requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "startListeningLocation restricted access");
            return;
        }
        PriveAnalytics.track("LocationManager - authorization status changed to allowed");
        Log.e(TAG, "startListeningLocation allowed");
        // GPS updates at most every 100 ms or 500 m. The last passive fix, if any, is applied at
        // once so the list can sort before GPS answers.
        // get last location
        Location l = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (l != null) {
            // This call runs onLocationChanged, which removes updates before the GPS request below
            // is registered, so GPS can still deliver one more fix.
            onLocationChanged(l);
        }
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 500, this);
    }

    /**
     * Reverse of hiding: the top margin goes to 0 and alpha to 1, both over 300 ms.
     */
    void showPermissionLocationPopup() {
        PriveAnalytics.track("LocationServicesPromt - showed");
        ResizeAnimation.resizeTopMargin(permissionLocationPopup, 0, 300);
        permissionLocationPopup.animate().alpha(1f).setDuration(300);
    }

    /**
     * Refreshes the list first, then hides the black layer and moves the popup above the screen.
     * When animated, the margin slides to minus the screen height and the alpha fades over 300 ms;
     * otherwise both are applied at once.
     */
    void hidePermissionLocationPopup(boolean animated) {
        prepareData();

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) permissionLocationPopup.getLayoutParams());
        params.topMargin = 0;

        blackLayerView.setVisibility(View.GONE);
        if (animated) {
            ResizeAnimation.resizeTopMargin(permissionLocationPopup, -size.y, 300);
            permissionLocationPopup.animate().alpha(0f).setDuration(300);
        } else {
            params.topMargin = -size.y;
            permissionLocationPopup.setLayoutParams(params);
            permissionLocationPopup.setAlpha(0f);
        }
    }

    public void permissionLocationNotNow(View v) {
        hidePermissionLocationPopup(true);
    }

    public void permissionLocationEnable(View v) {
        // Runtime requests exist only from API 23 (M); on older versions this button does nothing,
        // because location permission is granted at install. The answer arrives in
        // onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(TAG, "onLocationChanged: " + location);
        // Profile records the fix. Both distance rewrites share one transaction, so regions and
        // venues are committed together.
        Profile.setLastLocation(location);
        realm.beginTransaction();
        Regions.recalculateDistances(location.getLatitude(), location.getLongitude(), realm);
        Venues.recalculateDistances(location.getLatitude(), location.getLongitude(), realm);
        realm.commitTransaction();

        // Without fine or coarse permission the listener stays registered and the list is not
        // refreshed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            // one time only
            mLocationManager.removeUpdates(this);
            prepareData();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Shows the no-connection frame while the network is down, matching the check made in
        // onCreate.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Builds the redeemed-entrances view from the notification and presents it over this
        // screen.
        EntrancesRedeemedView eView = EntrancesRedeemedView.create(notification, this);
        eView.present();
    }
}
