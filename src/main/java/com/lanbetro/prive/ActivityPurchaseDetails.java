/*
 * Shows the details of one stored order, looked up in Realm by the integer "id" extra of the
 * launching intent. onCreate reads that order once and fills the header date, venue image,
 * entrance counts, venue name and address, totals, and either a payment-card block or a
 * reservation line. Whether the order's status is Unredeemed decides the layout margin, the
 * entrance button and the colour or grayscale image. For such orders the key icon pulses without
 * end, because fadeInKeyIcon and fadeOutKeyIcon call each other from their animation listeners
 * until onDestroy cancels the animator. viewEntrance reads the same order again and forwards its
 * fields to ActivityTonightEntrance, while bus subscriptions, registered in onCreate and removed
 * in onDestroy, toggle the no-connection overlay and present redeemed-entrance notices.
 */
package com.lanbetro.prive;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityPurchaseDetails extends Activity {
	/**
	 * Order id from the launching intent, 0 when the extra is absent; kept so viewEntrance can
	 * query the same order again.
	 */
	int id;
	/**
	 * Opened in onCreate and closed in onDestroy; onResume reopens it only when the field is null.
	 */
	private Realm realm;
    private FrameLayout frameNoConnection;
    private ImageView imageView;
    private TextView titleView, entriesLabel, entrancesLabel, nameLabel, addressLabel, amountLabel, bottomTitleLabel, totalSumLabel, cardNumberLabel;
    private Button viewEntranceButton;
    private LinearLayout headerTextView;
    private RelativeLayout cardView;
    private ImageView cardLogoImageView;
    private ImageView keyIcon;
    /**
     * Holds the animator of the fade that started last, so onDestroy cancels whichever phase of
     * the pulse is running.
     */
    private ViewPropertyAnimator keyIconAnimator;


    /**
     * Click handler for the close button; enter animation 0 means no incoming animation, while the
     * leaving screen slides down.
     */
    public void close(View v) {
        finish();
        PriveAnalytics.track("Purchase Details - close button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init main layout
        setContentView(R.layout.activity_payment_methods);

        PriveAnalytics.screen("Purchase Details");

        //init noconnection view
        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        // Only the connection state at startup is used here; later changes arrive through
        // handleNetworkStatusChanged once the bus registration below is in place.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        // Paired with the unregister in onDestroy so the bus stops delivering events to this
        // activity once it is destroyed.
        AppDelegate.getBus().register(this);

        //retrieving intent data
        Intent intent = getIntent();
        id = intent.getIntExtra("id",0);

        keyIcon = (ImageView) findViewById(R.id.versionLabel);

        //init data structures
        realm = RealmStore.get();
        // Every field shown below comes from this single order read.
        final Orders order = realm.where(Orders.class).equalTo("id", id).findFirst();

        Calendar c = Calendar.getInstance();
        // createdAt holds seconds: it is multiplied by 1000 to get milliseconds, then three hours
        // (3 * 60 * 60 * 1000 = 10,800,000 ms) are subtracted; e.g. createdAt 20,000 becomes
        // 20,000,000 - 10,800,000 = 9,200,000 ms.
        c.setTimeInMillis(order.realmGet$createdAt() * 1000L - 3 * 60 * 60 * 1000L);
        Date d = new Date(c.getTimeInMillis());
        // US-locale month abbreviation, day, year and 12-hour time with AM/PM marker; the result
        // is upper-cased for the title.
        SimpleDateFormat smf = new SimpleDateFormat("MMM d, y hh:mma", Locale.US);


        //top view
        titleView = (TextView) findViewById(R.id.topPanel);
        titleView.setText(smf.format(d).toUpperCase());

        //imageview
        imageView = (ImageView) findViewById(R.id.cardView);

        String imagePath = "images/ven" + order.realmGet$idVenue() + ".jpg";
        String finalImagePath;
        if (Constants.isAssetExists(imagePath))
            finalImagePath = Uri.parse("assets://" + imagePath).toString();
        else
            finalImagePath = Constants.ImagesBaseURL+"/"+order.realmGet$venueMainImagePath();

        // Declared final so the displayer below can capture it.
        final boolean isUnredeemed = order.realmGet$status() == Orders.OrderStatus.Unredeemed.getValue();
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {

                        // This displayer replaces the default one: an unredeemed order shows the
                        // bitmap unchanged, any other status shows a grayscale copy from
                        // Helper.convertToGrayscale.
                        if (isUnredeemed)
                            imageAware.setImageBitmap(bitmap);
                        else {
                            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                            Drawable drawableGray = Helper.convertToGrayscale(drawable);
                            imageAware.setImageDrawable(drawableGray);
                        }
                    }
                })
                .build();

        // The disk-cache check runs before loading: a cached image appears at once at full
        // opacity, while an uncached one starts transparent and fades in over 300 ms in
        // onLoadingComplete.
        final File f = DiskCacheUtils.findInCache(finalImagePath, ImageLoader.getInstance().getDiskCache());
        final boolean wasCached = f != null;

        if (!wasCached) {
            imageView.setAlpha(0.0f);
        }

        ImageLoader.getInstance().displayImage(finalImagePath, imageView, displayImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                if (!wasCached) {
                    view.animate().alpha(1.0f).setDuration(300);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        //Bottom Button
        viewEntranceButton = (Button) findViewById(R.id.bottomMenu);

        //contentlabels
        headerTextView = (LinearLayout) findViewById(R.id.whiteLayer);

        entrancesLabel = (TextView) findViewById(R.id.takePhotoButton);
        // The quantity is turned into a String by concatenation; an int passed straight to setText
        // would be taken as a string resource id.
        entrancesLabel.setText(order.realmGet$entrancesQuantity()+"");

        nameLabel = (TextView) findViewById(R.id.choosePhotoButton);
        nameLabel.setText(order.realmGet$venueName().toUpperCase());

        addressLabel = (TextView) findViewById(R.id.removePhotoButton);
        addressLabel.setText(order.realmGet$venueAddress().toUpperCase()+ "\n" + order.venueLocationAddress().toUpperCase());

        //customizing layout
        int constraintMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,78.25f,getResources().getDisplayMetrics());
        int constraintMarginBottomPortrait = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,34.78f,getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) headerTextView.getLayoutParams();
        // Unredeemed orders get the entrance button, the larger margin and the pulsing key icon;
        // any other status hides both and uses the smaller margin.
        if (order.realmGet$status() == Orders.OrderStatus.Unredeemed.getValue()) {
            viewEntranceButton.setVisibility(View.VISIBLE);
            mLayoutParams.bottomMargin   = constraintMarginBottom;
            keyIcon.setVisibility(View.VISIBLE);
            fadeInKeyIcon();
        }
        else {
            viewEntranceButton.setVisibility(View.GONE);
            keyIcon.setVisibility(View.GONE);
            mLayoutParams.bottomMargin   = constraintMarginBottomPortrait;
        }

        // Setting the params back makes the changed margin take effect.
        headerTextView.setLayoutParams(mLayoutParams);

        //total costs
        totalSumLabel = (TextView) findViewById(R.id.addContactButton);
        totalSumLabel.setText(Helper.formatPrice(order.realmGet$totalAmount()));

        entriesLabel = (TextView) findViewById(R.id.clearSearchButton);
        // Paid entrances are listed at entrancesPrice; when there are none, the free-entrance
        // quantity is listed at a price of zero.
        if (order.realmGet$entrancesQuantity() > 0)
            entriesLabel.setText(order.realmGet$entrancesQuantity()+"X ENTRIES @ "+Helper.formatPrice(order.realmGet$entrancesPrice())+" (PER)");
        else
            entriesLabel.setText(order.realmGet$freeEntrancesQuantity()+"X ENTRIES @ "+Helper.formatPrice(0.0)+" (PER)");

        bottomTitleLabel = (TextView) findViewById(R.id.inviteNumberButton);

        cardView = (RelativeLayout) findViewById(R.id.radio);
        cardLogoImageView = (ImageView) findViewById(R.id.submenuarrow);
        cardNumberLabel = (TextView) findViewById(R.id.action_bar_root);
        amountLabel = (TextView) findViewById(R.id.selectAllButton);

        SimpleDateFormat smfi = new SimpleDateFormat("EEEE MMM d, y hh:mma", Locale.US);

        // A positive entrance price shows the card block with the charge time and a dollar total;
        // otherwise the card block is hidden and a reservation heading is shown instead.
        if (order.realmGet$entrancesPrice() > 0) {
            cardView.setVisibility(View.VISIBLE);
            bottomTitleLabel.setText("CHARGED, "+smfi.format(d).toUpperCase());
            amountLabel.setText("$"+Helper.formatPrice(order.realmGet$totalAmount()));

            // The card is found by the order's idPaymentCard; when none is stored, the logo and
            // number keep what the layout gives them.
            PaymentCards paymentCard = realm.where(PaymentCards.class).equalTo("id", order.realmGet$idPaymentCard()).findFirst();

            if (paymentCard != null) {
                Resources res = getResources();
                // The logo is found by name: a trimmed brand "ABC" becomes cb_abc, looked up among
                // this package's drawables.
                String mDrawableName = "cb_"+paymentCard.trimmedBrand().toLowerCase();
                int resID = res.getIdentifier(mDrawableName, "drawable", getPackageName());
                Drawable drawable = res.getDrawable(resID);
                cardLogoImageView.setImageDrawable(drawable);
                cardNumberLabel.setText(paymentCard.maskedNumber());
            }
        }
        else {
            cardView.setVisibility(View.GONE);
            // Customers whose recorded role is one of Venues.rawStaffRoles get the first heading;
            // everyone else gets the resident heading; the long date follows either.
            String prefix = Venues.rawStaffRoles().contains(order.realmGet$customerHadRole()) ? "RESERVATION MADE\n" : "RESIDENT RESERVATION\nMADE ";

            bottomTitleLabel.setText(prefix+smfi.format(d).toUpperCase());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate normally sets the field already, so a new instance is fetched only when it is
        // null.
        if (realm == null) {

            realm = RealmStore.get();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Purchase Details - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling ends the pulse: a cancelled fade-in does nothing more, while a cancelled
        // fade-out starts one last listener-free fade to alpha 0.
        if (keyIconAnimator != null)
            keyIconAnimator.cancel();
        AppDelegate.getBus().unregister(this);
        realm.close();
    }

    /**
     * Click handler for the entrance button; it queries the order again rather than keeping the
     * one from onCreate, and sends the order id as a String and the venue and quantity fields as
     * extras under fixed keys.
     */
    public void viewEntrance(View v) {

        PriveAnalytics.screen("Purchase Details - view entrance button pressed");

        Orders order = realm.where(Orders.class).equalTo("id", id).findFirst();

        Intent tonightEntrance = new Intent(this, ActivityTonightEntrance.class);
        tonightEntrance.putExtra("idOrders", ""+order.realmGet$id());
        tonightEntrance.putExtra("idVenue", order.realmGet$idVenue());
        tonightEntrance.putExtra("type", order.realmGet$type());
        tonightEntrance.putExtra("inviterFullName", order.realmGet$inviterFullName());
        tonightEntrance.putExtra("quantity", order.getQuantity());
        tonightEntrance.putExtra("sharedQuantity", order.realmGet$sharedEntrancesQuantity());
        tonightEntrance.putExtra("venueName", order.realmGet$venueName());
        tonightEntrance.putExtra("venuePostCode", order.realmGet$venuePostCode());
        tonightEntrance.putExtra("venueCity", order.realmGet$venueCity());
        tonightEntrance.putExtra("venueAddress", order.realmGet$venueAddress());
        tonightEntrance.putExtra("venueLocationAddress", order.venueLocationAddress());
        tonightEntrance.putExtra("venueState", order.realmGet$venueState());
        tonightEntrance.putExtra("venueMainImagePath", order.realmGet$venueMainImagePath());
        tonightEntrance.putExtra("venueLat", order.realmGet$venueLat());
        tonightEntrance.putExtra("venueLng", order.realmGet$venueLng());
        startActivity(tonightEntrance);
        overridePendingTransition(R.anim.activity_from_bottom_to_top,R.anim.activity_from_top_to_bottom);
    }

    /**
     * One half of the pulse: a fully opaque icon passes straight to fadeOutKeyIcon; otherwise
     * alpha animates to 1 over 2000 ms and fadeOutKeyIcon runs when that ends. A hidden icon is
     * first set to alpha 0 and made visible so the fade starts from nothing.
     */
    void fadeInKeyIcon() {

        // Case of key icon already in the user's sight.
        if (keyIcon.getAlpha() == 1.0f) {
            fadeOutKeyIcon();
        }
        else {

            if (keyIcon.getVisibility() == View.GONE) {

                // Start fully transparent before fading in.
                keyIcon.setAlpha(0.0f);
                keyIcon.setVisibility(View.VISIBLE);
            }

            keyIconAnimator = keyIcon.animate()
                    .alpha(1.0f)
                    .setDuration(2000)
                    .setListener(new Animator.AnimatorListener() {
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
     * The other half: alpha fades to 0.1 over 2000 ms and then fadeInKeyIcon runs, so the icon
     * swings between 0.1 and 1 in 4-second cycles. Each call sets a new listener on the view's
     * animator, replacing the previous one.
     */
    void fadeOutKeyIcon() {

        keyIconAnimator = keyIcon.animate()
                .alpha(0.1f)
                .setDuration(2000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        fadeInKeyIcon();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                        // Clearing the listener before fading to 0 keeps this last animation from
                        // restarting the loop.
                        if (keyIcon != null)
                            keyIcon.animate().setListener(null).alpha(0.0f);
                    }


                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }


    /**
     * Delivered through the bus registration made in onCreate; the overlay hides while connected.
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {

        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    /**
     * Presents a redeemed-entrances view built from the notification over this activity.
     */
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {

        EntrancesRedeemedView
            .create(notification, this)
            .present();
    }
}
