/*
 * Shows a list of regions as image cards in a RecyclerView and lets the user act on each one
 * according to its status. Announced and Exclusive cards expand on a tap to show a request button;
 * that button calls the API, and on success the adapter stores the requested flag in Realm.
 * Tapping an Active card instead runs a multi-stage animation in the host activity, then switches
 * the socket and profile to that region. The adapter shares its expanded-row state across binds
 * and clicks, and it needs mActivity and mRecyclerView to be set before binding or tapping.
 */
package com.lanbetro.prive;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;
import com.segment.analytics.Properties;

import io.realm.Realm;

import it.gilvegliach.android.transparenttexttextview.TransparentTextTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A single view type adapter backed by a list of Regions. Each bind re-reads its row from the
 * activity's Realm by id, so the Realm must hold a row for every id in the list.
 */
public class AdapterRegions extends RecyclerView.Adapter<AdapterRegions.RegionViewHolder> {

    private List<Regions> regionsList;
    /**
     * Id of the one expanded card, or null when none is expanded. It is always set and cleared
     * together with expandedPosition.
     */
    private Integer expandedId;
    /**
     * Adapter position of the expanded card, captured at bind time. A click on another card uses
     * it to find that holder and collapse it.
     */
    private Integer expandedPosition;
    public RecyclerView.LayoutManager mLayoutManager;
    public RecyclerView mRecyclerView;
    /**
     * Supplies resources, the Realm used in binding, dialogs and the overlay views for the
     * selection animation. It is dereferenced in every bind, so it must be assigned before the
     * first layout.
     */
    public ActivityRegions mActivity;


