/*
 * Shows the details of one past order, read from Realm by the "id" intent extra: a header with the
 * order time, the venue image and the venue name and address, a line on entry counts and prices,
 * and either the payment card section or reservation text. onCreate reads the order and fills
 * every view; its Realm instance is kept in a field, reused by viewEntrance to query the same
 * order again, and closed in onDestroy. For unredeemed orders a key icon pulses because
 * fadeInKeyIcon and fadeOutKeyIcon start each other when an animation ends. Between onCreate and
 * onDestroy the screen is registered on the app bus for network-status and entrances-redeemed
 * events.
 */
package com.lanbetro.prive.history.details;

import android.animation.Animator;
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
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Activity extends android.app.Activity {

    private ImageView imageView;
    private TextView titleView;
    private LinearLayout headerTextView;
    private TextView entrancesLabel;
    private TextView nameLabel;
    private TextView addressLabel;
    private TextView totalSumLabel;
    private TextView entriesLabel;
    private TextView bottomTitleLabel;
    private RelativeLayout cardView;
    private ImageView cardLogoImageView;
    private TextView cardNumberLabel;
    private TextView amountLabel;
    private Realm realm;
    private Button viewEntranceButton;
    private FrameLayout frameNoConnection;

    private ImageView keyIcon;
    private ViewPropertyAnimator keyIconAnimator;

    /**
     * Order id taken from the intent in onCreate; viewEntrance uses it again to query the same
     * Orders row.
     */
    int id;

    /**
     * Used as a view click handler; it finishes the screen and then replaces the exit animation
     * with one that slides down, the same as onBackPressed.
     */
    public void close(View v) {
        finish();
        PriveAnalytics.track("Purchase Details - close button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_details);

        PriveAnalytics.screen("Purchase Details");

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // Sets the overlay's starting state; handleNetworkStatusChanged then keeps it in step with
        // later connectivity changes.
        if (NetworkUtil.isConnected(Activity.this)) {
            frameNoConnection.setVisibility(View.GONE);
        } else {
            frameNoConnection.setVisibility(View.VISIBLE);
        }

        AppDelegate.getBus().register(this);

        // Falls back to 0 when the intent carries no "id" extra.
        id = getIntent().getIntExtra("id", 0);
        keyIcon = (ImageView) findViewById(R.id.keyIcon);

        realm = RealmStore.get();
        final Orders order = realm.where(Orders.class).equalTo("id", id).findFirst();
        Calendar cal = Calendar.getInstance();
        // createdAt is in seconds. It is cast to long before the multiplication, so the product
        // cannot overflow int, and then three hours (10,800,000 ms) are subtracted. For example,
        // 1,000,000 s gives 1,000,000,000 ms, minus 10,800,000, which is 989,200,000 ms.
        cal.setTimeInMillis((long) order.realmGet$createdAt() * 1000 - 1000 * 3600 * 3);
        Date date = new Date(cal.getTimeInMillis());

        // Abbreviated month, day, year and 12-hour time with an AM/PM marker, upper-cased for the
        // title; Locale.US keeps English month names on every device.
        DateFormat dateFormat = new SimpleDateFormat("MMM d, y hh:mma", Locale.US);
        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setText(dateFormat.format(date).toUpperCase());

        imageView = (ImageView) findViewById(R.id.imageView);

        // A bundled asset keyed by venue id (venue 12 gives "images/ven12.jpg") takes priority;
        // only when it is absent is the remote image under ImagesBaseURL used.
        String imagePath = "images/ven" + order.realmGet$idVenue() + ".jpg";
        String imageURL;
        if (Constants.isAssetExists(imagePath)) {
            imageURL = Uri.parse("assets://" + imagePath).toString();
        } else {
            imageURL = Constants.ImagesBaseURL + "/" + order.realmGet$venueMainImagePath();
        }

        // Declared final so the loading listener below can read it after the asynchronous load
        // finishes.
        final boolean wasInCache;
        final boolean isUnredeemed = order.realmGet$status() == Orders.OrderStatus.Unredeemed.getValue();
        // Images are cached in memory and on disk, and the custom displayer decides how the bitmap
        // reaches the view: unredeemed orders show it as loaded, all others in grayscale.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public void display(Bitmap loadedBitmap, ImageAware imageAware, LoadedFrom loadedFrom) {

                        if (isUnredeemed) {
                            // Just set bitmap to ImageView
                            imageAware.setImageBitmap(loadedBitmap);
                        } else {
                            // Apply gray scale
                            Drawable wrapperDrawable = new BitmapDrawable(getResources(), loadedBitmap);
                            Drawable grayDrawable = Helper.convertToGrayscale(wrapperDrawable);
                            imageAware.setImageDrawable(grayDrawable);
                        }

                    }
                })
                .build();

        // The disk cache is checked before loading starts: an uncached image begins fully
        // transparent and fades in over 300 ms in onLoadingComplete, while a cached one shows at
        // once with no fade.
        wasInCache = (DiskCacheUtils.findInCache(imageURL, ImageLoader.getInstance().getDiskCache()) != null);
        if (!wasInCache) {
            imageView.setAlpha(0f);
        }

        ImageLoader.getInstance().displayImage(imageURL, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!wasInCache) {
                    view.animate().alpha(1f).setDuration(300);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        viewEntranceButton = (Button) findViewById(R.id.viewEntranceButton);

        headerTextView = (LinearLayout) findViewById(R.id.headerTextView);
        entrancesLabel = (TextView) findViewById(R.id.entrancesLabel);
        entrancesLabel.setText("" + order.realmGet$entrancesQuantity());
        nameLabel = (TextView) findViewById(R.id.nameLabel);
        nameLabel.setText(order.realmGet$venueName().toUpperCase());
        addressLabel = (TextView) findViewById(R.id.addressLabel);
        addressLabel.setText(order.realmGet$venueAddress().toUpperCase() + "\n" + order.venueLocationAddress().toUpperCase());

        // Converts dp to pixels. The header's bottom margin is the larger value when the
        // view-entrance button is shown, so the header clears the button, and the smaller one
        // otherwise.
        int buttonHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78.25f, getResources().getDisplayMetrics());
        int compactHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34.78f, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)headerTextView.getLayoutParams();
        // The same unredeemed check as isUnredeemed; only these orders get the button and the
        // pulsing key icon.
        if (order.realmGet$status() == Orders.OrderStatus.Unredeemed.getValue()) {
            viewEntranceButton.setVisibility(View.VISIBLE);
            rlp.bottomMargin = buttonHeight;
            keyIcon.setVisibility(View.VISIBLE);
            // The icon is already VISIBLE here, so fadeInKeyIcon starts from the layout's alpha
            // instead of resetting it to 0.
            fadeInKeyIcon();
        } else {
            viewEntranceButton.setVisibility(View.GONE);
            keyIcon.setVisibility(View.GONE);
            rlp.bottomMargin = compactHeight;
        }
        headerTextView.setLayoutParams(rlp);

        totalSumLabel = (TextView) findViewById(R.id.totalSumLabel);
       totalSumLabel.setText(Helper.formatPrice(order.realmGet$totalAmount()));
        entriesLabel = (TextView) findViewById(R.id.entriesLabel);

        // Paid orders show the paid entrance count at the unit price; otherwise the free entrance
        // count is shown at a price of 0.0.
        if (order.realmGet$entrancesQuantity() > 0) {
            entriesLabel.setText(order.realmGet$entrancesQuantity() + "X ENTRIES @ " + Helper.formatPrice(order.realmGet$entrancesPrice()) + " (PER)");
        } else {
            entriesLabel.setText(order.realmGet$freeEntrancesQuantity() + "X ENTRIES @ " + Helper.formatPrice(0.0) + " (PER)");
        }

        bottomTitleLabel = (TextView) findViewById(R.id.bottomTitleLabel);
        cardView = (RelativeLayout) findViewById(R.id.cardView);
        cardLogoImageView = (ImageView) findViewById(R.id.cardLogoImageView);
        cardNumberLabel = (TextView) findViewById(R.id.cardNumberLabel);
        amountLabel = (TextView) findViewById(R.id.amountLabel);

        dateFormat = new SimpleDateFormat("EEEE MMM d, y hh:mma", Locale.US);
        // A positive entrance price is what selects the charged layout with the card section; any
        // other price shows reservation text and hides the card view.
        if (order.realmGet$entrancesPrice() > 0) {
            cardView.setVisibility(View.VISIBLE);
            bottomTitleLabel.setText("CHARGED, " + dateFormat.format(date).toUpperCase());
            amountLabel.setText("$" + Helper.formatPrice(order.realmGet$totalAmount()));

            // The card is looked up by the order's payment card id. If it is not found, the card
            // view stays visible but the logo and number keep their layout defaults.
            PaymentCards card = realm.where(PaymentCards.class).equalTo("id", order.realmGet$idPaymentCard()).findFirst();
            if (card != null) {
                Resources resources = getResources();
                // The logo drawable is found by name, so brand "Visa" gives "cb_visa". Locale.ROOT
                // keeps lower-casing independent of the device language. getIdentifier returns 0
                // for an unknown name, and the resulting null clears the image.
                final String mDrawableName = "cb_" + card.trimmedBrand().toLowerCase(Locale.ROOT);
                int resourceId = resources.getIdentifier(mDrawableName, "drawable", getPackageName());
                Drawable drawable = resourceId != 0 ? resources.getDrawable(resourceId) : null;
                cardLogoImageView.setImageDrawable(drawable);

                cardNumberLabel.setText(card.maskedNumber());
            }
        } else {
            cardView.setVisibility(View.GONE);
            // The customer's role at the time of the order chooses the text: a role found in
            // Venues.rawStaffRoles() gives the staff wording, any other role the resident wording.
            String staffOrResident = (Venues.rawStaffRoles().contains(order.realmGet$customerHadRole())) ? "RESERVATION MADE\n" : "RESIDENT RESERVATION\nMADE ";
            bottomTitleLabel.setText(staffOrResident + dateFormat.format(date).toUpperCase());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopens Realm only if the field is null; onCreate normally sets it first.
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

        AppDelegate.getBus().unregister(this);

        // The listener is removed before cancel, so neither onAnimationCancel nor onAnimationEnd
        // runs and the fade-in/fade-out loop stops with the activity.
        if (keyIconAnimator != null) {
            keyIconAnimator.setListener(null);
            keyIconAnimator.cancel();
        }

        // Closes the instance opened in onCreate; Orders objects read through it must not be used
        // after this.
        realm.close();
    }

    /**
     * Click handler for viewEntranceButton. It queries the order again through the open Realm and
     * copies its fields into extras for the entrance screen; the order id is sent as a String, the
     * other values keep their own types.
     */
    public void viewEntrance(View v) {

        PriveAnalytics.screen("Purchase Details - view entrance button pressed");

        final Orders order = realm.where(Orders.class).equalTo("id", id).findFirst();

        Intent intent = new Intent(this, com.lanbetro.prive.entrance.Activity.class);
        intent.putExtra("idOrders", "" + order.realmGet$id());
        intent.putExtra("idVenue", order.realmGet$idVenue());
        intent.putExtra("type", order.realmGet$type());
        intent.putExtra("inviterFullName", order.realmGet$inviterFullName());
        intent.putExtra("quantity", order.getQuantity());
        intent.putExtra("sharedQuantity", order.realmGet$sharedEntrancesQuantity());
        intent.putExtra("venueName", order.realmGet$venueName());
        intent.putExtra("venuePostCode", order.realmGet$venuePostCode());
        intent.putExtra("venueCity", order.realmGet$venueCity());
        intent.putExtra("venueAddress", order.realmGet$venueAddress());
        intent.putExtra("venueLocationAddress", order.venueLocationAddress());
        intent.putExtra("venueState", order.realmGet$venueState());
        intent.putExtra("venueMainImagePath", order.realmGet$venueMainImagePath());
        intent.putExtra("venueLat", order.realmGet$venueLat());
        intent.putExtra("venueLng", order.realmGet$venueLng());
        startActivity(intent);
        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
    }

    /**
     * If the icon is already fully opaque it goes straight to fading out. Otherwise a GONE icon is
     * first made visible at alpha 0, then faded to 1 over 2000 ms, and fadeOutKeyIcon follows when
     * that animation ends. Together the two methods keep the alpha moving between 1 and 0.10 every
     * two seconds until the listener is cleared.
     */
    void fadeInKeyIcon() {
        if (keyIcon.getAlpha() == 1f) {
            fadeOutKeyIcon();
        } else {

            if (keyIcon.getVisibility() == View.GONE) {
                keyIcon.setAlpha(0);
                keyIcon.setVisibility(View.VISIBLE);
            }

            // The animator is kept in a field so onDestroy can clear its listener and cancel it.
            keyIconAnimator = keyIcon.animate()
                    .alpha(1f)
                    .setDuration(2000)
                    .setListener(new Animator.AnimatorListener() {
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
     * Fades the icon down to 0.10 rather than 0 over 2000 ms, and fades it back in when that
     * animation ends. If this animation is cancelled, the icon is instead sent to alpha 0.
     */
    void fadeOutKeyIcon() {
        keyIconAnimator = keyIcon.animate()
                .alpha(0.10f)
                .setDuration(2000)
                .setListener(new Animator.AnimatorListener() {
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

    /*****************
     * Event Handlers
     *****************/
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Shows the no-connection overlay when the bus reports a lost connection and hides it
        // again when the connection returns.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Shows the entrances-redeemed view over this screen, using the data carried by the
        // notification.
        EntrancesRedeemedView.create(notification, Activity.this).present();
    }

}
