/*
 * Fills a RecyclerView with venue cards from a live Realm collection. A header spacer row and a
 * date row sit at the top, and a filler row sits at the bottom only when there is exactly one
 * venue. Each bind re-reads its venue from the activity's Realm and sets up the card by status:
 * closed active venues get a closed label and a grayscale image, and announced or exclusive venues
 * get a request button that calls the API and marks the venue requested in Realm. Tapping an open
 * active venue's image opens its detail page through the activity's pager, while tapping an
 * announced or exclusive one expands its card, with expandedId naming the one expanded card.
 * Images come from bundled assets or the network through Universal Image Loader and are kept per
 * URL in two drawable caches, and the owner must assign mRecyclerView before any expand tap.
 */
package com.lanbetro.prive;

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
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.helpers.ResizeAnimation;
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
 * Adapter positions are laid out as 0 for the header spacer, 1 for the date row, 2 to size+1 for
 * the venues (data index is position - 2), and size+2 for the filler row. The offset of 2 must
 * stay the same in getItemCount, getItemViewType, onBindViewHolder and findVenuePosition.
 */
public class AdapterVenues extends RealmRecyclerViewAdapter<Venues, RecyclerView.ViewHolder> {

    private final ActivityMain mActivity;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; their
     * values only need to be distinct.
     */
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_DATE = 2;
    private static final int TYPE_ITEM = 3;
    private static final int TYPE_NO_CONTENT = 4;

    /**
     * Id of the venue card currently expanded, or null. onBindViewHolder reads it to give a
     * recycled holder the right height, so this field, not expandedPosition, decides which card is
     * expanded.
     */
    private Integer expandedId;
    /**
     * Adapter position recorded when the card was expanded; it can go stale when the data changes,
     * which is why the click handler recomputes it from expandedId before using it.
     */
    private Integer expandedPosition;

    /**
     * Must be set by the owner before an announced or exclusive card is tapped: the expand logic
     * uses it to find the previously expanded holder and to scroll the list.
     */
    public RecyclerView mRecyclerView;

    private FragmentMainVenues fragment;

    // Images
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;
    /**
     * Drawables already produced for a URL, kept apart for colored and grayscale renderings so
     * that a later bind can show them at once without another load; entries are only ever added,
     * never removed, in this class.
     */
    private HashMap<String, Drawable> coloredImagesCache;
    private HashMap<String, Drawable> grayscaleImagesCache;

    public AdapterVenues(ActivityMain activity, OrderedRealmCollection<Venues> data) {
        // The third argument turns on auto-update, so the Realm adapter base listens to the
        // collection and sends change notifications itself.
        super(activity, data, true);

        mActivity = activity;

        // Shared load options: the image loader caches in memory and on disk, and EXIF orientation
        // is applied to decoded photos.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Process-wide loader singleton; Universal Image Loader has to be initialized by the app
        // before the first displayImage call made here.
        imageLoader = ImageLoader.getInstance();

        coloredImagesCache = new HashMap<>();
        grayscaleImagesCache = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own row layout; getItemViewType only produces these four
        // codes, so one branch always matches.
        ParallaxViewHolder vh = null;
        View itemView;

        if (viewType == TYPE_EMPTY) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_unredeemed_header, parent, false);

