/*
 * Draws a venue's header: its image, its name and address in upper case, an optional role badge,
 * and a price panel that can take the place of the text. update reads the venue and the parent
 * Fragment's state (the unredeemed count, whether its quantity picker is shown, and its entrance
 * count). It then switches the header to the text layout through hidePrice or to the price layout
 * through showPrice. The quantity picker calls updatePrice and updateDescription on their own, so
 * the totals follow the entrance count without redrawing the rest. update sets showRole and
 * hidePrice reads it, so hidePrice relies on the role decision update made last.
 */
package com.lanbetro.prive.venue;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;

public class HeaderView extends RelativeLayout {

    private LayoutInflater mInflater;
    private ImageView imageView;
    private LinearLayout roleWrapperView;
    private TextView roleLabel;
    private TextView nameLabel;
    private TextView addressLabel;

    private RelativeLayout priceView;
    private TextView priceLabel;
    private TextView priceDescriptionLabel;

    /**
     * True only when update found one of the four badged roles and the parent had zero unredeemed
     * entries; hidePrice reads it to decide whether to revive and fade in the badge.
     */
    private boolean showRole = false;

    private Realm realm;

    public HeaderView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Inflates the layout into this view with attach set to true, then caches the child views that
     * update and the animation methods use; each constructor calls it once.
     */
    public void init() {
        View v = mInflater.inflate(R.layout.view_venue_header, this, true);

        imageView = (ImageView) v.findViewById(R.id.imageView);
        roleWrapperView = (LinearLayout) v.findViewById(R.id.roleWrapperView);
        roleLabel = (TextView) v.findViewById(R.id.roleLabel);
        nameLabel = (TextView) v.findViewById(R.id.nameLabel);
        addressLabel = (TextView) v.findViewById(R.id.addressLabel);
        priceView = (RelativeLayout) v.findViewById(R.id.headerPriceView);
        priceLabel = (TextView) v.findViewById(R.id.priceLabel);
        priceDescriptionLabel = (TextView) v.findViewById(R.id.priceDescriptionLabel);
    }

    public void update(final Fragment parent, Venues venue) {
        realm = RealmStore.get();

        // The badge is offered only when the parent reports zero unredeemed entries. Any role
        // outside Owner, Manager, Doorman and Resident, or any nonzero unredeemed count, leaves
        // showRole false.
        if (parent.countUnredeemed() == 0) {
            if (venue.realmGet$role() == Venues.VenueRoles.Owner.toInt()) {
                showRole = true;
                roleLabel.setText("OWNER");
            } else if (venue.realmGet$role() == Venues.VenueRoles.Manager.toInt()) {
                showRole = true;
                roleLabel.setText("MANAGER");
            } else if (venue.realmGet$role() == Venues.VenueRoles.Doorman.toInt()) {
                showRole = true;
                roleLabel.setText("DOORMAN");
            } else if (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt()) {
                showRole = true;
                roleLabel.setText("RESIDENT");
            } else {
                showRole = false;
            }
        } else {
            showRole = false;
        }

        nameLabel.setText(venue.realmGet$name().toUpperCase());
        addressLabel.setText(venue.fullAddress().toUpperCase());

        final String assetPath = "images/ven" + venue.realmGet$id() + ".jpg";
        String imageUri;

        // Prefer a bundled asset image, fall back to the remote one
        if (Constants.isAssetExists(assetPath)) {
            imageUri = Uri.parse("assets://" + assetPath).toString();
        } else {
            imageUri = Constants.ImagesBaseURL + "/" + venue.mainImagePath();
        }

        // Cached in memory and on disk so that repeated update calls do not fetch the same image
        // again; EXIF orientation is applied when decoding.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        imageView.setVisibility(View.VISIBLE);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imageUri, imageView, imageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Log.e("PRIVE-VenueHeader", "onLoadingStarted: " + imageUri);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("PRIVE-VenueHeader", "failed to load image: " + imageUri + " reason: " + failReason);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // On completion the bitmap is set again and the image is kept VISIBLE; the loader
                // was already given this same ImageView as its target.
                imageView.setImageBitmap(loadedImage);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        // Announced or Exclusive venues, and any venue whose parent hides the quantity picker, get
        // the text layout with the price panel faded out. Only a venue in another status with the
        // picker shown gets the price layout.
        if (venue.realmGet$status() == Venues.VenueStatus.Announced.getValue() || venue.realmGet$status() == Venues.VenueStatus.Exclusive.getValue()) {
            roleWrapperView.setVisibility(showRole ? View.VISIBLE : View.GONE);
            hidePrice();
            updatePrice(parent, venue);
            updateDescription(parent, venue);
        } else if (parent.quantityPickerView.getVisibility() == View.GONE) {
            roleWrapperView.setVisibility(showRole ? View.VISIBLE : View.GONE);
            hidePrice();
            updatePrice(parent, venue);
            updateDescription(parent, venue);
        } else {
            // Price layout: the text is filled first so the panel fades in with current values.
            // The image is then fixed at 0.4 alpha, and the name, address and badge are set to
            // GONE at once rather than waiting for showPrice's fades.
            updatePrice(parent, venue);
            updateDescription(parent, venue);
            showPrice();

            imageView.setAlpha(0.4f);
            nameLabel.setVisibility(View.GONE);
            addressLabel.setVisibility(View.GONE);
            priceView.setVisibility(View.VISIBLE);

            roleWrapperView.setVisibility(View.GONE);
        }
    }

