/*
 * Shows the entrances for one venue, using venue and order data from the launching intent: it
 * fills labels, loads the venue image, places a map marker, clears the Realm brandNew flag on the
 * listed orders and shows their public ids as a QR code built off the UI thread. A custom scroll
 * view moves the venue image with its offset, and on a fling the view snaps fully down or back to
 * the top. Events from the app bus update the screen: a passed entrance recounts the orders from
 * Realm, network changes toggle an offline overlay, and redeem notifications present a view or
 * close the screen. One lazily created Timer runs the delayed UI work, and a destroyed flag set in
 * onDestroy stops that work from touching views, while onDestroy also closes the Realm opened in
 * onCreate.
 */
package com.lanbetro.prive;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.uihelpers.TonightEntranceScrollView;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class ActivityTonightEntrance extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Obtained from RealmStore in onCreate and closed in onDestroy; it serves every order query
     * here, including the brandNew write and the recount in handleNotification.
     */
    Realm realm;

    /**
     * Stays null until the asynchronous onMapReady callback runs, which is why openGoogleMaps
     * checks it before moving the camera.
     */
    private GoogleMap mMap;
    private TonightEntranceScrollView scrollView;
    private RelativeLayout contactsAttentionView;
    private ImageView keyIcon;
    private TextView
            venueNameLabel,
            venueAddressLabel,
            entrancesQuantityLabel,
            dateLabel;
    private RelativeLayout topViewContainer, bottomContainer;

    private ImageView imageView, qrCodeImageView, qrCodeLogo, passedEntrancesSmallArrow;
    private Button
            passAnEntranceButton,
            passedEntrancesButton;
    private LinearLayout dividerView;
    private TextView
            mapBottomButtonLabel;

    private FrameLayout frameNoConnection;

    /**
     * When the intent lacks these extras, idVenue falls back to -1 and the rest to 0;
     * handleNotification later recomputes quantity and sharedQuantity from the stored orders.
     */
    private int
            idVenue,
            type,
            quantity,
            sharedQuantity;
    /**
     * idOrders holds either one order id or several joined by commas, for example "12" or "12,15";
     * it is parsed the same way in onCreate and in handleNotification.
     */
    private String
            idOrders,
            inviterFullName,
            venueName,
            venuePostCode,
            venueCity,
            venueAddress,
            venueLocationAddress,
            venueState,
            venueMainImagePath;

    /**
     * Read from the intent with a default of 0, so a missing pair places the marker and the geo
     * link at 0,0.
     */
    private double
            venueLat,
            venueLng;

    private ViewPropertyAnimator keyIconAnimator;

    /**
     * Created on demand by getUiTimer and shared by the delayed tasks; onDestroy cancels it and
     * sets destroyed, which each posted runnable checks before touching views.
     */
    private Timer uiTimer;
    private boolean destroyed;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int REQUEST_READ_CONTACTS = 1;

    /**
     * Builds the whole screen synchronously except for the map, the image and the QR bitmap, which
     * arrive through callbacks later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);

        idVenue = -1;
        type = 0;
        quantity = 0;
        sharedQuantity = 0;

        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        // The offline overlay reflects the connection state at launch, and
        // handleNetworkStatusChanged keeps it current afterwards.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        qrCodeLogo = (ImageView)findViewById(R.id.payment_methods_add_payment_container);
        qrCodeImageView = (ImageView)findViewById(R.id.webView);
        keyIcon = (ImageView)findViewById(R.id.versionLabel);

        passAnEntranceButton = (Button)findViewById(R.id.viewEntranceButton);
        passedEntrancesButton = (Button)findViewById(R.id.lastNameTextField);
        passedEntrancesSmallArrow = (ImageView)findViewById(R.id.entrancesLabel);
        dividerView = (LinearLayout)findViewById(R.id.nameLabel);

        topViewContainer = (RelativeLayout)findViewById(R.id.payment_methods_toolbar);
        bottomContainer = (RelativeLayout)findViewById(R.id.addressLabel);

        mapBottomButtonLabel = (TextView)findViewById(R.id.keyIcon);

        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // Converts 360dp to pixels for this display; at 3x density that is 1080 px, so on a 2400
        // px tall display destinationYMax is 1320, the lowest scroll offset a fling snaps to.
        int mapTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, getResources().getDisplayMetrics());
        final int destinationYMax = size.y - mapTopMargin;

        scrollView = (TonightEntranceScrollView) findViewById(R.id.dark);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Every scroll change copies the offset into the image's top margin, so the image moves
        // one-to-one with the scroll position.
        scrollView.setScrollListener(new TonightEntranceScrollView.TEScrollViewListener() {
            @Override
            public void onScrollChanged(int scrollY) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                lp.topMargin = scrollY;
                imageView.setLayoutParams(lp);
            }

            @Override
            public void onFling(int velocity) {
                // A positive velocity snaps to destinationYMax, and any other value, zero
                // included, snaps back to 0.
                int desinationY;
                if (velocity > 0) {
                    desinationY = destinationYMax;
                } else {
                    desinationY = 0;
                }

                // Starts from the current offset, and each frame writes the same value to the
                // image margin and to the scroll position so they stay in step.
                ValueAnimator anim = ValueAnimator.ofInt(scrollView.getScrollY(), desinationY);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                        lp.topMargin = val;
                        imageView.setLayoutParams(lp);
                        scrollView.setScrollY(val);
                    }
                });
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Scroll callbacks and touch input are off while the snap runs, and both
                        // end and cancel switch them back on so the view cannot stay disabled.
                        scrollView.onScrollChangedEnabled = false;
                        scrollView.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollView.onScrollChangedEnabled = true;
                        scrollView.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        scrollView.onScrollChangedEnabled = true;
                        scrollView.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // Duration depends on the absolute velocity, with faster flings giving shorter
                // snaps; a velocity of -700 has power 700, falls in the under-1000 band and takes
                // 500 ms, while anything from 1000 up takes 300 ms.
                int velocityPower;
                if (velocity > 0) {
                    velocityPower = velocity;
                } else {
                    velocityPower = (-1) * velocity;
                }
                if (velocityPower < 100) {
                    anim.setDuration(1300);
                } else if (velocityPower < 500) {
                    anim.setDuration(800);
                } else if (velocityPower < 1000) {
                    anim.setDuration(500);
                } else {
                    anim.setDuration(300);
                }
                anim.start();
            }
        });

        // The top container fills the display height, and the bottom one gets the height below the
        // 360dp margin, the same value that serves as the fling target.
        ViewGroup.LayoutParams tlp = topViewContainer.getLayoutParams();
        tlp.height = size.y;
        topViewContainer.setLayoutParams(tlp);

        ViewGroup.LayoutParams blp = bottomContainer.getLayoutParams();
        blp.height = size.y - mapTopMargin;
        bottomContainer.setLayoutParams(blp);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.backButton);
        // The map arrives later through onMapReady, so the marker cannot be placed here.
        mapFragment.getMapAsync(this);

        contactsAttentionView = (RelativeLayout)findViewById(R.id.purchaseReceiptLabel);

        venueNameLabel = (TextView)findViewById(R.id.namesInsideView);
        venueAddressLabel = (TextView)findViewById(R.id.firstNameTextField);
        entrancesQuantityLabel = (TextView)findViewById(R.id.payment_methods_progress_bar);
        dateLabel = (TextView)findViewById(R.id.payment_methods_recycler);

        realm = RealmStore.get();

        // Getting passed parameters
        Intent intent = getIntent();
        // getStringExtra returns null for a missing key, and idOrders, venueName, venueAddress and
        // venueLocationAddress are dereferenced below, so the caller must supply them, along with
        // inviterFullName for the shared-for-free type.
        idOrders = intent.getStringExtra("idOrders");
        idVenue = intent.getIntExtra("idVenue", -1);
        Log.e("PRIVE", "Open tonight entrance with idVenue: " + idVenue);

        type = intent.getIntExtra("type", 0);
        inviterFullName = intent.getStringExtra("inviterFullName");
        quantity = intent.getIntExtra("quantity", 0);
        sharedQuantity = intent.getIntExtra("sharedQuantity", 0);
        venueName = intent.getStringExtra("venueName");
        venuePostCode = intent.getStringExtra("venuePostCode");
        venueCity = intent.getStringExtra("venueCity");
        venueAddress = intent.getStringExtra("venueAddress");
        venueLocationAddress = intent.getStringExtra("venueLocationAddress");
        venueState = intent.getStringExtra("venueState");
        venueMainImagePath = intent.getStringExtra("venueMainImagePath");
        venueLat = intent.getDoubleExtra("venueLat", 0);
        venueLng = intent.getDoubleExtra("venueLng", 0);

        mapBottomButtonLabel.setText(venueAddress.toUpperCase() + "\n" + venueLocationAddress.toUpperCase());

        Properties analyticsParams =
            new Properties()
                .putValue("name", venueName)
                .putValue("quantity", quantity)
                .putValue("sharedQuantity", sharedQuantity);
        // Records the screen view with the venue name and both counts from the intent.
        PriveAnalytics.screen("Tonight Entrance", analyticsParams);

        updatePassedEntrancesButtonTitle();

        // A Common order offers passing only while sharedQuantity is 0, and once anything is
        // shared it shows the passed-entrances button with its arrow instead. A SharedForFree
        // order shows that button without an arrow, labelled with the inviter's name, and other
        // type values keep the layout's own visibility.
        if (type == Orders.OrderType.Common.getValue()) {
            if (sharedQuantity > 0) {
                // Passing is not offered once at least 1 entrance was passed.
                passAnEntranceButton.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);

                passedEntrancesButton.setVisibility(View.VISIBLE);
                passedEntrancesSmallArrow.setVisibility(View.VISIBLE);

                // Changing title
                updatePassedEntrancesButtonTitle();
            } else {
                passAnEntranceButton.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);

                passedEntrancesButton.setVisibility(View.GONE);
                passedEntrancesSmallArrow.setVisibility(View.GONE);
            }
        } else if (type == Orders.OrderType.SharedForFree.getValue()) {
            passAnEntranceButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);

            passedEntrancesButton.setVisibility(View.VISIBLE);
            passedEntrancesSmallArrow.setVisibility(View.GONE);

            passedEntrancesButton.setText("PASSED FROM " + inviterFullName.toUpperCase());
        }

        venueNameLabel.setText(venueName.toUpperCase());
        venueAddressLabel.setText(venueAddress.toUpperCase() + "\n" + venueLocationAddress.toUpperCase());
        entrancesQuantityLabel.setText("" + quantity);

        // Date
        Date date = new Date(Calendar.getInstance().getTimeInMillis() - 10800000); // (10 800 000 == 3 hours == 10 800 000 milliseconds)
        // Because the time is shifted back three hours, at 01:30 on a Saturday the label still
        // shows the Friday date, formatted in US English as weekday, month, day and year and
        // upper-cased.
        DateFormat titleDateFormat = new SimpleDateFormat("EEEE MMM d, y", Locale.US);
        dateLabel.setText(titleDateFormat.format(date).toUpperCase());

        // Image
        imageView = (ImageView) findViewById(R.id.cardView);

        // A bundled asset named after the venue id is used before the remote image; idVenue 7
        // looks for images/ven7.jpg, and otherwise the URL is Constants.ImagesBaseURL, a slash and
        // venueMainImagePath.
        final String imagePath = "images/ven" + idVenue + ".jpg";
        String imageUri;
        if(Constants.isAssetExists(imagePath)) {
            imageUri = Uri.parse("assets://"+imagePath).toString();
        } else {
            imageUri = Constants.ImagesBaseURL + "/" + venueMainImagePath;
        }

        DisplayImageOptions image_display_options =  new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The disk cache is checked before loading: an uncached image starts fully transparent and
        // fades in over 300 ms when it completes, while a cached one shows at once without a fade.
        final boolean wasInCache = (DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()) != null);
        if (!wasInCache) {
            imageView.setAlpha(0.0f);
        }
        ImageLoader.getInstance().displayImage(
                imageUri,
                imageView,
                image_display_options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (!wasInCache) {
                            view.animate().alpha(1.0f).setDuration(300);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                }
        );

        // Parsing all orders ids
        List<Integer> ids = new ArrayList<Integer>();

        // An empty string gives no ids, "3,4" gives 3 and 4, and "3" takes the single-id branch;
        // parseInt throws NumberFormatException on any piece that is not a plain integer, such as
        // one with a space after the comma.
        if (idOrders.length() > 0) {
            if (idOrders.contains(",")) {

                String x[] = idOrders.split(",");

                for (String y : x)
                    ids.add(Integer.parseInt(y));
            } else {
                ids.add(Integer.parseInt(idOrders));
            }
        }

        // Realm writes must happen inside a transaction, so all matching orders are flagged as no
        // longer brandNew in one begin/commit pair; ids with no stored order simply match nothing.
        if (ids.size() > 0) {
            Integer[] idsArray = new Integer[ids.size()];
            idsArray = ids.toArray(idsArray);

            realm.beginTransaction();

            // Searching for orders
            RealmResults<Orders> orders = realm.where(Orders.class)
                    .in("id", idsArray)
                    .findAll();

            for (Orders order : orders) {
                order.realmSet$brandNew(false);
            }

            realm.commitTransaction();
        }

        // Enables the @Subscribe handlers below; onDestroy unregisters them.
        AppDelegate.getBus().register(this);

        // Starts the repeating fade of the key icon formed by fadeInKeyIcon and fadeOutKeyIcon.
        fadeInKeyIcon();

        // The QR image and its logo stay invisible until generateQRCode posts a bitmap and fades
        // them in.
        qrCodeLogo.setAlpha(0.0f);
        qrCodeImageView.setAlpha(0.0f);

        // If we have orders, lets get them.
        Integer[] idsArray = new Integer[ids.size()];
        // The orders are queried again to gather their public ids, and orders whose publicId is
        // null or empty are skipped.
        idsArray = ids.toArray(idsArray);

        // Searching for orders
        RealmResults<Orders> orders = realm.where(Orders.class)
                .in("id", idsArray)
                .findAll();

        List<String> publicIdents = new ArrayList<String>();
        for (Orders order : orders) {
            if ((order.realmGet$publicId() != null) && order.realmGet$publicId().length() > 0) {
                publicIdents.add(order.realmGet$publicId());
            }
        }

        // Show the orders' public ids as a QR code
        if (!publicIdents.isEmpty()) {
            // The QR payload is the JSON array text of the ids, such as ["A1","B2"]; with no ids
            // no code is generated and both QR views stay transparent.
            JSONArray jsonArray = new JSONArray(publicIdents);
            generateQRCode(jsonArray.toString());
        }
    }

    /**
     * Encodes on an AsyncTask background thread and then hands the bitmap and fade-ins to
     * runOnUiThread, because views may only be changed on the UI thread. A WriterException is
     * printed and leaves the QR views transparent.
     */
    void generateQRCode(final String code) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                QRCodeWriter writer = new QRCodeWriter();
                try {

                    Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                    // Sets UTF-8 for the content and a quiet zone of one module, within a
                    // requested 512 by 512 size.
                    hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    hintMap.put(EncodeHintType.MARGIN, 1);

                    BitMatrix bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, 512, 512, hintMap);
                    // The size is read back from the matrix rather than assumed to be the
                    // requested 512.
                    int width = bitMatrix.getWidth();
                    int height = bitMatrix.getHeight();
                    // RGB_565 has no alpha channel, which pure black and white pixels do not need;
                    // each set matrix bit becomes a black pixel and each clear bit a white one.
                    final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrCodeImageView.setImageBitmap(bmp);
                            qrCodeImageView.animate().alpha(1.0f).setDuration(300);
                            qrCodeLogo.animate().alpha(1.0f).setDuration(300);
                        }
                    });
                } catch (WriterException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void updatePassedEntrancesButtonTitle() {
        // Changing title.
        if (sharedQuantity == 1) {
            // Exactly 1 takes the singular form and every other count the plural, so 0 reads
            // "PASSED 0 ENTRANCES" and 3 reads "PASSED 3 ENTRANCES".
            passedEntrancesButton.setText("PASSED " + sharedQuantity + " ENTRANCE");
        } else {
            passedEntrancesButton.setText("PASSED " + sharedQuantity + " ENTRANCES");
        }
    }

    /**
     * Tracks the back press and uses the same top-to-bottom exit transition as close.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Tonight Entrance - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Unregisters from the bus, sets destroyed and cancels the timer so pending tasks stop, then
     * closes the Realm; runnables already posted to the UI thread see destroyed and return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
        destroyed = true;
        if (uiTimer != null) {
            uiTimer.cancel();
        }
        
        realm.close();
    }

    /**
     * Creates the single Timer, and with it its background thread, only when a task is first
     * scheduled.
     */
    private Timer getUiTimer() {
        if (uiTimer == null) {
            uiTimer = new Timer();
        }
        return uiTimer;
    }

    /**
     * Only REQUEST_READ_CONTACTS is handled. A grant calls passAnEntrance again, whose view
     * argument is not read, and a denial or an empty result array shows an alert along with the
     * sliding contacts notice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                passAnEntrance(venueNameLabel);
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(ActivityTonightEntrance.this).create();
                alertDialog.setMessage("Sorry, we can't send any invitations without the access to the contacts list");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();

                showContactsAttentionView();
            }
        }
    }

    //OnClick Methods
    public void close(View v) {
        // A null view marks a close from code, as in handleHideEntrancesRedeemed, which is not
        // tracked as a button press.
        if (null != v)
            PriveAnalytics.track("Tonight Entrance - close button pressed");

        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Only Common orders can be passed. Before Android M, contacts access comes with installation;
     * from M on, a missing permission is requested and this call opens nothing, and
     * onRequestPermissionsResult calls back in after a grant.
     */
    public void passAnEntrance(View v) {
        PriveAnalytics.track("Tonight Entrance - pass an entrance button pressed");

        if (type == Orders.OrderType.Common.getValue()) {
            boolean weHaveAccessToContacts = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                weHaveAccessToContacts = true;
            } else {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                    PriveAnalytics.track("Tonight Entrance - pass an entrance ask for access to contacts");
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                } else {
                    weHaveAccessToContacts = true;
                }
            }

            // The contact picker opens only with access and at least one remaining entrance,
            // capped at quantity; with access but a quantity of 0 nothing happens.
            if (weHaveAccessToContacts && (quantity > 0)) {
                Intent intent = new Intent(this, ActivitySelectContacts.class);
                intent.putExtra("absoluteMaximum", quantity);
                intent.putExtra("idVenue", idVenue);

                startActivity(intent);

                overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            } else if (!weHaveAccessToContacts) {
                PriveAnalytics.track("Tonight Entrance - pass an entrance contacts access denied");
            }
        }
    }

    /**
     * Only Common orders open the passed-entrances list, which receives the raw idOrders string
     * with the venue details and count.
     */
    public void passedEntrances(View v) {
        if (type == Orders.OrderType.Common.getValue()) {
            Intent intent = new Intent(this, ActivityPassedEntrances.class);
            intent.putExtra("idOrders", idOrders);
            intent.putExtra("idVenue", idVenue);
            intent.putExtra("quantity", quantity);
            intent.putExtra("venueMainImagePath", venueMainImagePath);
            intent.putExtra("venueName", venueName);
            intent.putExtra("venueAddress", venueAddress);
            intent.putExtra("venueLocationAddress", venueLocationAddress);

            startActivity(intent);

            overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        }
    }

    //Maps

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Adds one marker titled with the venue name; moveCamera centres it at once and
        // animateCamera then zooms to level 15.
        mMap = googleMap;

        LatLng venue = new LatLng(venueLat, venueLng);
        mMap.addMarker(new MarkerOptions()
                .position(venue)
                .title(venueName)
                .snippet(venueAddress));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(venue));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(venue, 15));
    }

    /**
     * Recentres the embedded map if it is ready, then hands the coordinates to whichever app
     * handles geo: URIs.
     */
    public void openGoogleMaps(View v) {
        PriveAnalytics.track("Tonight Entrance - map arrow button pressed");

        LatLng venue = new LatLng(venueLat, venueLng);
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(venue));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(venue, 15));
        }

        // Locale.ENGLISH keeps a decimal point, so 48.8566 and 2.3522 become
        // "geo:48.856600,2.352200"; a comma-decimal locale would merge the two numbers.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", venueLat, venueLng);
        Intent intent = new  Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    // Animation
    void showContactsAttentionView() {
        // Slides a 74dp banner down from above the top edge over 500 ms and slides it back out
        // after 10 seconds. The margin check means a call made while the banner is already at 0
        // does nothing.
        PriveAnalytics.track("Tonight Entrance - showed contacts attention view");

        int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, getResources().getDisplayMetrics());
        final int topMargin = 0;
        final int animationDuration = 500;
        // The hidden position is the banner height negated; at 2x density 74dp is 148 px, so the
        // banner rests at a margin of -148.
        final int hiddenMargin = -1*viewHeight;
        final int displayDuration = 10000;

        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) contactsAttentionView.getLayoutParams();
        if (tlp.topMargin != topMargin) {
            tlp.topMargin = hiddenMargin;
            contactsAttentionView.setLayoutParams(tlp);

            ResizeAnimation.resizeTopMargin(contactsAttentionView, topMargin, animationDuration);

            // TimerTask runs on the timer's own thread, so the hide animation is posted to the UI
            // thread and skipped once the activity is destroyed.
            Timer timer = getUiTimer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            ResizeAnimation.resizeTopMargin(contactsAttentionView, hiddenMargin, animationDuration);
                        }
                    });
                }
            };
            timer.schedule(task, displayDuration);
        }
    }

    /**
     * Together with fadeOutKeyIcon this forms an endless pulse: a 2 s fade up to alpha 1.0 whose
     * end starts a 2 s fade down to 0.1, whose end comes back here. An icon already at full alpha
     * goes straight to the fade-out, and a GONE icon is first made visible at alpha 0 so it fades
     * in from nothing.
     */
    void fadeInKeyIcon() {
        if (keyIcon.getAlpha() == 1.0f) {
            fadeOutKeyIcon();
        } else {
            if (keyIcon.getVisibility() == View.GONE) {
                keyIcon.setAlpha(0.0f);
                keyIcon.setVisibility(View.VISIBLE);
            }

            keyIconAnimator = keyIcon.animate().alpha(1.0f).setDuration(2000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    fadeOutKeyIcon();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * setListener replaces the listener on the view's shared animator, so only the latest fade's
     * callbacks apply; a cancel animates the icon toward 0 instead of starting the next fade-in.
     */
    void fadeOutKeyIcon() {
        keyIconAnimator = keyIcon.animate().alpha(0.1f).setDuration(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeInKeyIcon();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (null != keyIcon) {
                    keyIcon.animate().alpha(0.0f);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    //Events
    @Subscribe
    public void handleNotification(String event){
        // Only the "entrancePassed" string event is handled, and after a 400 ms delay the UI
        // thread recounts the orders and shows a confirmation dialog for 2 seconds.
        if (event.equals("entrancePassed")) {
            Timer timer = getUiTimer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            List<Integer> ids = new ArrayList<Integer>();

                            // Let's find our idsOrders and compose the quantity
                            if (idOrders.length() > 0) {
                                // Parses idOrders exactly as onCreate does, with the same
                                // behaviour for empty or non-numeric input.
                                if (idOrders.contains(",")) {

                                    String x[] = idOrders.split(",");

                                    for (String y : x)
                                        ids.add(Integer.parseInt(y));
                                } else {
                                    ids.add(Integer.parseInt(idOrders));
                                }
                            }

                            if (ids.size() > 0) {
                                Integer[] idsArray = new Integer[ids.size()];
                                idsArray = ids.toArray(idsArray);

                                // Both counts are reset before summing so repeated events do not
                                // add up.
                                quantity = 0;
                                sharedQuantity = 0;

                                // Searching for orders
                                RealmResults<Orders> orders = realm.where(Orders.class)
                                        .in("id", idsArray)
                                        .findAll();

                                // Remaining entrances are paid plus free minus shared; an order
                                // with 4 entrances, 1 free and 2 shared adds 3 to quantity and 2
                                // to sharedQuantity.
                                for (Orders order : orders) {
                                    quantity += (order.realmGet$entrancesQuantity() + order.realmGet$freeEntrancesQuantity());
                                    quantity -= order.realmGet$sharedEntrancesQuantity();

                                    sharedQuantity += order.realmGet$sharedEntrancesQuantity();
                                }

                                entrancesQuantityLabel.setText("" + quantity);

                                // Once an entrance is passed, only the passed entrances button is shown.
                                passAnEntranceButton.setVisibility(View.GONE);
                                // After a pass the screen switches to the passed-entrances button,
                                // matching what onCreate shows for a Common order with shares.
                                dividerView.setVisibility(View.GONE);

                                passedEntrancesButton.setVisibility(View.VISIBLE);
                                passedEntrancesSmallArrow.setVisibility(View.VISIBLE);

                                // Changing title
                                updatePassedEntrancesButtonTitle();
                            }

                            // The confirmation dialog is shown even when no order ids could be
                            // parsed.
                            DialogEntrancesPassed d = new DialogEntrancesPassed(ActivityTonightEntrance.this);
                            d.show();
                            d.dismissAfterDelay(2000);
                        }
                    });
                }
            }, 400);
        }
    }

    /**
     * Keeps the offline overlay matched to each connection change on the bus.
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    /**
     * Presents the redeemed-entrances view for any notification, whatever venue it names.
     */
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView entrancesView = EntrancesRedeemedView.create(notification, this);
        entrancesView.present();
    }

    /**
     * Closes only when the notification's venue matches this screen's idVenue; passing null to
     * close skips the close-button analytics event.
     */
    @Subscribe
    public void handleHideEntrancesRedeemed(Constants.LocalNotificationHideEntrancesRedeemed notification) {
        if (notification.idVenue == idVenue) {
            close(null);
        }
    }
}