            vh = new VenuesEmptyCell(itemView);
        } else if (viewType == TYPE_DATE) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_select_manual_contact, parent, false);

            vh = new VenuesDateCell(itemView);

        } else if (viewType == TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_select_contact, parent, false);

            vh = new VenueViewHolder(itemView);

        } else if (viewType == TYPE_NO_CONTENT) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_regions, parent, false);

            vh = new VenueNoAdditionalContentViewHolder(itemView);
        }

        return vh;
    }

    @Override
    public int getItemCount() {
        // Side effect on every count query: the fragment's empty-state view is shown exactly when
        // the Realm collection is empty, and hidden otherwise.
        if (mActivity.venuesFragment.noContentView != null) {
            mActivity.venuesFragment.noContentView.setVisibility(getData().size() > 0 ? View.GONE : View.VISIBLE);
        }
        // Two fixed rows plus the venues, plus one filler row only when there is exactly one
        // venue. For example, 0 venues gives 2 rows (header and date only), 1 venue gives 4 rows
        // with the filler at position 3, and 5 venues gives 7 rows with no filler.
        return getData().size() + (getData().size() == 1 ? 1 : 0) + 2;
    }

    /**
     * The type depends only on position and data size, so it must agree with the arithmetic in
     * getItemCount.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_EMPTY;
        } else if (position == 1) {
            return TYPE_DATE;
        } else if (position == getData().size() + 2) {
            return TYPE_NO_CONTENT;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatches on the holder class rather than the view type; a VenuesEmptyCell matches no
        // branch and is left unbound.
        if (holder instanceof VenueNoAdditionalContentViewHolder) {
            final VenueNoAdditionalContentViewHolder venueFooter = (VenueNoAdditionalContentViewHolder) holder;
            // The filler height is the display height minus 415.5dp. At density 3 on a 1920px-tall
            // display, 415.5dp truncates to 1246px, leaving a 674px row.
            int noContentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 415.5f, mActivity.getResources().getDisplayMetrics());

            // Get display size
            mActivity.getWindow();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            ViewGroup.LayoutParams params = venueFooter.root.getLayoutParams();
            params.height = size.y - noContentHeight;
            venueFooter.root.setLayoutParams(params);
        } else if (holder instanceof VenuesDateCell) {
            VenuesDateCell dateCell = (VenuesDateCell) holder;
            dateCell.updateData(mActivity);
        } else if (holder instanceof VenueViewHolder) {

            // Collapsed and expanded card heights in pixels; at density 2 these are 353px and
            // 657px, the same values the resize animations and the smooth scroll below use.
            final int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176.5f, mActivity.getResources().getDisplayMetrics());
            final int expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 328.5f, mActivity.getResources().getDisplayMetrics());

            final VenueViewHolder venueHolder = (VenueViewHolder) holder;
            // The venue is looked up again by id in the activity's Realm instead of taking the
            // collection element directly; every listener set below captures this object.
            final Venues venue = mActivity.realm.where(Venues.class).equalTo("id", getData().get(position - 2).id).findFirst();

            ViewGroup.LayoutParams params = venueHolder.root.getLayoutParams();
            // The height is restored from expandedId on every bind, so a recycled holder, or a row
            // rebound after notifyItemChanged, gets the collapsed height unless it shows the
            // expanded venue.
            params.height = (expandedId != null && expandedId == venue.id) ? expandedHeight : defaultHeight;
            venueHolder.root.setLayoutParams(params);

            // Holders are recycled, so every action widget is hidden first and only the ones the
            // status needs are shown again; for any status other than Announced or Exclusive the
            // action area stays hidden.
            venueHolder.actionView.setVisibility(View.GONE);
            venueHolder.actionButton.setVisibility(View.GONE);
            venueHolder.postActionLabel.setVisibility(View.GONE);
            venueHolder.spinner.setVisibility(View.GONE);

            // Status is compared against the integer values of Venues.VenueStatus; the two
            // branches differ only in their texts.
            if (venue.status == Venues.VenueStatus.Announced.getValue()) {
                // Set default status/views for "Announced" state
                venueHolder.actionView.setVisibility(View.VISIBLE);
                venueHolder.actionTitleLabel.setText("Coming soon...");
                venueHolder.actionButton.setText("NOTIFY ME");
                venueHolder.postActionLabel.setText("YOU WILL BE NOTIFIED");

                // Check if the venue was already requested
                if (venue.requested) {
                    // Exactly one of the button and the confirmation label becomes visible, chosen
                    // by the stored requested flag.
                    venueHolder.postActionLabel.setVisibility(View.VISIBLE);
                } else {
                    venueHolder.actionButton.setVisibility(View.VISIBLE);
                }
            } else if (venue.status == Venues.VenueStatus.Exclusive.getValue()) {
                // Set default status/views for "Exclusive" state
                venueHolder.actionView.setVisibility(View.VISIBLE);
                venueHolder.actionTitleLabel.setText(venue.name + " is open to friends and family.\nYou may request access below.");
                venueHolder.actionButton.setText("REQUEST ACCESS");
                venueHolder.postActionLabel.setText("REQUESTED");

                // Check if the venue was already requested
                if (venue.requested) {
                    venueHolder.postActionLabel.setVisibility(View.VISIBLE);
                } else {
                    venueHolder.actionButton.setVisibility(View.VISIBLE);
                }
            }

            // A new listener is set on each bind, replacing the one left from the holder's
            // previous venue.
            venueHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the request lifecycle, the start callback swaps the button for the
                    // spinner. The network-unavailable, timeout and error callbacks each swap it
                    // back and inform the user, with two dialogs and a toast. Success marks the
                    // venue requested. additionalTimeout(2L) goes to the request builder, whose
                    // unit APIRequest defines.
                    API.requestVenue(venue.id).additionalTimeout(2L).onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            venueHolder.spinner.setVisibility(View.VISIBLE);
                            venueHolder.actionButton.setVisibility(View.GONE);
                        }
                    }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                        @Override
                        public void callback() {
                            venueHolder.spinner.setVisibility(View.GONE);
                            venueHolder.actionButton.setVisibility(View.VISIBLE);
                            new DialogNetworkUnavailable(mActivity).show();
                        }
                    }).onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            venueHolder.spinner.setVisibility(View.GONE);
                            venueHolder.actionButton.setVisibility(View.VISIBLE);
                            new DialogConnectionTimeout(mActivity).show();
                        }
                    }).onError(new APIRequest.ErrorResponse() {
                        @Override
                        public void callback(int statusCode, Throwable err, byte[] responseBody, String serverErrorMessage) {
                            venueHolder.spinner.setVisibility(View.GONE);
                            venueHolder.actionButton.setVisibility(View.VISIBLE);
                            Toast.makeText(mActivity, "Something went wrong...", Toast.LENGTH_SHORT).show();
                        }
                    }).onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(JSONObject data) {
                            // The success work is moved to the main thread because it changes
                            // views, which Android only allows there.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Analytics
                                    PriveAnalytics.track("Venues - requested access", new Properties().putValue("name", venue.name));

                                    // Mark as requested in Realm
                                    Realm realm = RealmStore.get();
                                    // The write uses a separate Realm instance from RealmStore
                                    // inside a transaction, which is closed straight after. With
                                    // auto-update on, the adapter can be notified and rebind this
                                    // row from the stored flag.
                                    realm.beginTransaction();
                                    realm.where(Venues.class).equalTo("id", venue.id).findFirst().requested = true;
                                    realm.commitTransaction();
                                    realm.close();

                                    // Puts the row into the same final state that a rebind with
                                    // requested set to true would show.
                                    venueHolder.spinner.setVisibility(View.GONE);
                                    venueHolder.actionButton.setVisibility(View.GONE);
                                    venueHolder.postActionLabel.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            });

            // The closed label and the location row never show together. An active venue that is
            // not opened shows only the closed label; otherwise the distance row appears only when
            // location permission is granted.
            venueHolder.closedLabel.setVisibility(View.GONE);
            venueHolder.locationView.setVisibility(View.GONE);

            if (!venue.opened && venue.status == Venues.VenueStatus.Active.getValue()) {
                venueHolder.closedLabel.setVisibility(View.VISIBLE);
            } else if (Helper.isLocationPermissionGranted(mActivity)) {
                venueHolder.locationView.setVisibility(View.VISIBLE);

                // Distances above 100 are truncated to whole miles, so 123.78 shows as 123.
                // Smaller ones are floored to two decimals, so 4.567 becomes floor(456.7)/100 =
                // 4.56. Double formatting prints 4.5 rather than 4.50.
                if (venue.realmGet$distance() > 100) {
                    int roundedDistance = (int) venue.realmGet$distance();
                    venueHolder.distanceLabel.setText(roundedDistance + " miles - " + venue.city);
                } else {
                    double roundedDistance = Math.floor(venue.realmGet$distance() * 100) / 100;
                    venueHolder.distanceLabel.setText(roundedDistance + " miles - " + venue.city);
                }
            }

            venueHolder.title.setText(venue.name.toUpperCase());

            String url;
            // A bundled asset named by venue id wins over the network image; the resulting url
            // serves as both the loader's key and the cache key.
            String assetImagePath = "images/ven" + venue.id + ".jpg";

            if (Constants.isAssetExists(assetImagePath)) {
                // Local asset
                url = Uri.parse("assets://" + assetImagePath).toString();
            } else {
                // Network asset
                url = Constants.ImagesBaseURL + "/" + venue.mainImagePath();
            }

            // Same closed-active test as for the label: those venues get a grayscale image and all
            // others a colored one, each from its own cache.
            if (!venue.opened && venue.status == Venues.VenueStatus.Active.getValue()) {

                // Grayscale the image
                Drawable cachedDrawable = grayscaleImagesCache.get(url);

                if (cachedDrawable != null) {
                    // Cancelling any pending load for this view keeps an earlier request, started
                    // for the holder's previous venue, from completing later and overwriting the
                    // cached image.
                    imageLoader.cancelDisplayTask(venueHolder.imageView);
                    venueHolder.imageView.setImageDrawable(cachedDrawable);
                    venueHolder.imageView.setVisibility(View.VISIBLE);
                } else {
                    // The view stays hidden until the image loads, so the previous venue's image
                    // is not shown in the meantime; a failed or cancelled load leaves it hidden.
                    venueHolder.imageView.setVisibility(View.GONE);
                    imageLoader.displayImage(url, venueHolder.imageView, imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Convert to grayscale
                            Drawable grayscaledDrawable = Helper.convertToGrayscale(venueHolder.imageView.getDrawable());
                            // The grayscale copy is made from the drawable the loader has just put
                            // into the view, and stored under imageUri, the url that was passed to
                            // displayImage.
                            grayscaleImagesCache.put(imageUri, grayscaledDrawable);

                            venueHolder.imageView.setImageDrawable(grayscaledDrawable);
                            // Fades the image in from fully transparent over 300 ms.
                            venueHolder.imageView.setAlpha(0f);
                            venueHolder.imageView.setVisibility(View.VISIBLE);
                            venueHolder.imageView.animate().alpha(1f).setDuration(300);

                            // Both parallax images are told to reuse their state for the new
                            // content. doTranslate is then queued with post, so it runs on a later
                            // main-thread pass after these view changes.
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

            } else {
                // Colored image
                Drawable cachedDrawable = coloredImagesCache.get(url);
                if (cachedDrawable != null) {
                    imageLoader.cancelDisplayTask(venueHolder.imageView);
                    venueHolder.imageView.setImageDrawable(cachedDrawable);
                    venueHolder.imageView.setVisibility(View.VISIBLE);
                } else {
                    venueHolder.imageView.setVisibility(View.GONE);
                    imageLoader.displayImage(url, venueHolder.imageView, imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            // The colored cache keeps the drawable the loader set, after mutate()
                            // gives it its own state; the view itself is then given the loaded
                            // bitmap.
                            coloredImagesCache.put(imageUri, venueHolder.imageView.getDrawable().mutate());

                            venueHolder.imageView.setImageBitmap(loadedImage);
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

            // On an image tap, builds analytics properties (the name and a status string), then
            // branches. A closed active venue does nothing and sends no event, an open active one
            // opens the detail page, and announced and exclusive ones toggle expansion.
            venueHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Properties properties = new Properties();
                    properties.putValue("name", venue.name);

                    if (venue.status == Venues.VenueStatus.Active.getValue()) {
                        properties.putValue("status", "Active");
                    } else if (venue.status == Venues.VenueStatus.Announced.getValue()) {
                        properties.putValue("status", "Announced");
                    } else if (venue.status == Venues.VenueStatus.Exclusive.getValue()) {
                        properties.putValue("status", "Exclusive");
                    }

                    if (venue.opened || venue.status != Venues.VenueStatus.Active.getValue()) {
                        if (venue.status == Venues.VenueStatus.Active.getValue()) {
                            // Without a connection, the detail page is not opened and no analytics
                            // event is sent.
                            if (!NetworkUtil.isConnected(mActivity)) {
                                new DialogNetworkUnavailable(mActivity).show();
                                return;
                            }

                            // Show venue details page
                            mActivity.venueFragment.idVenue = venue.realmGet$id();
                            // The detail fragment gets the id and reloads before the pager
                            // switches to page 1; the entrance and privilege values added next are
                            // read from it after that reload.
                            mActivity.venueFragment.reloadData();
                            mActivity.setPagerItem(1);

                            properties.putValue("availableEntrances", mActivity.venueFragment.getEntrances());
                            properties.putValue("privileges", mActivity.venueFragment.getPrivileges());
                        } else {
                            // Expand cell or collapse if expanded
                            if (expandedId != null && expandedId != venue.realmGet$id()) {

                                // The expanded row may have moved since it was stored, so its
                                // position is looked up again by id.
                                expandedPosition = findVenuePosition(expandedId);

                                // findViewHolderForAdapterPosition returns null for a row that is
                                // not laid out, so an off-screen expanded card gets no animation.
                                final VenueViewHolder holder = expandedPosition != RecyclerView.NO_POSITION ? ((VenueViewHolder) mRecyclerView.findViewHolderForAdapterPosition(expandedPosition)) : null;

                                // A visible previously expanded card animates back to the
                                // collapsed height over 500 ms and refreshes its parallax image
                                // when the animation ends.
                                if (holder != null) {
                                    ResizeAnimation.resizeHeight(
                                            holder.root, defaultHeight, 500).addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            holder.getBackgroundImage().reuse();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                                } else if (expandedPosition != RecyclerView.NO_POSITION) {
                                    // An off-screen but still present row is only rebound. Because
                                    // expandedId is cleared below before that rebind runs, the
                                    // bind gives the row the collapsed height.
                                    notifyItemChanged(expandedPosition);
                                }

                                // From here the previous expansion is forgotten, so the checks
                                // below treat the tapped card as not expanded.
                                expandedId = null;
                                expandedPosition = null;
                            }

                            // The tapped card animates to the collapsed height if it is the
                            // expanded one, and to the expanded height otherwise, over 500 ms.
                            ResizeAnimation.resizeHeight(
                                    venueHolder.root, (expandedId != null && expandedId == venue.realmGet$id()) ? defaultHeight : expandedHeight, 500).addListener(new Animator.AnimatorListener() {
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

                            // The state update mirrors the animation: collapsing clears both
                            // fields, and expanding records this venue and its position.
                            if (expandedId != null && expandedId == venue.realmGet$id()) {
                                // Collapse
                                if (expandedId == venue.realmGet$id()) {
                                    expandedId = null;
                                    expandedPosition = null;
                                }
                            } else {
                                // Scrolls the list by the height the card gains, for example 657 -
                                // 353 = 304px at density 2.
                                mRecyclerView.smoothScrollBy(0, expandedHeight - defaultHeight);

                                // Expand
                                expandedId = venue.realmGet$id();
                                expandedPosition = position;
                            }
                        }

                        // Sent for the detail-page branch and the expand or collapse branch; the
                        // no-connection return above skips it.
                        PriveAnalytics.track("Venues - click on venue", properties);
                    }
                }
            });

            // Runs on every venue bind, including when the image came from a cache and no load
            // callback fires.
            venueHolder.getBackgroundImage().reuse();
        }
    }

    /**
     * Linear scan of the live collection that returns the adapter position, which is the data
     * index + 2 (a match at index 3 gives 5), or NO_POSITION when the id is no longer in the data.
     */
    private int findVenuePosition(int id) {
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).id == id) {
                return i + 2;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Header holder that combines the date logic of the date row with the region's name and logo
     * image.
     */
    class VenueHeaderView extends ParallaxViewHolder {

        public TextView title;
        public TransparentTextTextView dateLabel;
        public ImageView imageView;

        public VenueHeaderView(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.confirmButton);
            imageView = (ImageView) view.findViewById(R.id.cancel_button);
            dateLabel = (TransparentTextTextView) view.findViewById(R.id.payment_methods_recycler);
        }

        @Override
        public int getParallaxImageId() {
            return R.id.cardView;
        }

        /**
         * Reads the region id from Profile and looks up the region and its first venue in a
         * freshly obtained Realm instance; when there is no region id, nothing changes.
         */
        public void updateData(ActivityMain mActivity) {
            // Set date
            Integer idRegion = Profile.getIdRegion();

            if (idRegion != null) {
                Realm r = RealmStore.get();
                Regions region = r.where(Regions.class).equalTo("id", idRegion).findFirst();

                if (region != null) {
                    Venues venue = r.where(Venues.class).equalTo("idRegion", region.realmGet$id()).findFirst();

                    if (venue != null) {
                        // The label shows the first venue's current shift date. The day of month
                        // from "dd" is parsed back to an int for the suffix, so the 3rd of March
                        // gives the US-English weekday, then "March 3", then the suffix Helper
                        // returns for 3.
                        Date date = Helper.getDateFromShiftDate(venue.realmGet$currentShiftDate());

                        CharSequence day = DateFormat.format("dd", date);
                        String daySuffix = Helper.getDayNumberSuffix(Integer.parseInt(day.toString()));
                        SimpleDateFormat spf = new SimpleDateFormat("EEEE MMMM d", Locale.US);
                        String dateStr = spf.format(date) + daySuffix;

                        dateLabel.setText(dateStr);
                    } else {
                        // With no venue in the region, the date label is cleared.
                        dateLabel.setText("");
                    }

                    // Title and logo reload only when this != test, which compares String
                    // references, finds the fragment's stored path different from the region's.
                    // The new path is stored before loading, so a later bind that sees the same
                    // reference skips the reload.
                    if (mActivity.venuesFragment.regionLogoImagePath != region.realmGet$imagePath()) {
                        title.setText(region.realmGet$name().toUpperCase());

                        mActivity.venuesFragment.regionLogoImagePath = region.realmGet$imagePath();

                        String url;
                        // Same asset-first rule as for venue images, keyed by region id.
                        String assetImagePath = "images/region" + region.realmGet$id() + ".jpg";

                        if (Constants.isAssetExists(assetImagePath)) {
                            // Local asset
                            url = Uri.parse("assets://" + assetImagePath).toString();
                        } else {
                            // Network asset
                            url = Constants.ImagesBaseURL + "/" + mActivity.venuesFragment.regionLogoImagePath;
                        }

                        // This check runs after the path was stored, so a region with a null path
                        // starts transparent and fades in over 300 ms in onLoadingComplete;
                        // otherwise the old logo stays opaque during the load.
                        if (mActivity.venuesFragment.regionLogoImagePath == null) {
                            imageView.setAlpha(0f);
                        }

                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .build();

                        ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                view.animate().alpha(1f).setDuration(300);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }

                    r.close();
                }
            }
        }
    }

    /**
     * Holder for the date row at position 1, with the same date logic as the header but no title
     * or logo.
     */
    class VenuesDateCell extends ParallaxViewHolder {

        public TransparentTextTextView dateLabel;
        public ImageView imageView;

        public VenuesDateCell(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.cancel_button);
            dateLabel = (TransparentTextTextView) view.findViewById(R.id.payment_methods_recycler);
        }

        @Override
        public int getParallaxImageId() {
            return R.id.cardView;
        }

        /**
         * Called on every bind of position 1; it obtains a Realm instance each time and closes it
         * after the lookups whenever a region id exists.
         */
        public void updateData(ActivityMain mActivity) {
            // Set date
            Integer idRegion = Profile.getIdRegion();

            if (idRegion != null) {
                Realm r = RealmStore.get();
                Regions region = r.where(Regions.class).equalTo("id", idRegion).findFirst();

                if (region != null) {
                    Venues venue = r.where(Venues.class).equalTo("idRegion", region.realmGet$id()).findFirst();

                    if (venue != null) {
                        Date date = Helper.getDateFromShiftDate(venue.realmGet$currentShiftDate());

                        CharSequence day = DateFormat.format("dd", date);
                        String daySuffix = Helper.getDayNumberSuffix(Integer.parseInt(day.toString()));
                        SimpleDateFormat spf = new SimpleDateFormat("EEEE MMMM d", Locale.US);
                        String dateStr = spf.format(date) + daySuffix;

                        dateLabel.setText(dateStr);
                    } else {
                        dateLabel.setText("");
                    }

                }

                r.close();
            }
        }
    }

    /**
     * Holder for position 0; it has no views to fill, and its updateData does nothing.
     */
    class VenuesEmptyCell extends ParallaxViewHolder {

        public VenuesEmptyCell(View view) {
            super(view);
        }

        @Override
        public int getParallaxImageId() {
            return R.id.cardView;
        }

        public void updateData(ActivityMain mActivity) {
        }
    }

    /**
     * Holder for the filler row; only its root layout is kept, for onBindViewHolder to set the
     * height.
     */
    class VenueNoAdditionalContentViewHolder extends ParallaxViewHolder {

        public RelativeLayout root;

        public VenueNoAdditionalContentViewHolder(View view) {
            super(view);
            root = (RelativeLayout) view.findViewById(R.id.customPanel);
        }

        @Override
        public int getParallaxImageId() {
            return R.id.cardView;
        }
    }

    /**
     * Holder for a venue card. imageView is found under R.id.cardView, the same id
     * getParallaxImageId reports, so the parallax base drives that image.
     */
    class VenueViewHolder extends ParallaxViewHolder {

        public TextView title;
        public ParallaxImageView imageView;
        public RelativeLayout root;

        public RelativeLayout actionView;
        public ImageView keyHoleIcon;
        public TextView actionTitleLabel;
        public Button actionButton;
        public TextView postActionLabel;
        public ProgressBar spinner;

        public TextView closedLabel;
        public RelativeLayout locationView;
        public TextView distanceLabel;

        /**
         * Every view is looked up once here and reused across binds.
         */
        public VenueViewHolder(View view) {
            super(view);

            root = (RelativeLayout) view.findViewById(R.id.customPanel);
            title = (TextView) view.findViewById(R.id.ifRoom);
            imageView = (ParallaxImageView) view.findViewById(R.id.cardView);

            actionView = (RelativeLayout) view.findViewById(R.id.flagImageView);
            keyHoleIcon = (ImageView) view.findViewById(R.id.masked_card_item);
            actionTitleLabel = (TextView) view.findViewById(R.id.masked_icon_view);
            actionButton = (Button) view.findViewById(R.id.masked_card_info_view);
            postActionLabel = (TextView) view.findViewById(R.id.masked_check_icon);
            spinner = (ProgressBar) view.findViewById(R.id.action_context_bar);

            closedLabel = (TextView) view.findViewById(R.id.action0);
            locationView = (RelativeLayout) view.findViewById(R.id.action_image);
            distanceLabel = (TextView) view.findViewById(R.id.action_text);
        }

        /**
         * Gives the parallax base four values: the collapsed card height in px, the card's top on
         * screen, the list's measured height and the list's top on screen. It returns null while
         * the card has no parent. The height is always the collapsed value (353px at density 2),
         * even for an expanded card, and the parent must be a RecyclerView for the casts.
         */
        @Override
        public int[] requireValuesForTranslate() {
            if (itemView.getParent() == null) {
                return null;
            } else {
                int itemLocation[] = new int[2];
                itemView.getLocationOnScreen(itemLocation);
                int recyclerLocation[] = new int[2];
                ((RecyclerView) itemView.getParent()).getLocationOnScreen(recyclerLocation);

                final int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176.5f, mActivity.getResources().getDisplayMetrics());
                return new int[]{defaultHeight, itemLocation[1], ((RecyclerView) itemView.getParent()).getMeasuredHeight(), recyclerLocation[1]};
            }
        }

        @Override
        public int getParallaxImageId() {
            return R.id.cardView;
        }
    }

}