    /**
     * Fades back to the text layout over 300 ms. Views that are GONE are first made VISIBLE at
     * alpha 0, because a GONE view is not drawn and its fade would not be seen. The badge is
     * revived and faded in only when showRole is true. The image settles at 0.8 alpha, and the
     * price panel fades to 0 but keeps its visibility.
     */
    public void hidePrice() {
        if (roleWrapperView.getVisibility() == View.GONE && showRole) {
            roleWrapperView.setVisibility(View.VISIBLE);
            roleWrapperView.setAlpha(0.0f);
        }

        if (nameLabel.getVisibility() == View.GONE) {
            nameLabel.setVisibility(View.VISIBLE);
            nameLabel.setAlpha(0.0f);
        }

        if (addressLabel.getVisibility() == View.GONE) {
            addressLabel.setVisibility(View.VISIBLE);
            addressLabel.setAlpha(0.0f);
        }

        priceView.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();

        imageView.animate().alpha(0.8f).setDuration(300).start();

        nameLabel.animate().alpha(1.0f).setDuration(300).start();

        addressLabel.animate().alpha(1.0f).setDuration(300).start();

        if (showRole) {
            roleWrapperView.animate().alpha(1.0f).setDuration(300).start();
        }
    }

    /**
     * The reverse of hidePrice. A GONE price panel is first made VISIBLE at alpha 0. Then, over
     * 300 ms, the image dims to 0.4 and the name, address and badge fade to 0 while the panel
     * fades to 1. The faded views keep their visibility and so still take layout space.
     */
    public void showPrice() {
        if (priceView.getVisibility() == View.GONE) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setAlpha(0.0f);
        }

        imageView.animate().alpha(0.4f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();

        nameLabel.animate().alpha(0.0f).setDuration(300).start();

        addressLabel.animate().alpha(0.0f).setDuration(300).start();

        roleWrapperView.animate().alpha(0.0f).setDuration(300).start();

        priceView.animate().alpha(1.0f).setDuration(300).start();
    }

    /**
     * With the picker hidden, the panel shows the unit price. With it shown, it shows the price
     * times the parent's entrances; for example, price 25 and 3 entrances gives formatPrice(75).
     */
    public void updatePrice(Fragment parent, Venues venue) {
        if (parent.quantityPickerView.getVisibility() == View.GONE) {
            priceLabel.setText(Helper.formatPrice(venue.price()));
        } else {
            priceLabel.setText(Helper.formatPrice(venue.price() * parent.getEntrances()));
        }
    }

    /**
     * Always built from the unit price: 3 entrances at price 25 gives "3X $" followed by
     * formatPrice(25) and " PER PERSON".
     */
    public void updateDescription(Fragment parent, Venues venue) {
        priceDescriptionLabel.setText(parent.getEntrances() + "X $" + Helper.formatPrice(venue.price()) + " PER PERSON");
    }
}
