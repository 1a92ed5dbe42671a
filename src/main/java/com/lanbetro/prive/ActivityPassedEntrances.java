/*
 * Shows one venue's image, name and address and lists the order shares made from the orders whose
 * ids arrive in the intent. The sum of those shares' quantities is the passed count. onCreate
 * reads the intent extras and loads the image, fading it in when it is not cached. It then builds
 * the list with updateList and fixes totalAvailable from the passed count plus the quantity extra.
 * Bus events drive later changes: "entrancePassed" rebuilds the list after 400 ms while this venue
 * still has unredeemed orders, and closes the screen when it has none. Pass-to-another asks for
 * contacts permission on API 23 and above before opening contact selection.
 */
package com.lanbetro.prive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.OrderShares;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityPassedEntrances extends Activity {

    private FrameLayout frameNoConnection;
    private TextView venueNameLabel;
    private TextView venueAddressLabel;
    private LinearLayout orderSharesView;
    private  ImageView   imageView;
    private Button passedEntrancesButton;
    private  Button passToAnotherButton;
    /**
     * Comma-separated order ids from the intent, such as "12,15". updateList reads its length, so
     * the extra must be present.
     */
    String idOrders;
    int idVenue = -1;
    /**
     * Entrances still left to pass. It is -1 when the extra is missing, and it is forwarded as the
     * selection limit in passToAnother.
     */
    private int quantity;
    private String venueName;
    private String venueAddress;
    private String venueLocationAddress;
    /**
     * Sum of the shown shares' quantities. updateList resets and recomputes it on every rebuild.
     */
    private int passed;

    /**
     * Set once in onCreate and never recomputed, so later rebuilds compare the new passed count
     * against the first passed count plus quantity.
     */
    private int totalAvailable = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PriveAnalytics.screen("Passed Entrances");

        frameNoConnection = (FrameLayout)findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        imageView = (ImageView) findViewById(R.id.cardView);
        venueNameLabel = (TextView) findViewById(R.id.namesInsideView);
        venueAddressLabel = (TextView) findViewById(R.id.firstNameTextField);
        passedEntrancesButton = (Button) findViewById(R.id.lastNameTextField);
        orderSharesView = (LinearLayout) findViewById(R.id.emailTextField);
        passToAnotherButton = (Button) findViewById(R.id.emailView);

        Intent intent = getIntent();
        idOrders = intent.getStringExtra("idOrders");
        idVenue = intent.getIntExtra("idVenue", -1);
        quantity = intent.getIntExtra("quantity", -1);
        venueName = intent.getStringExtra("venueName");
        venueAddress = intent.getStringExtra("venueAddress");
        venueLocationAddress = intent.getStringExtra("venueLocationAddress");

        // A venue with id 12 looks for "images/ven12.jpg" among the bundled assets before falling
        // back to the remote main image path.
        String fileName = "images/ven"+idVenue+".jpg";
        String imageUrl;
        if(Constants.isAssetExists(fileName)){
            imageUrl = Uri.parse("assets://" + fileName).toString();
        }else{
            imageUrl = Constants.ImagesBaseURL + "/" + intent.getStringExtra("venueMainImagePath");
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Checks the disk cache before loading so that only images fetched over the network get
        // the fade-in.
        File cacheFile = DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache());
        // Images not yet cached are faded in once loaded
        boolean inCache = cacheFile != null;
        if(!inCache) {
            // Starts the view transparent. Only onLoadingComplete raises alpha, so a failed or
            // cancelled load leaves it transparent.
            imageView.setAlpha(0.0f);
        }
        ImageLoader.getInstance().displayImage(imageUrl, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(!inCache) {
                    // Fades in over 300 ms. Cached images were never hidden, so they skip this
                    // step.
                    view.animate().alpha(1.0f).setDuration(300);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        // venueName, venueAddress and venueLocationAddress must all be present, because each is
        // upper-cased directly.
        venueNameLabel.setText(venueName.toUpperCase());
        venueAddressLabel.setText(venueAddress.toUpperCase() + "\n" + venueLocationAddress.toUpperCase());

        // updateList must run first so that passed is filled in before the total is derived. For
        // example, passed 3 and quantity 2 give totalAvailable 5.
        updateList();
        totalAvailable = passed + quantity;
        updatePassedEntrancesButtonTitle();

        // Registers after the views are bound because the handlers touch them. It is unregistered
        // in onDestroy.
        AppDelegate.getBus().register(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Passed Entrances - back button pressed");
        this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
    }

    static final int REQUEST_READ_CONTACTS = 1;

    /**
     * Only a grant for REQUEST_READ_CONTACTS continues. It announces the grant on the bus and
     * re-enters passToAnother, which now passes the permission check; the label is only a
     * placeholder View argument.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppDelegate.getBus().post("contactsAccessGranted");
            passToAnother(venueNameLabel);
        }
    }

    /**
     * Shows "PASSED 1 ENTRANCE" but "PASSED 0 ENTRANCES" or "PASSED 2 ENTRANCES". The pass button
     * is hidden once passed reaches totalAvailable.
     */
    void updatePassedEntrancesButtonTitle() {
        String entrance = passed == 1 ? "ENTRANCE" : "ENTRANCES";
        passedEntrancesButton.setText("PASSED " + passed + " " + entrance);
        passToAnotherButton.setVisibility(passed == totalAvailable ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the share rows from Realm for the ids in idOrders. If none of those orders exist
     * locally, it finishes the activity and passed stays 0.
     */
    void updateList() {
        passed = 0;

        List<Integer> ids = new ArrayList<Integer>();
        if(this.idOrders.length() > 0){
            // "12,15" yields [12, 15] and "12" yields [12]. Any part that is not a plain integer,
            // such as " 15" with a space, makes parseInt throw NumberFormatException.
            if (this.idOrders.contains(",")){
                String[] ords = this.idOrders.split(",");
                for (String ord : ords) {
                    ids.add(Integer.parseInt(ord));
                }
            } else {
                ids.add(Integer.parseInt(this.idOrders));
            }
        }

        Integer[] idsArray = new Integer[ids.size()];
        idsArray = ids.toArray(idsArray);

        Realm realm = RealmStore.get();

        ArrayList<Integer> resArr = new ArrayList<>();
        // Keeps only the ids of orders actually stored locally, and the shares are then matched
        // against those.
        RealmQuery<Orders> query = realm.where(Orders.class).in("id", idsArray);

        if(query.count() > 0){
            for (Orders order : query.findAll()) {
                resArr.add(order.realmGet$id());
            }

            Integer[] idsOrs = new Integer[resArr.size()];
            idsOrs = resArr.toArray(idsOrs);

            // Shares must belong to this venue and have one of the found orders as their root
            // order.
            RealmResults<OrderShares> orderShares = realm.where(OrderShares.class).equalTo("idVenue", this.idVenue).in("idRootOrder", idsOrs).findAll();

            LayoutInflater inflater = (LayoutInflater) this.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            // Converts the fixed row height of 43.47 dp to pixels for the current screen density.
            final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.47F, getResources().getDisplayMetrics());

            // Clears the old rows so that a refresh replaces them rather than appending
            // duplicates.
            orderSharesView.removeAllViews();
            for (int a = 0; a < orderShares.size(); a++) {
                OrderShares orderShare = orderShares.get(a);
                RelativeLayout child = (RelativeLayout) inflater.inflate(R.layout.row_invite_contact, null);
                LinearLayout bottomDividerView = (LinearLayout)((RelativeLayout)child).findViewById(R.id.intercom_toolbar_divider);
                // The last row hides its bottom divider.
                if(a == orderShares.size() - 1) bottomDividerView.setVisibility(View.GONE);
                TextView nameLabel = (TextView) child.findViewById(R.id.choosePhotoButton);
                // trim removes the stray space left when the first or last name is empty.
                nameLabel.setText((orderShare.realmGet$firstName() + " " + orderShare.realmGet$lastName()).trim());
                TextView numberLabel = (TextView) child.findViewById(R.id.intercom_toolbar_subtitle);
                numberLabel.setText(orderShare.realmGet$phone());
                TextView quantityLabel = (TextView) child.findViewById(R.id.card_number_label);
                quantityLabel.setText("" + orderShare.realmGet$quantity());
                passed += orderShare.realmGet$quantity();
                child.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                orderSharesView.addView(child);
            }
        } else {
            finish();
        }
        // Closed only after the rows have copied the values they display.
        realm.close();
    }

    public void close(View view) {
        finish();
        PriveAnalytics.track("Passed Entrances - close button pressed");
        this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Before API 23 the contacts permission is granted at install. On newer versions, a missing
     * grant triggers the request and returns, and onRequestPermissionsResult resumes the flow.
     */
    public void passToAnother(View view) {
        PriveAnalytics.screen("Passed Entrances - pass to another button pressed");
        boolean sdkVersionOk;
        if (Build.VERSION.SDK_INT < 23) {
            sdkVersionOk = true;
        } else {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                sdkVersionOk = false;
            } else sdkVersionOk = true;
        }
        if(sdkVersionOk){
            Intent intent = new Intent(this, ActivitySelectContacts.class);
            intent.putExtra("absoluteMaximum", quantity);
            intent.putExtra("idVenue", idVenue);
            startActivity(intent);
            this.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        }
    }

    @Subscribe
    public void handleNotification(final String notification) {
        // Other string notifications on the bus are ignored here.
        if(notification.equals("entrancePassed")) {
            Realm realm = RealmStore.get();
            // Counts this venue's orders that are still unredeemed to decide between refreshing
            // and closing.
            long count = realm.where(Orders.class)
                    .equalTo("status", Orders.OrderStatus.Unredeemed.getValue())
                    .equalTo("idVenue", this.idVenue)
                    .count();
            if(count > 0) {
                // The Timer fires on a background thread after 400 ms. It cancels itself so that
                // its thread ends, and it posts the rebuild to the UI thread because views can
                // only be changed there.
                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateList();
                            updatePassedEntrancesButtonTitle();
                        }
                    });
                    }
                };
                timer.schedule(timerTask, 400);
                realm.close();
            } else {
                // The realm is closed before finishing, so it is closed on both branches.
                realm.close();
                finish();
                this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
            }

        }
    }

    @Subscribe
    public void handleNetworkStatusChanged(final Constants.NetworkStatusChanged notification) {
        // Shows the no-connection banner while offline and hides it when connected.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }
}