    public AdapterRegions(List<Regions> regionsList) {
        this.regionsList = regionsList;
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout and is never attached here; the RecyclerView attaches
        // it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_details_footer, parent, false);

        return new RegionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RegionViewHolder holder, int position) {
        // Both heights are dp values converted to pixels for the current screen and truncated. At
        // density 2.0 they are 353 px and 657 px.
        final int normalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176.5f, mActivity.getResources().getDisplayMetrics());
        final int expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 328.5f, mActivity.getResources().getDisplayMetrics());

        // The status, requested flag, name and id used below all come from this Realm row, not
        // from the list element.
        final Regions region = mActivity.realm.where(Regions.class).equalTo("id", regionsList.get(position).realmGet$id()).findFirst();
        // Holders are recycled, so every action view is hidden first. Otherwise a card could keep
        // the button or label state of the region it showed before.
        holder.actionView.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.GONE);
        holder.postActionLabel.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);

        // Only Announced and Exclusive regions get the action panel. For any other status, such as
        // Active, it stays hidden.
        if (region.realmGet$status() == Regions.RegionStatus.Announced.getValue()) {
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionTitleLabel.setText("Coming soon...");
            holder.actionButton.setText("NOTIFY ME");
            holder.postActionLabel.setText("YOU WILL BE NOTIFIED");

            // A region that has already been requested shows only the confirmation label, so the
            // button cannot be pressed twice across binds.
            if (region.realmGet$requested()) {
                holder.postActionLabel.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
            }
        } else if (region.realmGet$status() == Regions.RegionStatus.Exclusive.getValue()) {
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionTitleLabel.setText(region.realmGet$name() + " is open to friends and family.\nYou may request access below.");
            holder.actionButton.setText("REQUEST ACCESS");
            holder.postActionLabel.setText("REQUESTED");

            if (region.realmGet$requested()) {
                holder.postActionLabel.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
            }
        }

        // The listener is replaced on each bind, so it always acts on the region this holder
        // currently shows.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner replaces the button at once, before the request is built, so a
                // second tap has nothing to hit.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                PriveAnalytics.track("Regions - request started", new Properties()
                        .putValue("name", region.realmGet$name())
                );

                // The builder registers one callback for each outcome. Network-unavailable,
                // timeout and error all restore the button so the user can retry; only success
                // hides it for good.
                API.requestRegion(region.realmGet$id())
                        .additionalTimeout(2)
                        .onRequestStarted(new APIRequest.RequestStarted() {
                            @Override
                            public void callback() {
                                holder.spinner.setVisibility(View.VISIBLE);
                                holder.actionButton.setVisibility(View.GONE);
                            }
                        })
                        .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                            @Override
                            public void callback() {
                                holder.spinner.setVisibility(View.GONE);
                                holder.actionButton.setVisibility(View.VISIBLE);

                                new DialogNetworkUnavailable(mActivity).show();
                            }
                        })
                        .onTimeout(new APIRequest.TimeoutResponse() {
                            @Override
                            public void callback() {
                                holder.spinner.setVisibility(View.GONE);
                                holder.actionButton.setVisibility(View.VISIBLE);

                                new DialogConnectionTimeout(mActivity).show();
                            }
                        })
                        .onError(new APIRequest.ErrorResponse() {
                            @Override
                            public void callback(int statusCode, Throwable err, byte[] responseBody, String serverErrorMessage) {
                                holder.spinner.setVisibility(View.GONE);
                                holder.actionButton.setVisibility(View.VISIBLE);

                                Toast.makeText(mActivity, "Something went wrong...", Toast.LENGTH_SHORT).show();
                                PriveAnalytics.track("Regions - request error", new Properties()
                                                .putValue("error", "API repsonse status code " + statusCode)
                                                .putValue("name", region.realmGet$name())
                                );
                            }
                        })
                        .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                            @Override
                            public void callback(JSONObject data) {
                                // The rest of the success handling is posted to the UI thread, so
                                // the view changes and the Realm write happen there whatever
                                // thread delivered the callback.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PriveAnalytics.track("Regions - request success", new Properties()
                                                .putValue("name", region.realmGet$name())
                                        );

                                        // A separate Realm instance records requested = true
                                        // inside a transaction and is then closed. On the next
                                        // bind, the branches above show the post-action label
                                        // instead of the button.
                                        Realm realm = RealmStore.get();
                                        realm.beginTransaction();
                                        Regions r = realm.where(Regions.class).equalTo("id", region.realmGet$id()).findFirst();
                                        r.realmSet$requested(true);
                                        realm.commitTransaction();
                                        realm.close();

                                        holder.spinner.setVisibility(View.GONE);
                                        holder.actionButton.setVisibility(View.GONE);
                                        holder.postActionLabel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
            }
        });

        // The row height is set on every bind from expandedId. A recycled holder therefore ends up
        // expanded only if it shows the expanded region. This also applies the collapsed height
        // after notifyItemChanged.
        ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
        int height = (expandedId != null && expandedId == region.realmGet$id()) ? expandedHeight : normalHeight;
        lp.height = height;
        holder.root.setLayoutParams(lp);
        holder.title.setText(region.realmGet$name().toUpperCase());

        String image = "images/region" + region.realmGet$id() + ".jpg";
        String imageUrl = "";

        if (Constants.isAssetExists(image)) {
            imageUrl = Uri.parse("assets://" + image).toString();
        } else {
            imageUrl = Constants.ImagesBaseURL + "/" + region.realmGet$imagePath();
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // Disk-cache presence decides the fade. Cached images appear at full opacity, while
        // uncached ones start transparent and fade in when loading completes.
        File cacheFile = DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache());
        final boolean inCache = (cacheFile != null);

        if (!inCache) {
            holder.imageView.setAlpha(0f);
        } else {
            holder.imageView.setAlpha(1f);
        }

        // The old bitmap is cleared so a recycled card does not briefly show the previous region's
        // image while the new one loads.
        if (holder.imageView != null && (BitmapDrawable) holder.imageView.getDrawable() != null && ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap() != null) {
            holder.imageView.setImageDrawable(null);
        }

        ImageLoader.getInstance().displayImage(imageUrl, holder.imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The captured inCache value reflects the cache state at bind time. An image that
                // was cached then is not animated, because it is already opaque.
                if (!inCache) {
                    view.animate().alpha(1f).setDuration(300);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        // Active regions check connectivity and then start the selection animation. Every other
        // status toggles this card between its normal and expanded heights.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (region.realmGet$status() == Regions.RegionStatus.Active.getValue()) {
                    boolean isConnected = NetworkUtil.isConnected(mActivity);
                    if (!isConnected) {
                        new DialogNetworkUnavailable(mActivity).show();
                        return;
                    }

                    animateRegionSelection(holder, region, holder.imageView.getDrawable());
                } else {
                    Properties props = new Properties().putValue("name", region.realmGet$name());

                    if (region.realmGet$status() == Regions.RegionStatus.Announced.getValue()) {
                        props.putValue("status", "Announced");
                    } else {
                        props.putValue("status", "Exclusive");
                    }

                    PriveAnalytics.track("Regions - select region", props);

                    // Only one card stays expanded at a time. The previous card animates back if
                    // its holder is on screen; otherwise notifyItemChanged rebinds it later, and
                    // the height logic above applies normalHeight because expandedId is cleared
                    // here.
                    if (expandedId != null && expandedId != region.realmGet$id()) {
                        RegionViewHolder holderTemp = (RegionViewHolder) mRecyclerView.findViewHolderForAdapterPosition(expandedPosition);
                        if (holderTemp != null) {
                            ResizeAnimation.resizeHeight(holderTemp.root, normalHeight, 500);
                        } else {
                            notifyItemChanged(expandedPosition);
                        }

                        expandedId = null;
                        expandedPosition = null;
                    }
                    // After the step above, expandedId is either null or this card's id. With
                    // expandedId 5, tapping card 5 shrinks it, while tapping card 7 first
                    // collapses 5 and then grows 7.
                    ResizeAnimation.resizeHeight(holder.root, (expandedId != null && expandedId == region.realmGet$id()) ? normalHeight : expandedHeight, 500);

                    if (expandedId == null || expandedId != region.realmGet$id()) {
                        // The list scrolls by the growth in height so the revealed action panel
                        // comes into view. At density 2.0 that is 657 − 353 = 304 px.
                        mRecyclerView.smoothScrollBy(0, expandedHeight - normalHeight);
                        expandedId = region.realmGet$id();
                        // This is the position the holder was bound with, kept for the lookup used
                        // when collapsing from a later click.
                        expandedPosition = position;
                    } else {
                        // This branch is reached when this card was the expanded one, so the tap
                        // collapses it and leaves no card expanded.
                        if (expandedId == region.realmGet$id()) {
                            expandedId = null;
                            expandedPosition = null;
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the list; the items themselves are looked up again in Realm on
        // bind.
        return regionsList.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the base adapter's default id for every position.
        return super.getItemId(position);
    }

    /**
     * Copies the tapped card into activity-level overlay views and animates it from the card's
     * on-screen spot to a fixed top margin. Then it shrinks the title, fades in the surrounding
     * views and, when the date label's fade ends, commits the region change. Each stage starts
     * from the end listener of the stage before it.
     */
    private void animateRegionSelection(final RegionViewHolder holder, final Regions region, final Drawable image) {
        final int[] venueImageViewLocation = new int[2];
        // The card image's screen y becomes the overlay's starting top margin, so the overlay
        // begins exactly over the tapped card.
        holder.imageView.getLocationOnScreen(venueImageViewLocation);
        final int venueContainerTopMargin = venueImageViewLocation[1];
        final int venueContainerTopMarginDestination = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, mActivity.getResources().getDisplayMetrics());

        RelativeLayout avatarCardContainer = (RelativeLayout) mActivity.findViewById(R.id.avatarCardView);
        avatarCardContainer.setVisibility(View.VISIBLE);

        final RelativeLayout whiteView = (RelativeLayout) mActivity.findViewById(R.id.phoneCountryView);
        whiteView.setAlpha(0f);

        final LinearLayout tableViewBackground = (LinearLayout) mActivity.findViewById(R.id.phoneTextField);
        final RelativeLayout venueContainer = (RelativeLayout) mActivity.findViewById(R.id.quantityLabel);
        final LinearLayout venueContainerTitleWithoutBorder = (LinearLayout) mActivity.findViewById(R.id.venueView);
        final LinearLayout venueContainerTitleBorder = (LinearLayout) mActivity.findViewById(R.id.minusButton);
        final ImageView venueContainerImageView = (ImageView) mActivity.findViewById(R.id.plusButton);
        // The drawable already shown in the card is reused, so the overlay needs no new image
        // load.
        venueContainerImageView.setImageDrawable(holder.imageView.getDrawable());

        final TextView venueContainerTitle = (TextView) mActivity.findViewById(R.id.dateView);
        TextView venueContainerHiddenTitle = (TextView) mActivity.findViewById(R.id.notNowButton);
        venueContainerTitle.setText(holder.title.getText());
        venueContainerHiddenTitle.setText(holder.title.getText());

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) venueContainer.getLayoutParams();
        lp.setMargins(0, venueContainerTopMargin, 0, 0);
        venueContainer.setLayoutParams(lp);

        whiteView.animate().alpha(1f).setDuration(1000);
        venueContainerTitleBorder.animate().alpha(0f).setDuration(1000);

        final RelativeLayout animationContainerTitleView = (RelativeLayout) mActivity.findViewById(R.id.phoneTextFieldView);
        final TransparentTextTextView venuesDateLabel = (TransparentTextTextView) mActivity.findViewById(R.id.priceView);
        String dateString = "";

        Realm realm = RealmStore.get();
        // The date shown is the current shift date of the first venue found for this region. For a
        // shift falling on Friday 3 March, "dd" gives "03", parseInt gives 3, and the label reads
        // "Friday March 3" plus whatever suffix Helper returns for 3. With no venue the label is
        // blank.
        Venues venue = realm.where(Venues.class).equalTo("idRegion", region.realmGet$id()).findFirst();
        if (venue != null) {
            Date date = Helper.getDateFromShiftDate(venue.realmGet$currentShiftDate());
            String dayNumberOfMonth = (String) DateFormat.format("dd", date);
            String daySuffix = Helper.getDayNumberSuffix(Integer.parseInt(dayNumberOfMonth));
            // The locale is fixed to US, so weekday and month names are always English regardless
            // of device settings.
            java.text.DateFormat df = new SimpleDateFormat("EEEE MMMM d", Locale.US);

            dateString = df.format(date) + daySuffix;
            venuesDateLabel.setText(dateString);
        } else {
            venuesDateLabel.setText("");
        }
        // The Realm is closed once the label text is built, because only strings taken from the
        // venue are used afterwards.
        realm.close();

        // The returned animator drives the next stage, which starts only when this top-margin move
        // has finished.
        ResizeAnimation.resizeTopMargin(venueContainer, venueContainerTopMarginDestination, 1000, 250).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animate name
                ValueAnimator vanim = ValueAnimator.ofFloat(26f, 20.8f);
                vanim.setDuration(1000);
                vanim.setInterpolator(new DecelerateInterpolator());
                vanim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float val = (float) valueAnimator.getAnimatedValue();
                        venueContainerTitle.setTextSize(val);
                    }
                });
                vanim.start();

                // Move the title up and fade in the surrounding views
                int venueContainerTitleTopMarginDestination = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.8f, mActivity.getResources().getDisplayMetrics());
                // The title row is moved to its own 50.8 dp top margin while the other views fade
                // in with short start delays.
                ResizeAnimation.resizeTopMargin(venueContainerTitleWithoutBorder, venueContainerTitleTopMarginDestination, 1000, null, true);

                animationContainerTitleView.setAlpha(0f);
                animationContainerTitleView.animate().alpha(1f).setDuration(1000).setStartDelay(100);
                tableViewBackground.animate().alpha(1f).setDuration(1000).setStartDelay(250);
                // The region change is applied only after this last fade ends. Cancelling the
                // animation therefore leaves the profile and socket on the old region.
                venuesDateLabel.animate().alpha(1f).setDuration(1000).setStartDelay(250).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        String action = mActivity.mode == ActivityRegions.RegionSelectMode.CHANGE ? "change" : "select";
                        PriveAnalytics.track("Regions - " + action + " region", new Properties()
                                .putValue("name", region.realmGet$name())
                                .putValue("status", "Active")
                        );

                        // The socket is switched before Profile is updated, so getIdRegion still
                        // returns the old id to pass as the region being left.
                        AppDelegate.getSocket().switchRegion(Profile.getIdRegion(), region.realmGet$id());
                        Profile.setIdRegion(region.realmGet$id());

                        // On first selection the main activity starts with a flag to continue the
                        // animation, and finishAffinity removes this task's activities. In the
                        // other modes a bus event carrying the name, id and image tells listeners
                        // about the change, and only this activity closes.
                        if (mActivity.getMode() == ActivityRegions.RegionSelectMode.FIRST) {
                            Intent intent = new Intent(mActivity, ActivityMain.class);
                            intent.putExtra("showFromRegionsAnimation", true);
                            mActivity.startActivity(intent);
                            // A zero transition keeps the overlay animation as the only visible
                            // transition.
                            mActivity.overridePendingTransition(0, 0);
                            mActivity.finishAffinity();
                        } else {
                            Constants.LocalNotificationRegionChanged notification = new Constants.LocalNotificationRegionChanged();
                            notification.regionName = region.realmGet$name();
                            notification.regionId = region.realmGet$id();
                            notification.regionImage = image;

                            AppDelegate.getBus().post(notification);

                            mActivity.finish();
                            mActivity.overridePendingTransition(0, 0);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Holds the views of one inflated card. Each lookup runs once per inflation, so binds reuse
     * these references rather than searching the tree again.
     */
    public class RegionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView imageView;
        public RelativeLayout root;
        public RelativeLayout actionView;
        public ImageView keyHoleIcon;
        public TextView actionTitleLabel;
        public Button actionButton;
        public TextView postActionLabel;
        public ProgressBar spinner;

        public RegionViewHolder(View view) {
            super(view);
            // root is the view whose height is switched between the normal and expanded values on
            // bind and on tap.
            root = (RelativeLayout) view.findViewById(R.id.customPanel);
            title = (TextView) view.findViewById(R.id.ifRoom);
            imageView = (ImageView) view.findViewById(R.id.cardView);
            actionView = (RelativeLayout) view.findViewById(R.id.flagImageView);
            keyHoleIcon = (ImageView) view.findViewById(R.id.masked_card_item);
            actionTitleLabel = (TextView) view.findViewById(R.id.masked_icon_view);
            actionButton = (Button) view.findViewById(R.id.masked_card_info_view);
            postActionLabel = (TextView) view.findViewById(R.id.masked_check_icon);
            spinner = (ProgressBar) view.findViewById(R.id.action_context_bar);
        }
    }
}
