/*
 * Shows a list of regions read from Realm, sorted by stored distance and then by name, in a
 * RecyclerView backed by AdapterRegions, whose activity, view and layout-manager fields are wired
 * to this activity. On creation it either shows a full-screen location-permission popup or, when
 * permission is already granted, starts location updates and fills the list. The popup's enable
 * button requests fine location, and the permission result hides the popup, starting updates too
 * if granted. Each location fix writes new distances into Regions and Venues in one Realm
 * transaction and reloads the list. The activity also listens on the app bus for network changes
 * and redeemed-entrance notices, and closes its Realm in onDestroy.
 */
package com.lanbetro.prive;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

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
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityRegions extends Activity implements LocationListener {


    /**
     * FIRST is the default; CHANGE is chosen when the intent extra "change" is true, and it shows
     * the close button and makes back and close leave with the top-to-bottom exit animation.
     */
    public enum RegionSelectMode {
        FIRST,
        CHANGE
    }


    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int REQUEST_FINE_LOCATION = 1;

    public RegionSelectMode mode = RegionSelectMode.FIRST;

    public RegionSelectMode getMode() {
        return mode;
    }

    private RelativeLayout blackLayerView;
    private RelativeLayout closeButtonView;
    private RelativeLayout permissionLocationPopup;
    private FrameLayout frameNoConnection;

    /**
     * The adapter is built on this same list instance, so prepareData clears and refills it in
     * place and only needs to notify the adapter.
     */
    private List<Regions> regionsList = new ArrayList<>();
    public Realm realm;

    private LocationManager mLocationManager;
    private AdapterRegions mAdapter;
    private RecyclerView recyclerView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the existing socket if there is one, otherwise asks the app delegate to start its
        // service.
        WebSocketService websocket = AppDelegate.getSocket();
        if(websocket != null) {
            websocket.connect();
        }
        else {
            AppDelegate.getSharedInstance().startService();
        }

        setContentView(R.layout.activity_purchase_details);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("change", false)) {
            mode = RegionSelectMode.CHANGE;
        }

        PriveAnalytics.screen("Regions");

        blackLayerView = (RelativeLayout) findViewById(R.id.expirationLabel);
        permissionLocationPopup = (RelativeLayout) findViewById(R.id.listView);
        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);

        // Initial visibility comes from the current connectivity; later changes arrive through
        // handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(ActivityRegions.this) ? View.GONE : View.VISIBLE);

        // Registration is undone in onDestroy; without it the bus would keep calling this activity
        // after it is gone.
        AppDelegate.getBus().register(this);

        // With showBlackLayer the overlay stays opaque for 500 ms, then fades out over 500 ms and
        // is set GONE when the fade ends; the TimerTask runs on a timer thread, so the animation
        // is posted to the UI thread.
        if (intent.getBooleanExtra("showBlackLayer", false)) {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    blackLayerView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        }
                    });
                }
            };
            timer.schedule(task, 500);
        } else {
            blackLayerView.setVisibility(View.GONE);
        }

        // Must be set before prepareData or startListeningLocation run below, since both read or
        // write through this Realm.
        this.realm = RealmStore.get();

        closeButtonView = (RelativeLayout) findViewById(R.id.custom);

        closeButtonView.setVisibility(mode == RegionSelectMode.CHANGE ? View.VISIBLE : View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.checkbox);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        mAdapter = new AdapterRegions(regionsList);
        mAdapter.mActivity = this;

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        mAdapter.mRecyclerView = recyclerView;
        mAdapter.mLayoutManager = mLayoutManager;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        // The popup is made exactly one screen high so a top margin of minus that height moves it
        // fully off the top, e.g. a 1920 px screen gives a margin of -1920.
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) permissionLocationPopup.getLayoutParams();
        lParams.height = size.y;

        // Without permission the popup covers the screen and the list stays empty; data is loaded
        // later by hidePermissionLocationPopup, which calls prepareData.
        if (!Helper.isLocationPermissionGranted(ActivityRegions.this)) {
            lParams.topMargin = 0;
            permissionLocationPopup.setAlpha(1);
        } else {
            lParams.topMargin = size.y * -1;
            permissionLocationPopup.setAlpha(0);

            startListeningLocation();
            prepareData();
        }

        permissionLocationPopup.setLayoutParams(lParams);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reacquires the Realm if it has been cleared, so the queries in prepareData and
        // onLocationChanged have an instance to use.
        if(realm == null)
            realm = RealmStore.get();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super.onBackPressed has finished the activity, so the exit uses the
        // slide-down animation only in CHANGE mode.
        if (mode == RegionSelectMode.CHANGE)
            overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("Regions - back button pressed");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppDelegate.getBus().unregister(this);
        // Stops location callbacks before the Realm they write to is closed on the next line.
        mLocationManager.removeUpdates(this);

        realm.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                // Both outcomes hide the popup, which also loads the list, so regions appear even
                // when permission is denied, ordered by whatever distances are already stored.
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

    public void prepareData() {
        this.regionsList.clear();

        // Ascending distance first, then name, so two regions at the same distance appear
        // alphabetically.
        RealmResults<Regions> regionRealmList = realm.where(Regions.class).findAllSorted("distance", Sort.ASCENDING, "name", Sort.ASCENDING);
        for (Regions region : regionRealmList) {
            this.regionsList.add((Regions) region);
        }

        mAdapter.notifyDataSetChanged();
    }

    public void close(View view) {
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("Regions - close button pressed");
    }


    // region Location stuff

    void startListeningLocation() {

        // Proceeds when either fine or coarse location is granted; only when both are missing does
        // it just log.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("PRIVE", "startListeningLocation restricted access");
        } else {

            PriveAnalytics.track("LocationManager - authorization status changed to allowed");
            Log.e("PRIVE", "startListeningLocation allowed");
            // Asks GPS for updates at most every 100 ms and only after 500 m of movement, with
            // this activity as listener.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 500, this);

            // Feeds the last passive fix straight into onLocationChanged so distances refresh
            // without waiting for the first GPS update.
            Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                onLocationChanged(location);
            }
        }
    }

    /**
     * Slides the popup back to a top margin of 0 and fades it in, both over 300 ms.
     */
    void showPermissionLocationPopup() {

        PriveAnalytics.track("LocationServicesPromt - showed");
        ResizeAnimation.resizeTopMargin(permissionLocationPopup, 0, 300);
        permissionLocationPopup.animate().alpha(1).setDuration(300);
    }

    /**
     * Loads the list first, so hiding the popup always leaves data on screen.
     */
    void hidePermissionLocationPopup(boolean animated) {

        this.prepareData();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) permissionLocationPopup.getLayoutParams();
        lParams.topMargin = 0;

        blackLayerView.setVisibility(View.GONE);

        // The animated branch moves the margin to minus the screen height and fades out over 300
        // ms; the other branch applies the same end state at once.
        if (animated) {
            ResizeAnimation.resizeTopMargin(permissionLocationPopup, size.y * -1, 300);
            permissionLocationPopup.animate().alpha(0).setDuration(300);
        } else {

            lParams.topMargin = size.y * -1;
            permissionLocationPopup.setLayoutParams(lParams);
            permissionLocationPopup.setAlpha(0);
        }
    }

    public void permissionLocationNotNow(View view) {

        hidePermissionLocationPopup(true);
    }

    /**
     * The runtime request is only made on API 23 and above; on lower versions this handler does
     * nothing.
     */
    public void permissionLocationEnable(View view) {

        if (Build.VERSION.SDK_INT >= 23) {

            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("PRIVE", "onLocationChanged: " + location);

        Profile.setLastLocation(location);

        // Both distance recalculations share one transaction, so regions and venues are committed
        // together.
        realm.beginTransaction();

        Regions.recalculateDistances(location.getLatitude(), location.getLongitude(), realm);
        Venues.recalculateDistances(location.getLatitude(), location.getLongitude(), realm);

        realm.commitTransaction();

        // With permission held, updates are removed after the first fix, so each call to
        // startListeningLocation yields one distance refresh before the list is reloaded.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {

            mLocationManager.removeUpdates(this);
            this.prepareData();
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
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged n) {

        // Hides the no-connection frame when connected and shows it otherwise.
        frameNoConnection.setVisibility(n.connected ? View.GONE : View.VISIBLE);

    }

    // region Notifications


    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed n) {
        // Presents a view built from the bus event over this activity.
        EntrancesRedeemedView.create(n, ActivityRegions.this).present();
    }



    // endregion
}
