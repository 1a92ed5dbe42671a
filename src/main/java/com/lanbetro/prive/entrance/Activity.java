/*
 * Shows the entrance screen for one venue's orders. onCreate reads order and venue details from
 * the launching Intent, fills the labels, loads the venue image, renders a QR code from the
 * orders' public ids and sizes the header, map and passed-contacts panels from the screen height.
 * Those pixel sizes are stored in fields that the scroll listener and passedEntrances reuse.
 * passedEntrances animates the scroll to reveal the share rows that updateList builds from Realm.
 * Passing goes through a contacts permission check to the contacts Activity, and an
 * "entrancePassed" bus event recomputes the counts. The activity registers on the bus in onCreate,
 * then unregisters and closes its Realm in onDestroy.
 */
package com.lanbetro.prive.entrance;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.EntrancesPassed;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.OrderShares;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.uihelpers.TonightEntranceScrollView;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmQuery;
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

public class Activity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; both
     * passAnEntrance and passToAnother use it, so either grant resumes through passAnEntrance.
     */
    static final int REQUEST_READ_CONTACTS = 1;
    /**
     * Compared against Orders.OrderType Common and SharedForFree to choose which buttons show; any
     * other value leaves the buttons as the layout defines them.
     */
    private int type = 0;
    /**
     * Entrances still held and able to be passed on; handleNotification recomputes it from Realm,
     * and it is sent to the contacts screen as "absoluteMaximum".
     */
    private int quantity = 0;
    /**
     * Entrances already passed on; it drives the passed button's title and whether that button
     * replaces the pass button.
     */
    private int sharedQuantity = 0;

    /**
     * Stays -1 when the Intent has no "idVenue"; it picks the bundled image, filters OrderShares
     * and is matched in handleHideEntrancesRedeemed.
     */
    private int idVenue = -1;
    /**
     * Comma-separated order ids as received, e.g. "12,15"; it is parsed again in updateList and
     * handleNotification rather than read from ids.
     */
    private String idOrders;
    /**
     * Parsed once in onCreate; markAsViewed and the QR code query use it.
     */
    private List<Integer> ids;
    private String venueName;
    private String venuePostCode;
    private String venueCity;
    private String venueAddress;
    private String venueLocationAddress;
    private double venueLat;
    private double venueLng;
    private String venueState;
    private String venueMainImagePath;
    private String inviterFullName;

    private TextView venueNameLabel;
    private TextView venueAddressLabel;
    private TextView entrancesQuantityLabel;
    private TextView dateLabel;
    private Button passedEntrancesButton;
    private ImageView passedEntrancesSmallArrow;
    private ImageView keyIcon;

    private TextView mapBottomButtonLabel;

    private Button passAnEntranceButton;
    private LinearLayout dividerView;
    private LinearLayout orderSharesView;

    private RelativeLayout headerView;
    private RelativeLayout mapViewContainer;

    private RelativeLayout topViewContainer;

    private RelativeLayout transparentHeader;

    private RelativeLayout contactsAttentionView;
    private RelativeLayout passedContactsView;

    private Button passToAnotherButton;

    private ImageView qrCodeLogo;
    private ImageView qrCodeImageView;

    private FrameLayout frameNoConnection;

    private RelativeLayout imageViewContainer;
    private ImageView imageView;

    private TonightEntranceScrollView scrollView;

    /**
     * Null until onMapReady runs, which is why openGoogleMaps checks it.
     */
    private GoogleMap mMap;

    private ViewPropertyAnimator keyIconAnimator;

    /**
     * Opened in onCreate and closed in onDestroy; delayed callbacks check isClosed before they
     * query it.
     */
    Realm realm;

    /**
     * Builds the whole screen in one pass. It reads the Intent extras, then sets the buttons from
     * type and sharedQuantity, starts the image load, marks the orders viewed, registers on the
     * bus and starts the key pulse. It then queues QR generation and converts the dp constants
     * into the pixel fields shared with passedEntrances.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonight_entrance_new);

        // The map loads asynchronously; the marker is added later in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        frameNoConnection = (FrameLayout)findViewById(R.id.frameNoConnection);
        // Sets only the initial state; handleNetworkStatusChanged keeps the overlay in step
        // afterwards.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        qrCodeLogo = (ImageView)findViewById(R.id.qrCodeLogo);
        qrCodeImageView = (ImageView)findViewById(R.id.qrCodeImageView);
        keyIcon = (ImageView)findViewById(R.id.keyIcon);
        passAnEntranceButton = (Button)findViewById(R.id.passAnEntranceButton);
        passedEntrancesButton = (Button)findViewById(R.id.passedEntrancesButton);
        passedEntrancesSmallArrow = (ImageView)findViewById(R.id.passedEntrancesSmallArrow);
        dividerView = (LinearLayout)findViewById(R.id.dividerView);
        topViewContainer = (RelativeLayout)findViewById(R.id.topViewContainer);
        mapViewContainer = (RelativeLayout)findViewById(R.id.mapViewContainer);
        mapBottomButtonLabel = (TextView)findViewById(R.id.mapBottomButtonLabel);
        scrollView = (TonightEntranceScrollView)findViewById(R.id.mainScrollView);
        orderSharesView = (LinearLayout)findViewById(R.id.orderSharesView);
        passToAnotherButton = (Button)findViewById(R.id.passToAnotherButton);
        contactsAttentionView = (RelativeLayout)findViewById(R.id.contanctsAttentionView);
        headerView = (RelativeLayout)findViewById(R.id.headerView);
        transparentHeader = (RelativeLayout)findViewById(R.id.transparentHeader);
        venueNameLabel = (TextView)findViewById(R.id.venueNameLabel);
        venueAddressLabel = (TextView)findViewById(R.id.venueAddressLabel);
        entrancesQuantityLabel = (TextView)findViewById(R.id.entrancesQuantityLabel);
        dateLabel = (TextView)findViewById(R.id.dateLabel);
        passedContactsView = (RelativeLayout)findViewById(R.id.passedContactsView);

        realm = RealmStore.get();

        Intent intent = getIntent();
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

        // venueAddress and venueLocationAddress are both upper-cased here, so both extras must be
        // present.
        mapBottomButtonLabel.setText(venueAddress.toUpperCase() + "\n" + venueLocationAddress.toUpperCase());

        PriveAnalytics.screen("Tonight Entrance", new Properties().putValue("name", venueName)
                .putValue("quantity", quantity)
                .putValue("sharedQuantity", sharedQuantity));

        // The title is set before the type check so the button already has text for every type;
        // the Common branch sets it again.
        updatePassedEntrancesButtonTitle();

        // Common order: once any entrance has been passed, the pass button gives way to the passed
        // button and arrow that expand the list; otherwise only the pass button shows.
        if(type == Orders.OrderType.Common.getValue()){
            if(sharedQuantity > 0){
                passAnEntranceButton.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
                passedEntrancesButton.setVisibility(View.VISIBLE);
                passedEntrancesSmallArrow.setVisibility(View.VISIBLE);
                updatePassedEntrancesButtonTitle();
            }
            else{
                passAnEntranceButton.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
                passedEntrancesButton.setVisibility(View.GONE);
                passedEntrancesSmallArrow.setVisibility(View.GONE);
            }
        }
        else if(type == Orders.OrderType.SharedForFree.getValue()){
            passAnEntranceButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            passedEntrancesButton.setVisibility(View.VISIBLE);
            passedEntrancesSmallArrow.setVisibility(View.GONE);
            passedEntrancesButton.setText("PASSED FROM " + inviterFullName.toUpperCase());
        }

        venueNameLabel.setText(venueName.toUpperCase());
        venueAddressLabel.setText(venueAddress.toUpperCase() + "\n" + venueLocationAddress.toUpperCase());
        entrancesQuantityLabel.setText("" + quantity);

        // Three hours are subtracted, so until 03:00 the label still shows the previous day; for
        // example, at 01:30 on a Saturday it reads Friday.
        Date date = new Date(Calendar.getInstance().getTimeInMillis() - 3 * 3600 * 1000);

        // Locale.US keeps English weekday and month names whatever the device language; the
        // pattern gives the full weekday, abbreviated month, day and year.
        DateFormat titleDateFormat = new SimpleDateFormat("EEEE MMM d, y", Locale.US);
        dateLabel.setText(titleDateFormat.format(date).toUpperCase());

        imageViewContainer = (RelativeLayout)findViewById(R.id.imageViewContainer);
        imageView = (ImageView)findViewById(R.id.imageView);

        final ScrollView mainScrollView = (ScrollView)findViewById(R.id.mainScrollView);
        ImageView transparentImageView = (ImageView)findViewById(R.id.transparentImage);
        // The transparent image lies over the map. On down and move it stops the ScrollView from
        // taking the gesture so the map can be dragged, and on up it hands control back.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                    // Returning false lets the down event go on to the map beneath instead of
                    // being consumed here.
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                }

                // ACTION_CANCEL and any other action fall through to here and are consumed.
                return true;
            }
        });

        // A bundled asset named after the venue id is preferred; only without one is the remote
        // path appended to ImagesBaseURL.
        String assetPath = "images/ven" + idVenue + ".jpg";
        String imageUri = null;

        if(Constants.isAssetExists(assetPath)) {
            imageUri = Uri.parse("assets://" + assetPath).toString();
        }
        else {
            imageUri = Constants.ImagesBaseURL + "/" + venueMainImagePath;
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The disk cache is checked before loading: only an uncached image starts transparent and
        // fades in over 300 ms, so a cached one appears at once without a flash.
        final boolean wasInCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()) != null;

        if(!wasInCache){
            imageView.setAlpha(0f);
        }

        ImageLoader.getInstance().displayImage(imageUri, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if(!wasInCache) {
                    view.animate().alpha(1f).setDuration(300);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // An empty idOrders gives an empty list; "7" gives [7] and "7,9" gives [7, 9].
        // Integer.parseInt throws on any piece that is not a plain integer, spaces included.
        ids = new ArrayList<Integer>();
        if(idOrders.length() > 0){
            if(idOrders.contains(",")){
                for(String string : idOrders.split(",")){
                    ids.add(Integer.parseInt(string));
                }
            }
            else{
                ids.add(Integer.parseInt(idOrders));
            }
        }

        markAsViewed();

        AppDelegate.getBus().register(this);

        fadeInKeyIcon();

        qrCodeLogo.setAlpha(0f);
        qrCodeImageView.setAlpha(0f);

        Integer[] idsBuffer = new Integer[ids.size()];
        Integer[] idsArray = ids.toArray(idsBuffer);
        // Only orders whose ids were parsed are queried, and only non-empty publicIds are kept.
        // For two orders the encoded text is a JSON array such as ["abc","def"].
        RealmResults<Orders> orders = realm.where(Orders.class).in("id", idsArray).findAll();

        List<String> publicIdents = new ArrayList<String>();
        for(Orders order : orders){
            if(order.realmGet$publicId() != null && order.realmGet$publicId().length() > 0){
                publicIdents.add(order.realmGet$publicId());
            }
        }

        // With no public ids no QR code is generated, and the code and logo stay fully
        // transparent.
        if(!publicIdents.isEmpty()){
            generateQRCode(new JSONArray(publicIdents).toString());
        }

        // Screen size in pixels, which the dp values below are converted to match.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        // Fixed dp heights become pixels for the current density; at density 3, for example, 244,
        // 95, 115, 45 and 21.73 dp become 732, 285, 345, 135 and 65 px.
        topElementsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 244, getResources().getDisplayMetrics());
        topLabelsBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, getResources().getDisplayMetrics());
        infoViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
        infoButtonHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
        mapLabelHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21.73f, getResources().getDisplayMetrics());

        // With a 1920 px screen and the sizes above, headerHeight = 1920 - 345 - 65 = 1510 and
        // mapHeight = 1510 - 732 = 778.
        headerHeight = screenHeight - infoViewHeight - mapLabelHeight;
        mapHeight = screenHeight - infoViewHeight - mapLabelHeight - topElementsHeight;

        // Places the passed-contacts panel just below the top elements and the info button and
        // stretches it to the bottom of the screen: top 732 + 135 = 867 and height 1920 - 867 =
        // 1053.
        RelativeLayout.LayoutParams pcvlp = (RelativeLayout.LayoutParams)passedContactsView.getLayoutParams();
        pcvlp.topMargin = topElementsHeight + infoButtonHeight;
        pcvlp.height = screenHeight - pcvlp.topMargin;
        passedContactsView.setLayoutParams(pcvlp);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageViewContainer.getLayoutParams();
        lp.height = headerHeight;
        imageViewContainer.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams)headerView.getLayoutParams();
        lp.height = headerHeight;
        headerView.setLayoutParams(lp);

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)transparentHeader.getLayoutParams();
        llp.height = headerHeight;
        transparentHeader.setLayoutParams(llp);

        llp = (LinearLayout.LayoutParams)mapViewContainer.getLayoutParams();
        llp.height = mapHeight;
        mapViewContainer.setLayoutParams(llp);

        final LinearLayout topLabelsContainer = (LinearLayout)findViewById(R.id.topLabelsContainer);
        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)topLabelsContainer.getLayoutParams();
        // Centres the labels in the header and then raises them by topLabelsBottomMargin: 1510 / 2
        // - 285 = 470.
        tlp.topMargin = headerHeight / 2 - topLabelsBottomMargin;
        topLabelsContainer.setLayoutParams(tlp);

        // Parallax: the labels rise at half the scroll speed and the image container shrinks by a
        // quarter of it. At y = 200 the margin is 470 - 100 = 370 and the height is 1510 - 50 =
        // 1460.
        scrollView.setScrollListener(new TonightEntranceScrollView.TEScrollViewListener() {
            @Override
            public void onScrollChanged(int y) {
                Log.e("PRIVE-TE", "onScrollChanged: " + y);
                if(y >= 0){
                    RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)topLabelsContainer.getLayoutParams();
                    tlp.topMargin = headerHeight / 2 - topLabelsBottomMargin - y / 2;
                    topLabelsContainer.setLayoutParams(tlp);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageViewContainer.getLayoutParams();
                    lp.height = headerHeight - y / 4;
                    imageViewContainer.setLayoutParams(lp);

                }
                else{
                    RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)topLabelsContainer.getLayoutParams();
                    tlp.topMargin = headerHeight / 2 - topLabelsBottomMargin;
                    topLabelsContainer.setLayoutParams(tlp);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageViewContainer.getLayoutParams();
                    lp.height = headerHeight;
                    imageViewContainer.setLayoutParams(lp);
                }
            }

            @Override
            public void onFling(int velocityY) {
                Log.e("PRIVE-TE", "onFling: " + velocityY);
            }
        });
    }

    /**
     * Clears brandNew on every order in ids inside one write transaction on the UI thread. The
     * empty check avoids opening a transaction with nothing to write.
     */
    void markAsViewed(){
        if(ids.size() > 0){
            Integer[] idsBuffer = new Integer[ids.size()];
            Integer[] idsArray = ids.toArray(idsBuffer);
            realm.beginTransaction();
            for(Orders order : realm.where(Orders.class).in("id", idsArray).findAll()){
                order.realmSet$brandNew(false);
            }
            realm.commitTransaction();
        }
    }

    /**
     * Encodes the text as a 512 x 512 QR matrix with a one-module margin and UTF-8 text on an
     * AsyncTask background thread. It copies the matrix pixel by pixel into a black-and-white
     * bitmap, and only the final step that sets and fades in the views is posted to the UI thread.
     * If encoding throws WriterException, the trace is printed and both views stay transparent.
     */
    void generateQRCode(final String code) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                QRCodeWriter writer = new QRCodeWriter();
                try {
                    Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    hints.put(EncodeHintType.MARGIN, 1);
                    final BitMatrix bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, 512, 512, hints);
                    int width = bitMatrix.getWidth();
                    int height = bitMatrix.getHeight();
                    // RGB_565 is enough because the bitmap only ever holds black and white pixels.
                    final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    // Views can only be changed on the UI thread, so the finished bitmap is handed
                    // back through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrCodeImageView.setImageBitmap(bmp);
                            qrCodeImageView.animate().alpha(1f).setDuration(300);
                            qrCodeLogo.animate().alpha(1f).setDuration(300);
                        }
                    });
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The singular form is used only for exactly one; 0 and 2 both read "ENTRANCES".
     */
    void updatePassedEntrancesButtonTitle(){
        if(sharedQuantity == 1) {
            passedEntrancesButton.setText("PASSED " + sharedQuantity + " ENTRANCE");
        }
        else {
            passedEntrancesButton.setText("PASSED " + sharedQuantity + " ENTRANCES");
        }
    }

    /**
     * Rebuilds the passed-contacts rows. It parses idOrders again, opens its own Realm and keeps
     * only the ids that still exist as orders, then lists OrderShares for this venue whose
     * idRootOrder is one of them. If none of the orders exist, the activity finishes. The local
     * Realm is closed at the end in both cases.
     */
    void updateList(){
        List<Integer> ids = new ArrayList<Integer>();
        if(idOrders.length() > 0){
            if(idOrders.contains(",")){
                for(String string : idOrders.split(",")){
                    ids.add(Integer.parseInt(string));
                }
            }
            else{
                ids.add(Integer.parseInt(idOrders));
            }
        }

        Integer[] idsBuffer = new Integer[ids.size()];
        Integer[] idsArray = ids.toArray(idsBuffer);
        Realm realm = RealmStore.get();

        ArrayList<Integer> rootOrderIds = new ArrayList<Integer>();
        RealmQuery<Orders> query = realm.where(Orders.class).in("id", idsArray);

        // A count of zero means none of the orders exist any more, which routes to finish() below.
        if(query.count() > 0){
            for(Orders order : query.findAll()){
                rootOrderIds.add(order.realmGet$id());
            }

            Integer[] rootOrderIdsBuffer = new Integer[rootOrderIds.size()];
            Integer[] rootOrderIdsArray = rootOrderIds.toArray(rootOrderIdsBuffer);

            // Shares are matched on both the venue and the root order id, so shares of the same
            // orders made for another venue are left out.
            RealmResults<OrderShares> orderShares = realm.where(OrderShares.class).equalTo("idVenue", idVenue).in("idRootOrder", rootOrderIdsArray).findAll();

            LayoutInflater inflater = (LayoutInflater) Activity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            int normalHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.47f, getResources().getDisplayMetrics());

            // Existing rows are removed first so repeated calls, from passedEntrances and
            // handleNotification, do not stack duplicates.
            orderSharesView.removeAllViews();

            for(int i = 0; i < orderShares.size(); i++){
                OrderShares orderShare = orderShares.get(i);

                // The row is inflated without a parent, so its layout params are set explicitly
                // below to a fixed 43.47 dp height.
                RelativeLayout child = (RelativeLayout)inflater.inflate(R.layout.row_select_contact, null);

                LinearLayout bottomDividerView = (LinearLayout)child.findViewById(R.id.bottomDividerView);

                // The last row hides its bottom divider so the list does not end on a line.
                if(i == orderShares.size() - 1){
                    bottomDividerView.setVisibility(View.GONE);
                }

                TextView nameLabel = (TextView)child.findViewById(R.id.nameLabel);
                // trim drops the joining space when one of the names is empty.
                nameLabel.setText((orderShare.realmGet$firstName() + " " + orderShare.realmGet$lastName()).trim());

                TextView numberLabel = (TextView)child.findViewById(R.id.numberLabel);
                numberLabel.setText(orderShare.realmGet$phone());

                TextView quantityLabel = (TextView)child.findViewById(R.id.quantityLabel);
                quantityLabel.setText("" + orderShare.realmGet$quantity());

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, normalHeight);
                child.setLayoutParams(lp);

                orderSharesView.addView(child);
            }
        }
        else{
            this.finish();
        }

        realm.close();
    }

    /**
     * Plays the slide-down exit after the default back handling so leaving looks the same as
     * close().
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        PriveAnalytics.track("Tonight Entrance - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Unregisters from the bus so no event reaches a destroyed activity, then closes the Realm
     * opened in onCreate.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
        realm.close();
    }

    /**
     * On a grant it runs passAnEntrance again, whether passAnEntrance or passToAnother made the
     * request. On a denial or an empty (cancelled) result it shows a dialog and slides in the
     * contacts attention banner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // venueNameLabel is passed only as a non-null view argument; passAnEntrance
                    // does not read it.
                    passAnEntrance(venueNameLabel);
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage("Sorry, we can't send any invitations without the access to the contacts list");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    showContactsAttentionView();
                }
                return;
            }
        }
    }

    /**
     * A null view marks a close made by code, as from handleHideEntrancesRedeemed, so the button
     * analytics event is skipped.
     */
    public void close(View v){
        if (v != null) {
            PriveAnalytics.track("Tonight Entrance - close button pressed");
        }
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Acts only for Common orders. Below Android M access is granted at install time; otherwise a
     * missing permission triggers a request. Navigation then waits for onRequestPermissionsResult,
     * and meanwhile the denied event is tracked because hasAccess is still false. With access but
     * a quantity of zero, nothing happens.
     */
    public void passAnEntrance(View v){
        PriveAnalytics.track("Tonight Entrance - pass an entrance button pressed");
        if(type == Orders.OrderType.Common.getValue()) {
            boolean hasAccess = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // can call read contacts
                hasAccess = true;
            } else {
                int readContactsPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {
                    PriveAnalytics.track("Tonight Entrance - pass an entrance ask for access to contacts");
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_READ_CONTACTS);
                }
                else {
                    // can call read contacts
                    hasAccess = true;
                }
            }

            if (hasAccess && quantity > 0) {
                Intent intent = new Intent(Activity.this, com.lanbetro.prive.entrance.contacts.Activity.class);
                intent.putExtra("absoluteMaximum", quantity);
                intent.putExtra("idVenue", idVenue);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }
            else if(!hasAccess) {
                PriveAnalytics.track("Tonight Entrance - pass an entrance contacts access denied");
            }
        }
    }

    /**
     * Pixel sizes filled in by onCreate and read by the scroll listener and passedEntrances; they
     * stay zero until onCreate has run.
     */
    int screenHeight = 0;
    int topElementsHeight = 0;
    int topLabelsBottomMargin = 0;
    int infoViewHeight = 0;
    int infoButtonHeight = 0;
    int mapLabelHeight = 0;

    int headerHeight = 0;
    int mapHeight = 0;

    /**
     * True while the passed-contacts list is expanded; handleNotification reads it to decide
     * whether to expand.
     */
    boolean toggled = false;

    /**
     * Expands or collapses the passed-contacts list. Expanding rebuilds the rows, scrolls to
     * mapHeight over 500 ms and fades the map out and the rows in. Collapsing scrolls back to 0,
     * fades the panel out after a delay and hides it. The arrow pivot is set to its centre so the
     * 180 degree turn flips it in place.
     */
    public void passedEntrances(View v){
        passedEntrancesSmallArrow.setPivotX(passedEntrancesSmallArrow.getWidth() / 2);
        passedEntrancesSmallArrow.setPivotY(passedEntrancesSmallArrow.getHeight() / 2);

        if(!toggled){
            toggled = true;

            updateList();

            ValueAnimator anim = ValueAnimator.ofInt(scrollView.getScrollY(), mapHeight);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    scrollView.setScrollY(val);

                    RelativeLayout.LayoutParams pcvlp = (RelativeLayout.LayoutParams)passedContactsView.getLayoutParams();
                    // Because headerHeight - mapHeight equals topElementsHeight, the panel ends
                    // where onCreate placed it. With the numbers above, at val = 778 the margin is
                    // 1510 + 135 - 778 = 867.
                    pcvlp.topMargin = screenHeight - infoViewHeight - mapLabelHeight + infoButtonHeight - val;
                    passedContactsView.setLayoutParams(pcvlp);
                }
            });
            anim.setDuration(500);
            anim.start();

            passedEntrancesSmallArrow.setRotation(180);

            orderSharesView.setAlpha(0f);
            passedContactsView.setVisibility(View.VISIBLE);
            passedContactsView.setAlpha(1f);
            mapViewContainer.animate().alpha(0f).setDuration(200);
            orderSharesView.animate().alpha(1f).setDuration(400);

            // With no entrances left, the button to pass more is removed instead of faded in.
            if(quantity == 0){
                passToAnotherButton.setVisibility(View.GONE);
            }
            else {
                passToAnotherButton.setAlpha(0f);
                passToAnotherButton.animate().alpha(1f).setDuration(400);
            }
        }
        else {
            toggled = false;

            orderSharesView.animate().alpha(0f).setDuration(200);
            passToAnotherButton.animate().alpha(0f).setDuration(200);

            ValueAnimator anim = ValueAnimator.ofInt(scrollView.getScrollY(), 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    scrollView.setScrollY(val);

                    RelativeLayout.LayoutParams pcvlp = (RelativeLayout.LayoutParams)passedContactsView.getLayoutParams();
                    // Scrolling back to 0 pushes the panel down to headerHeight +
                    // infoButtonHeight, 1645 px in the example, below the info panel.
                    pcvlp.topMargin = screenHeight - infoViewHeight - mapLabelHeight + infoButtonHeight - val;
                    passedContactsView.setLayoutParams(pcvlp);
                }
            });
            anim.setDuration(500);
            anim.start();

            passedEntrancesSmallArrow.setRotation(0);

            // The fade-out waits 400 ms so the scroll is nearly done, then the panel is set to
            // GONE so it no longer takes touches.
            passedContactsView.animate().alpha(0f).setDuration(200).setStartDelay(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    passedContactsView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // The map fades back in after 300 ms, once the rows have faded out.
            mapViewContainer.animate().alpha(1f).setDuration(400).setStartDelay(300);
        }

        // The custom scroll view's manual scrolling is disabled while the list is expanded, so
        // only the animation moves it.
        scrollView.enableScrolling = !toggled;
    }

    /**
     * Runs the same permission check as passAnEntrance but without its type or quantity check.
     * When a request is needed, the grant continues through onRequestPermissionsResult, which
     * calls passAnEntrance.
     */
    public void passToAnother(View v){
        PriveAnalytics.screen("Passed Entrances - pass to another button pressed");
        boolean hasAccess = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // can call read contacts
            hasAccess = true;
        } else {
            int readContactsPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_READ_CONTACTS);
            }
            else {
                // can call read contacts
                hasAccess = true;
            }
        }

        if(hasAccess) {
            Intent intent = new Intent(Activity.this, com.lanbetro.prive.entrance.contacts.Activity.class);
            intent.putExtra("absoluteMaximum", quantity);
            intent.putExtra("idVenue", idVenue);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        }
    }

    /**
     * Places a marker with the venue name and address at the Intent coordinates, which default to
     * 0,0 if the extras are missing. It moves the camera there and then animates to zoom level 15.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        LatLng location = new LatLng(venueLat, venueLng);
        mMap.addMarker(new MarkerOptions().position(location).title(venueName).snippet(venueAddress));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        mMap.animateCamera( CameraUpdateFactory.newLatLngZoom(location , 15.0f) );
    }

    /**
     * Recentres the embedded map if it is ready, then opens a geo: URI with ACTION_VIEW for an
     * external map app.
     */
    public void openGoogleMaps(View view){
        PriveAnalytics.track("Tonight Entrance - map arrow button pressed");
        LatLng location = new LatLng(venueLat, venueLng);
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            mMap.animateCamera( CameraUpdateFactory.newLatLngZoom(location , 15.0f) );
        }

        // Locale.ENGLISH keeps a decimal point in %f whatever the device locale; for example
        // "geo:51.507400,-0.127800", with six decimals each.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", venueLat, venueLng);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Slides a 74 dp banner down from a -74 dp top margin to 0 over 500 ms, then slides it back up
     * 10 seconds later. A Timer thread waits out the delay and the UI thread runs the hiding
     * animation.
     */
    void showContactsAttentionView(){
        PriveAnalytics.track("Tonight Entrance - showed contacts attention view");
        final int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, getResources().getDisplayMetrics());
        final int hiddenMargin = viewHeight * -1;
        Display display = getWindowManager().getDefaultDisplay();
        Point s = new Point();
        display.getSize(s);

        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)contactsAttentionView.getLayoutParams();
        // A top margin of 0 means the banner is already showing, so repeated denials do not
        // restart its animation or add another timer.
        if(tlp.topMargin == 0){
            return;
        }
        tlp.topMargin = hiddenMargin;
        contactsAttentionView.setLayoutParams(tlp);

        ResizeAnimation.resizeTopMargin(contactsAttentionView, 0, 500);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the one-shot timer inside its own task ends the Timer's background
                // thread.
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ResizeAnimation.resizeTopMargin(contactsAttentionView, hiddenMargin, 500);
                    }
                });
            }
        };
        timer.schedule(task, 10000);
    }

    /**
     * Starts one half of an endless pulse: it fades the key icon to full opacity over 2 s, and its
     * end listener calls fadeOutKeyIcon, which fades to 0.1 and calls back here.
     */
    void fadeInKeyIcon(){
        // An icon already fully opaque goes straight to the fade-out half, so the cycle keeps
        // going.
        if(keyIcon.getAlpha() == 1f){
            fadeOutKeyIcon();
        }
        else {
            // A GONE icon is made visible at zero opacity first so it fades in rather than popping
            // up.
            if (keyIcon.getVisibility() == View.GONE) {
                keyIcon.setAlpha(0);
                keyIcon.setVisibility(View.VISIBLE);
            }
            keyIconAnimator = keyIcon.animate().alpha(1f).setDuration(2000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    fadeOutKeyIcon();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * Fades the key icon down to 0.1 over 2 s and restarts fadeInKeyIcon when done. If the
     * animation is cancelled, the icon fades to fully transparent instead of continuing the cycle.
     */
    void fadeOutKeyIcon(){
        keyIconAnimator = keyIcon.animate().alpha(0.1f).setDuration(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                fadeInKeyIcon();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (keyIcon != null) {
                    keyIcon.animate().alpha(0);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Otto subscriber for plain String events; only "entrancePassed" is handled. After a 400 ms
     * Timer delay it recomputes the counts from Realm on the UI thread, switches to the passed
     * state, refreshes the title and rows, and shows a confirmation dialog that dismisses itself
     * after 2 seconds.
     */
    @Subscribe
    public void handleNotification(String notification) {
        if (notification.equals("entrancePassed")) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have been destroyed during the delay, and a closed
                            // Realm cannot be queried.
                            if (realm.isClosed()) {
                                return;
                            }
                            List<Integer> ids = new ArrayList<Integer>();
                            if (idOrders.length() > 0) {
                                if (idOrders.contains(",")) {
                                    for (String string : idOrders.split(",")) {
                                        ids.add(Integer.parseInt(string));
                                    }
                                } else {
                                    ids.add(Integer.parseInt(idOrders));
                                }
                            }

                            if (ids.size() > 0) {
                                Integer[] idsBuffer = new Integer[ids.size()];
                                Integer[] idsArray = ids.toArray(idsBuffer);

                                // Both counts restart from zero and are summed over every order.
                                // For example, an order with 3 entrances, 1 free and 2 shared plus
                                // one with 2 entrances and none free or shared gives quantity 2 +
                                // 2 = 4 and sharedQuantity 2.
                                quantity = 0;
                                sharedQuantity = 0;

                                RealmResults<Orders> orders = realm.where(Orders.class).in("id", idsArray).findAll();

                                for (Orders order : orders) {
                                    quantity += order.realmGet$entrancesQuantity() + order.realmGet$freeEntrancesQuantity();
                                    quantity -= order.realmGet$sharedEntrancesQuantity();
                                    sharedQuantity += order.realmGet$sharedEntrancesQuantity();
                                }

                                entrancesQuantityLabel.setText("" + quantity);

                                // After a pass some entrances are always shared, so the passed
                                // button and arrow replace the pass button regardless of type.
                                passAnEntranceButton.setVisibility(View.GONE);
                                dividerView.setVisibility(View.GONE);
                                passedEntrancesButton.setVisibility(View.VISIBLE);
                                passedEntrancesSmallArrow.setVisibility(View.VISIBLE);

                                updatePassedEntrancesButtonTitle();

                                updateList();

                                // A collapsed list is expanded to show the new share. Expanding
                                // calls updateList again, and if the list is already open, only
                                // the pass-to-another button is updated.
                                if (!toggled) {
                                    passedEntrances(passedEntrancesButton);
                                } else {
                                    if (quantity == 0) {
                                        passToAnotherButton.setVisibility(View.GONE);
                                    }
                                }
                            }

                            // The confirmation is shown even when no order ids were parsed.
                            EntrancesPassed alert = new EntrancesPassed(Activity.this);
                            alert.show();
                            alert.dismissAfterDelay(2000);
                        }
                    });
                }
            };
            timer.schedule(task, 400);
        }
    }

    /**
     * Keeps the no-connection overlay in step with the connectivity events on the bus.
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    /**
     * Every redeemed-entrances event presents its view over this screen, whatever venue it
     * concerns.
     */
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }

    /**
     * Closes the screen only when the event's venue matches this one; the null view skips the
     * close-button analytics.
     */
    @Subscribe
    public void handleHideEntrancesRedeemed(Constants.LocalNotificationHideEntrancesRedeemed notification) {
        if (notification.idVenue == idVenue) {
            close(null);
        }
    }
}
