/*
 * Shows a scrolling list of venues stored in Realm, with the rows laid out as a blank top cell, a
 * date header, one row per venue and, when exactly one venue exists, a filler footer. Binding a
 * venue row chooses its height, its action area (notify me or request access), a closed label or
 * distance line, and a colour or grayscale photo served from two URL-keyed drawable caches.
 * Tapping a photo either opens the venue page or expands and collapses the row. The expansion
 * state lives in expandedId and expandedPosition and is shared across binds and taps. The access
 * request writes a flag back to Realm so that later binds show the post-request label.
 */
package com.lanbetro.prive.venues;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.main.Activity;
import com.lanbetro.prive.parallaximageview.ParallaxImageView;
import com.lanbetro.prive.parallaximageview.ParallaxViewHolder;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;
import com.segment.analytics.Properties;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import it.gilvegliach.android.transparenttexttextview.TransparentTextTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adapter positions are shifted by two relative to the Realm data: data index i is shown at
 * adapter position i + 2.
 */
public class Adapter extends RealmRecyclerViewAdapter<Venues, RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_DATE = 2;
    private static final int TYPE_ITEM = 3;
    private static final int TYPE_NO_CONTENT = 4;

    /**
     * Used by the tap handler to find the currently expanded row's holder and to scroll. It must
     * be assigned before any venue row is tapped.
     */
    public RecyclerView mRecyclerView;

    private final Activity mActivity;

    /**
     * The id of the one expanded venue row, or null when none is expanded. The position is only a
     * snapshot taken at tap time; the id is what is trusted later.
     */
    private Integer expandedId, expandedPosition;

    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;
    /**
     * Decoded drawables keyed by image URL. Colour and grayscale versions are kept apart, so a
     * venue that changes between open and closed finds the right variant under the same URL.
     */
    private HashMap<String, Drawable> coloredImagesCache;
    private HashMap<String, Drawable> grayscaleImagesCache;

    private Fragment fragment;


    /**
     * The activity is kept for resources, the display, its Realm, its pager and the sibling
     * fragments reached through its adapter.
     */
    public Adapter(Activity activity, OrderedRealmCollection<Venues> data) {
        // The third argument turns on auto-update, so changes to the Realm collection notify this
        // adapter without manual calls.
        super(activity, data, true);
        this.mActivity = activity;

        // Images are cached both in memory and on disk by the loader, and EXIF orientation is
        // honoured when decoding.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        imageLoader = ImageLoader.getInstance();

        coloredImagesCache = new HashMap<>();
        grayscaleImagesCache = new HashMap<>();
    }

    /**
     * Inflates one of four layouts according to the type from getItemViewType. Each holder class
     * matches the cast that onBindViewHolder performs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_EMPTY) {
            // use the row_venues_empty.xml template as the row view
            View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_venues_empty, viewGroup, false);
            holder = new VenuesEmptyCell(rowView);

        } else if (viewType == TYPE_DATE) {

            // use the row_venues_date.xml template as the row view
            View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_venues_date, viewGroup, false);
            holder = new VenuesDateCell(rowView);

        } else if (viewType == TYPE_ITEM) {

            // use the row_venues.xml template as the row view
            View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_venues, viewGroup, false);
            holder = new VenueViewHolder(rowView);
        }
        else if (viewType == TYPE_NO_CONTENT) {

            // use the row_venue_no_additional_content.xml template as the row view
            View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_venue_no_additional_content, viewGroup, false);
            holder = new VenueNoAdditionalContentViewHolder(rowView);
        }

        return holder;
    }

    /**
     * The count is two header rows plus one row per venue, plus a footer only when exactly one
     * venue exists. For example, 3 venues give 5 rows, 1 venue gives 4 rows (empty, date, venue,
     * footer), and 0 venues give 2 rows.
     */
    @Override
    public int getItemCount() {

        // Side effect on every count query: the fragment's no-content view is shown only while the
        // data is empty. This requires mActivity.adapter.venuesFragment to be non-null.
        if (this.mActivity.adapter.venuesFragment.noContentView != null) {
            this.mActivity.adapter.venuesFragment.noContentView.setVisibility(getData().size() > 0 ? View.GONE : View.VISIBLE);
        }

        int shouldDisplayNoContentCell = getData().size() == 1 ? 1 : 0;
        return getData().size() + 2 + shouldDisplayNoContentCell;
    }

    /**
     * Position size + 2 exists only when getItemCount added the footer, that is when size is 1. So
     * with one venue, position 3 is TYPE_NO_CONTENT, and all positions from 2 upward otherwise are
     * venues.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_EMPTY;
        } else if (position == 1) {
            return TYPE_DATE;
        } else if (position == getData().size() + 2) {
            return TYPE_NO_CONTENT;
        }

        return TYPE_ITEM;
    }

    /**
     * Binding branches on the holder class rather than the view type. The empty cell needs no
     * data, so it falls through every branch.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof VenueNoAdditionalContentViewHolder) {

            VenueNoAdditionalContentViewHolder venueFooter = (VenueNoAdditionalContentViewHolder) holder;

            // The footer fills whatever screen height is left below a 415.5dp block. For example,
            // at density 3 on a 1920px tall display, the header is (int) 1246.5 = 1246px and the
            // footer becomes 674px.
            int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 415.5f, mActivity.getResources().getDisplayMetrics());

            Display display = mActivity.getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            ViewGroup.LayoutParams lp = venueFooter.root.getLayoutParams();
            lp.height = size.y - headerHeight;
            venueFooter.root.setLayoutParams(lp);



        } else if (holder instanceof VenuesDateCell) {

            VenuesDateCell dateCell = (VenuesDateCell) holder;
            dateCell.updateData(mActivity);
        } else if (holder instanceof VenueViewHolder) {

            // The two row heights in pixels. At density 2 they are (int) 353.0 = 353 and (int)
            // 657.0 = 657, a difference of 304px used later for scrolling.
            int normalizedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176.5f, mActivity.getResources().getDisplayMetrics());
            int expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 328.5f, mActivity.getResources().getDisplayMetrics());

            VenueViewHolder venueHolder = (VenueViewHolder) holder;

            // The venue is fetched again by id from the activity's Realm, using the data index
            // position - 2. It is declared final so the click listeners below can capture it.
            final Venues venue = mActivity.realm.where(Venues.class).equalTo("id", getData().get(position-2).realmGet$id()).findFirst();

            ViewGroup.LayoutParams lp = venueHolder.root.getLayoutParams();
            // A recycled holder may have been expanded for another venue, so the height is always
            // reset: it is expanded only for the venue whose id matches expandedId.
            lp.height = (expandedId != null && expandedId == venue.realmGet$id()) ? expandedHeight : normalizedHeight;
            venueHolder.root.setLayoutParams(lp);
            
            // All action widgets are hidden first because holders are reused. Only Announced and
            // Exclusive venues turn the action area back on.
            venueHolder.actionView.setVisibility(View.GONE);
            venueHolder.actionButton.setVisibility(View.GONE);
            venueHolder.postActionLabel.setVisibility(View.GONE);
            venueHolder.spinner.setVisibility(View.GONE);

            // Announced venues offer a notification. After a request has been stored, the
            // confirmation label replaces the button.
            if (venue.realmGet$status() == Venues.VenueStatus.Announced.getValue()) {
                // LABEL: Coming Soon...
                // BUTTON: Notify Me
                venueHolder.actionView.setVisibility(View.VISIBLE);
                venueHolder.actionTitleLabel.setText("Coming soon...");
                venueHolder.actionButton.setText("NOTIFY ME");
                venueHolder.postActionLabel.setText("YOU WILL BE NOTIFIED");

                if (venue.realmGet$requested()) {
                    venueHolder.postActionLabel.setVisibility(View.VISIBLE);
                } else {
                    venueHolder.actionButton.setVisibility(View.VISIBLE);
                }

            } else if (venue.realmGet$status() == Venues.VenueStatus.Exclusive.getValue()) {

                // LABEL: VENUE NAME is open to friends and family.\nYou may request access below.
                // BUTTON: Request Access
                venueHolder.actionView.setVisibility(View.VISIBLE);
                // Exclusive venues show a request-access prompt built from the venue name. The
                // requested flag decides between the button and the label, exactly as for
                // Announced venues.
                venueHolder.actionTitleLabel.setText(String.format("%s is open to friends and family.\nYou may request access below.", venue.realmGet$name()));
                venueHolder.actionButton.setText("REQUEST ACCESS");
                venueHolder.postActionLabel.setText("REQUESTED");

                if (venue.realmGet$requested()) {
                    venueHolder.postActionLabel.setVisibility(View.VISIBLE);
                } else {
                    venueHolder.actionButton.setVisibility(View.VISIBLE);
                }
            }

            // A new listener is set on each bind, so the captured venue and holder always belong
            // to the row's current data.
            venueHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sends the request with two extra units of timeout. Every failure callback
                    // hides the spinner and restores the button so the user can try again.
                    API.requestVenue(venue.realmGet$id())
                            .additionalTimeout(2L)
                            .onRequestStarted(new APIRequest.RequestStarted() {
                                @Override
                                public void callback() {
                                    // While the request runs, the spinner replaces the button,
                                    // which stops a second tap on the same row.
                                    venueHolder.spinner.setVisibility(View.VISIBLE);
                                    venueHolder.actionButton.setVisibility(View.GONE);
                                }
                            })
                            .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                                @Override
                                public void callback() {
                                    // With no network, the button comes back and a dialog explains
                                    // the problem. The timeout and error paths below do the same
                                    // with a dialog or a toast.
                                    venueHolder.spinner.setVisibility(View.GONE);
                                    venueHolder.actionButton.setVisibility(View.VISIBLE);

                                    new NetworkUnavailable(mActivity).show();
                                }
                            })
                            .onTimeout(new APIRequest.TimeoutResponse() {
                                @Override
                                public void callback() {
                                    venueHolder.spinner.setVisibility(View.GONE);
                                    venueHolder.actionButton.setVisibility(View.VISIBLE);

                                    new ConnectionTimeout(mActivity).show();
                                }
                            })
                            .onError(new APIRequest.ErrorResponse() {
                                @Override
                                public void callback(int statusCode, Throwable err, byte[] responseBody, String serverErrorMessage) {

                                    venueHolder.spinner.setVisibility(View.GONE);
                                    venueHolder.actionButton.setVisibility(View.VISIBLE);

                                    Toast.makeText(mActivity, "Something went wrong...", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                                @Override
                                public void callback(JSONObject data) {

                                    // The write and the view changes are done on the UI thread.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            PriveAnalytics.track("Venues - requested access", new Properties().putValue("name", venue.realmGet$name()));

                                            // The requested flag is set inside a write transaction
                                            // on a Realm from RealmStore, which is closed straight
                                            // after. The change reaches the bound collection, so
                                            // later binds of this venue show the post-action label
                                            // instead of the button.
                                            Realm mRealm = RealmStore.get();
                                            mRealm.beginTransaction();

                                            Venues tmpVenue = mRealm.where(Venues.class).equalTo("id", venue.realmGet$id()).findFirst();
                                            tmpVenue.realmSet$requested(true);

                                            mRealm.commitTransaction();
                                            mRealm.close();

                                            // The holder is updated at once so the label appears
                                            // without waiting for a rebind.
                                            venueHolder.spinner.setVisibility(View.GONE);
                                            venueHolder.actionButton.setVisibility(View.GONE);
                                            venueHolder.postActionLabel.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                }
            });

            // The closed label and the distance line are mutually exclusive. Both are hidden first
            // because the holder may be recycled.
            venueHolder.closedLabel.setVisibility(View.GONE);
            venueHolder.locationView.setVisibility(View.GONE);

            // A venue counts as closed only when it is Active and not opened. The distance line
            // appears only for the other venues, and only when location permission is granted.
            if (!venue.realmGet$opened() && venue.realmGet$status() == Venues.VenueStatus.Active.getValue()) {
                venueHolder.closedLabel.setVisibility(View.VISIBLE);
            }  else if (Helper.isLocationPermissionGranted(mActivity)) {

                venueHolder.locationView.setVisibility(View.VISIBLE);

                // Distances above 100 are truncated to whole miles, so 152.8 shows as "152 miles -
                // <city>".
                if (venue.realmGet$distance() > 100.0) {
                    int integerValue = (int) venue.realmGet$distance();
                    venueHolder.distanceLabel.setText(String.valueOf(integerValue) + " miles - " + venue.realmGet$city());
                } else {
                    // Shorter distances are floored to two decimals: 3.14159 becomes
                    // floor(314.159) = 314, then 3.14.
                    double floorVal = Math.floor(venue.realmGet$distance() * 100) / 100;
                    venueHolder.distanceLabel.setText(String.valueOf(floorVal) + " miles - " + venue.realmGet$city());
                }
            }

            venueHolder.title.setText(venue.realmGet$name().toUpperCase());

            String imagePath = "images/ven" + venue.realmGet$id() + ".jpg";
            String imageURL;
            if (Constants.isAssetExists(imagePath)) {
                imageURL = Uri.parse("assets://" + imagePath).toString();
            } else {
                String mainImagePath = venue.mainImagePath();
                imageURL = Constants.ImagesBaseURL + "/" + mainImagePath;
            }

            // The same closed test as for the label picks the grayscale variant, so closed venues
            // are shown in gray.
            if (!venue.realmGet$opened() && venue.realmGet$status() == Venues.VenueStatus.Active.getValue()) {

                // A cache hit skips the loader entirely.
                Drawable grayscaleDrawable = grayscaleImagesCache.get(imageURL);

                if (grayscaleDrawable != null) {
                    // Any load still pending for this recycled view is cancelled. Without this, a
                    // late completion could overwrite the cached drawable with another venue's
                    // image.
                    imageLoader.cancelDisplayTask(venueHolder.imageView);
                    venueHolder.imageView.setImageDrawable(grayscaleDrawable);
                    venueHolder.imageView.setVisibility(View.VISIBLE);
                } else {
                    // The view stays hidden until loading completes, so the previous row's image
                    // is never shown.
                    venueHolder.imageView.setVisibility(View.GONE);
                    imageLoader.displayImage(imageURL, venueHolder.imageView, imageOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            // The loader has already set the loaded image on the view. That
                            // drawable is converted, cached under the URL and shown in place of
                            // the colour one.
                            Drawable grayscaledDrawable = Helper.convertToGrayscale(venueHolder.imageView.getDrawable());
                            grayscaleImagesCache.put(imageUri, grayscaledDrawable);
                            venueHolder.imageView.setImageDrawable(grayscaledDrawable);

                            // Smoothly show imageview
                            venueHolder.imageView.setAlpha(0f);
                            venueHolder.imageView.setVisibility(View.VISIBLE);
                            venueHolder.imageView.animate().alpha(1f).setDuration(300);

                            // After the drawable changes, the parallax state of both the image and
                            // the holder's background is reset.
                            venueHolder.imageView.reuse();
                            venueHolder.getBackgroundImage().reuse();

                            // The translate is posted to the view so it runs after the next layout
                            // pass, once the view has measured sizes to work with.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    venueHolder.imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            venueHolder.imageView.doTranslate();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

                }


            } else {

                // The colour path mirrors the grayscale one: cache hit, cancel any pending load
                // and show; otherwise hide and load.
                Drawable coloredDrawable = coloredImagesCache.get(imageURL);
                if (coloredDrawable != null) {
                    imageLoader.cancelDisplayTask(venueHolder.imageView);
                    venueHolder.imageView.setImageDrawable(coloredDrawable);
                    venueHolder.imageView.setVisibility(View.VISIBLE);
                } else {
                    venueHolder.imageView.setVisibility(View.GONE);
                    imageLoader.displayImage(imageURL, venueHolder.imageView, imageOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            // The cache keeps a mutated copy of the loader's drawable, so later
                            // changes to the drawable on screen do not change the cached one. The
                            // view then shows the raw bitmap.
                            Drawable coloredDrawable = venueHolder.imageView.getDrawable();
                            coloredImagesCache.put(imageUri, coloredDrawable.mutate());

                            venueHolder.imageView.setImageBitmap(loadedImage);

                            // Smoothly show imageview
                            venueHolder.imageView.setAlpha(0f);
                            venueHolder.imageView.setVisibility(View.VISIBLE);
                            venueHolder.imageView.animate().alpha(1f).setDuration(300);

                            venueHolder.imageView.reuse();
                            venueHolder.getBackgroundImage().reuse();

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    venueHolder.imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            venueHolder.imageView.doTranslate();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            }

            // A tap on the photo records analytics and either opens the venue page or toggles the
            // row height.
            venueHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Properties params = new Properties();
                    params.putValue("name", venue.realmGet$name());

                    // The status is sent as a name. A status outside these three adds no status
                    // value.
                    if (venue.realmGet$status() == Venues.VenueStatus.Active.getValue()) {
                        params.putValue("status", "Active");
                    } else if (venue.realmGet$status() == Venues.VenueStatus.Announced.getValue()) {
                        params.putValue("status", "Announced");
                    } else if (venue.realmGet$status() == Venues.VenueStatus.Exclusive.getValue()) {
                        params.putValue("status", "Exclusive");
                    }

                    // Closed Active venues ignore taps completely and record no analytics. Open
                    // Active venues open the detail page, and every other status toggles
                    // expansion.
                    if (venue.realmGet$opened() || venue.realmGet$status() != Venues.VenueStatus.Active.getValue()) {
                        if (venue.realmGet$status() == Venues.VenueStatus.Active.getValue()) {

                            // Opening a venue needs the network. Without it, a dialog is shown and
                            // nothing else happens, including analytics.
                            if (!NetworkUtil.isConnected(mActivity)) {
                                new NetworkUnavailable(mActivity).show();
                                return;
                            }

                            // The detail fragment is pointed at this venue and reloaded before the
                            // pager moves to page 1.
                            mActivity.adapter.venueFragment.idVenue = venue.realmGet$id();
                            mActivity.adapter.venueFragment.reloadData();
                            mActivity.pager.setCurrentItem(1);

                            // Any pending reservation is cancelled whenever a venue page is opened
                            // from the list.
                            API.cancelReservation().execute();

                            params.putValue("availableEntrances", mActivity.adapter.venueFragment.getEntrances());
                            params.putValue("privileges", mActivity.adapter.venueFragment.getPrivileges());
                        } else {


                            // Only one row may be expanded at a time, so a different expanded row
                            // is collapsed first and the state is cleared.
                            if (expandedId != null && expandedId != venue.realmGet$id()) {
                                // The expanded row may have moved since it was stored, so its
                                // position is looked up again by id.
                                expandedPosition = findVenuePosition(expandedId);
                                // The old row's holder exists only if the row is still attached. A
                                // position of NO_POSITION means its venue has left the data.
                                VenueViewHolder oldViewHolder = expandedPosition != RecyclerView.NO_POSITION ? (VenueViewHolder) mRecyclerView.findViewHolderForAdapterPosition(expandedPosition) : null;
                                if (oldViewHolder != null) {

                                    // A visible old row is shrunk to the normal height over 500ms,
                                    // and its parallax background is reset when the animation
                                    // ends.
                                    Animator oldViewAnimation = ResizeAnimation.resizeHeight(oldViewHolder.root, normalizedHeight, 500);
                                    oldViewAnimation.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            oldViewHolder.getBackgroundImage().reuse();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                } else if (expandedPosition != RecyclerView.NO_POSITION) {
                                    // An old row that is off screen is rebound instead. Because
                                    // expandedId is cleared just below, before the rebind runs,
                                    // that rebind gives it the normal height.
                                    notifyItemChanged(expandedPosition);
                                }

                                expandedId = null;
                                expandedPosition = null;
                            }


                            // Expand or collapse venue
                            Animator animation = ResizeAnimation.resizeHeight(
                                    venueHolder.root,
                                    (expandedId != null && expandedId == venue.realmGet$id()) ? normalizedHeight : expandedHeight,
                                    500
                            );
                            // The target height was chosen above: normal if this row is the
                            // expanded one, expanded otherwise. Once the resize ends, the
                            // background parallax is reset for the new height.
                            animation.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    venueHolder.getBackgroundImage().reuse();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            // This is true only when this row was the expanded one. A different
                            // expanded row was already cleared above, so expandedId is either null
                            // or this id here.
                            boolean wasExpanded = (expandedId != null) && (expandedId == venue.realmGet$id());

                            if (wasExpanded) {
                                // Collapsing this row leaves no row expanded.
                                if (expandedId == venue.realmGet$id()) {
                                    expandedId = null;
                                    expandedPosition = null;
                                }
                            } else {

                                // Expanding scrolls the list by the height gained, 304px at
                                // density 2, so the newly revealed area comes into view.
                                mRecyclerView.smoothScrollBy(0, expandedHeight - normalizedHeight);

                                // Both the id and the adapter position are remembered. The id
                                // is what lets a later tap on another row find this row's current
                                // position and holder in mRecyclerView and collapse it.
                                // mRecyclerView must be set before such a tap.
                                expandedId = venue.realmGet$id();
                                // The bind-time position stored here can go stale. The later
                                // lookup by id in findVenuePosition is what corrects it.
                                expandedPosition = position;
                            }
                        }

                        // Analytics are sent for both the open and the expand branches, but not
                        // when the network check returned early.
                        PriveAnalytics.track("Venues - click on venue", params);
                    }
                }
            });

            // The parallax state is reset once more after all height and image changes made during
            // this bind.
            venueHolder.getBackgroundImage().reuse();
        }
    }

    /**
     * Linear scan of the data for a venue id, returning the adapter position, which is the data
     * index plus two. For example, a match at index 0 returns 2. It returns NO_POSITION when the
     * id is absent.
     */
    private int findVenuePosition(int id) {
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).realmGet$id() == id) {
                return i + 2;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Holds every widget that onBindViewHolder toggles for one venue row. It also reports to the
     * parallax base class the geometry it needs to translate the photo.
     */
    class VenueViewHolder extends ParallaxViewHolder {
        public RelativeLayout root;
        public TextView title;
        public ParallaxImageView imageView;

        public RelativeLayout actionView;
        public ImageView keyHoleIcon;
        public TextView actionTitleLabel;
        public Button actionButton;
        public TextView postActionLabel;

        public ProgressBar spinner;

        public TextView closedLabel;
        public RelativeLayout locationView;
        public TextView distanceLabel;

        public VenueViewHolder(View view) {
            super(view);

            // All lookups assume row_venues defines these ids with these exact widget types;
            // otherwise the casts fail when the holder is created.
            root = (RelativeLayout) view.findViewById(R.id.rootView);
            title = (TextView) view.findViewById(R.id.title);
            imageView = (ParallaxImageView) view.findViewById(R.id.imageView);
            actionView = (RelativeLayout) view.findViewById(R.id.actionView);
            keyHoleIcon = (ImageView) view.findViewById(R.id.keyHoleIcon);
            actionTitleLabel = (TextView) view.findViewById(R.id.actionTitleLabel);
            actionButton = (Button) view.findViewById(R.id.actionButton);
            postActionLabel = (TextView) view.findViewById(R.id.postActionLabel);
            spinner = (ProgressBar) view.findViewById(R.id.spinner);
            closedLabel = (TextView) view.findViewById(R.id.closedLabel);
            locationView = (RelativeLayout) view.findViewById(R.id.locationView);
            distanceLabel = (TextView) view.findViewById(R.id.distanceLabel);
        }

        /**
         * The parallax base uses this id to find the image it moves.
         */
        @Override
        public int getParallaxImageId() {
            return R.id.imageView;
        }

        /**
         * Returns the normal row height, the row's screen y, the list's measured height and the
         * list's screen y, in that order. The normal height is used even while the row is
         * expanded.
         */
        @Override
        public int[] requireValuesForTranslate() {

            // A row that is not attached to the list has no position to measure, so null is
            // returned.
            if (itemView.getParent() == null) {
                return null;
            }

            // Location of the row on screen
            int[] imageViewLocation = new int[2];
            itemView.getLocationOnScreen(imageViewLocation);

            // Location of the row's parent list
            int[] listViewLocation = new int[2];
            ((RecyclerView) itemView.getParent()).getLocationOnScreen(listViewLocation);

            int normalizedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176.5f, mActivity.getResources().getDisplayMetrics());

            return new int[] {normalizedHeight, imageViewLocation[1], ((RecyclerView) itemView.getParent()).getMeasuredHeight(), listViewLocation[1]};
        }
    }

    class VenueNoAdditionalContentViewHolder extends ParallaxViewHolder {

        public RelativeLayout root;

        public VenueNoAdditionalContentViewHolder(View view) {
            super(view);

            // Only the root is looked up, because binding only resizes it.
            root = (RelativeLayout) view.findViewById(R.id.rootView);
        }

        @Override
        public int getParallaxImageId() {
            return R.id.imageView;
        }
    }

    /**
     * The top spacer row. It carries no data, and updateData does nothing.
     */
    class VenuesEmptyCell extends ParallaxViewHolder {

        public VenuesEmptyCell(View view) {
            super(view);
        }

        public void updateData(Activity mActivity) {}

        @Override
        public int getParallaxImageId() {
            return R.id.imageView;
        }
    }

    /**
     * The header row showing the date of the current shift for the profile's region.
     */
    class VenuesDateCell extends ParallaxViewHolder {

        public ImageView imageView;
        public TransparentTextTextView dateLabel;

        public VenuesDateCell(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.regionLogoImageView);
            dateLabel = (TransparentTextTextView) view.findViewById(R.id.dateLabel);
        }

        /**
         * Opens its own Realm and closes it only on the path where the profile has a region. When
         * the id or the region is missing, the label keeps whatever text it had.
         */
        public void updateData(Activity mActivity) {
            Integer idRegion = Profile.getIdRegion();
            if (idRegion != null) {

                Realm mRealm = RealmStore.get();
                Regions region = mRealm.where(Regions.class).equalTo("id", idRegion).findFirst();

                if (region != null) {

                    // The first venue found in the region supplies the current shift date. If the
                    // region has no venue, the label is cleared.
                    Venues venue = mRealm.where(Venues.class).equalTo("idRegion", region.realmGet$id()).findFirst();
                    if (venue != null) {

                        Date date = Helper.getDateFromShiftDate(venue.realmGet$currentShiftDate());

                        // The two-digit day is parsed to an int, so "03" becomes 3, before the
                        // suffix is looked up.
                        String dayNumberSuffix = (String) DateFormat.format("dd", date);
                        dayNumberSuffix = Helper.getDayNumberSuffix(Integer.parseInt(dayNumberSuffix));

                        // The US locale keeps English day and month names whatever the device
                        // language is. For example, "Friday March 3" is followed by whatever
                        // suffix Helper returns.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM d", Locale.US);

                        String title = sdf.format(date) + dayNumberSuffix;
                        dateLabel.setText(title);

                    } else {
                        dateLabel.setText("");
                    }
                }
                mRealm.close();
            }
        }

        @Override
        public int getParallaxImageId() {
            return R.id.imageView;
        }

    }

}
