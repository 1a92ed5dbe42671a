/*
 * Binds a list of region records to RecyclerView rows, looking each region up again by id in the
 * host activity's Realm so its status and requested flag are read from storage. Rows for regions
 * that are not active show an action panel. Its button sends a region request through API and, on
 * success, stores requested=true and swaps the button for a confirmation label. Tapping the image
 * of an active region plays a full-screen transition in the activity's animationView, then
 * switches the user's region. Tapping any other region expands or collapses its row, with at most
 * one row expanded, tracked by expandedId and expandedPosition.
 */
package com.lanbetro.prive.regions;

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
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.lanbetro.prive.AppDelegate;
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
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;
import com.segment.analytics.Properties;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Adapter extends RecyclerView.Adapter<Adapter.RegionViewHolder> {

    /**
     * Supplies the row count and, for each position, the id to look up; binding reads nothing else
     * from these elements.
     */
    private List<Regions> regionsList;

    //for storing expanded row id
    private Integer expandedId;
    /**
     * Adapter position of the expanded row, paired with expandedId; the image click handler always
     * sets or clears the two together, and both are null when no row is expanded.
     */
    private Integer expandedPosition;


    /**
     * Host activity that supplies the Realm used during binding, resources for dp conversion, the
     * selection mode and the animation view; it must be assigned before the first bind, which
     * dereferences it at once.
     */
    public Activity mActivity;
    /**
     * Used to find the holder of the currently expanded row and to scroll when a row expands, so
     * it must be set before any image is tapped.
     */
    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;


    /**
     * The list is kept by reference, so getItemCount always reports its current size.
     */
    public Adapter(List<Regions> regionsList) {
        this.regionsList = regionsList;
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches row views itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_regions, parent, false);


        return new RegionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RegionViewHolder holder, int position) {

        // Both heights are converted from dp to pixels on every bind and truncated by the cast; at
        // density 2.0, 176.5dp gives 353px and 328.5dp gives 657px, so expanding adds 304px, the
        // same amount the list later scrolls by.
        int normalHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176.5f, mActivity.getResources().getDisplayMetrics()));
        final int expandedHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 328.5f, mActivity.getResources().getDisplayMetrics()));

        // Re-queries the managed object by id instead of using the list element, so the click
        // handlers later read the stored status and requested flag; it assumes a record with that
        // id exists.
        final Regions region = mActivity.realm.where(Regions.class).equalTo("id", regionsList.get(position).realmGet$id()).findFirst();

        // A recycled holder may keep visibility from another row, so every part of the action
        // panel is hidden first and only the needed parts are shown again; Active regions leave
        // the whole panel hidden.
        holder.actionView.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.GONE);
        holder.postActionLabel.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);

        // Announced and Exclusive differ only in their texts; in both, an already requested region
        // shows the post-action label instead of the button.
        if(region.realmGet$status() == Regions.RegionStatus.Announced.getValue()) {
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionTitleLabel.setText("Coming soon...");
            holder.actionButton.setText("NOTIFY ME");
            holder.postActionLabel.setText("YOU WILL BE NOTIFIED");

            if(region.realmGet$requested()) {
                holder.postActionLabel.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
            }
        } else if(region.realmGet$status() == Regions.RegionStatus.Exclusive.getValue()) {
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionTitleLabel.setText(region.realmGet$name() + " is open to friends and family.\nYou may request access below.");
            holder.actionButton.setText("REQUEST ACCESS");
            holder.postActionLabel.setText("REQUESTED");

            if(region.realmGet$requested()) {
                holder.postActionLabel.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
            }
        }

        // The listener is replaced on every bind so that it captures this row's region and
        // position.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is hidden as soon as it is tapped, so no second request can start
                // from this row while the first is running.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);

                PriveAnalytics.track("Regions - request started", new Properties().putValue("name", region.realmGet$name()));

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
                        // By the time a callback runs, the holder may have been recycled for
                        // another row; the views are restored only if the holder still sits at the
                        // bound position, while the dialog is shown either way.
                        if (holder.getAdapterPosition() == position) {
                            holder.spinner.setVisibility(View.GONE);
                            holder.actionButton.setVisibility(View.VISIBLE);
                        }

                        new NetworkUnavailable(mActivity).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        if (holder.getAdapterPosition() == position) {
                            holder.spinner.setVisibility(View.GONE);
                            holder.actionButton.setVisibility(View.VISIBLE);
                        }

                        new ConnectionTimeout(mActivity).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable err, byte[] responseBody, String serverErrorMessage) {
                        if (holder.getAdapterPosition() == position) {
                            holder.spinner.setVisibility(View.GONE);
                            holder.actionButton.setVisibility(View.VISIBLE);
                        }

                        Toast.makeText(mActivity, "Something went wrong...", Toast.LENGTH_SHORT).show();
                        PriveAnalytics.track("Regions - request error", new Properties().putValue("error", "API repsonse status code "+statusCode).putValue("name", region.realmGet$name()));
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(final JSONObject data) {
                        // Posted to the UI thread so the view changes and the Realm transaction
                        // run there, whatever thread delivered the response.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PriveAnalytics.track("Regions - request success", new Properties().putValue("name", region.realmGet$name()));
                                // A separate Realm instance from RealmStore is written inside a
                                // transaction and then closed; later binds re-query by id and so
                                // show the post-action label instead of the button.
                                Realm realm = RealmStore.get();
                                
                                realm.beginTransaction();
                                realm.where(Regions.class)
                                        .equalTo("id", region.realmGet$id())
                                        .findFirst()
                                        .realmSet$requested(true);
                                realm.commitTransaction();
                                realm.close();

                                if (holder.getAdapterPosition() == position) {
                                    holder.spinner.setVisibility(View.GONE);
                                    holder.actionButton.setVisibility(View.GONE);
                                    holder.postActionLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
            }
        });

        // restore the row's expanded or normal height
        ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
        // Only the row whose id matches expandedId is bound at expanded height, so a recycled
        // holder never keeps another row's expanded size.
        lp.height = expandedId!=null  && expandedId==region.realmGet$id() ? expandedHeight : normalHeight;
        holder.root.setLayoutParams(lp);


        holder.title.setText(region.realmGet$name().toUpperCase());

        String imageUri="";
        String assetsPath = "images/region"+region.realmGet$id()+".jpg";
        if(Constants.isAssetExists(assetsPath)) {
            imageUri = android.net.Uri.parse("assets://"+assetsPath).toString();
        } else {
            imageUri = Constants.ImagesBaseURL+"/"+region.realmGet$imagePath();
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The disk-cache check decides whether to fade: uncached images start transparent and fade
        // to opaque over 300 ms once loaded, while cached ones show at full alpha. Alpha is set on
        // every bind because a recycled view may still be at 0.
        final boolean inCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()) != null;

        if(!inCache) {
            holder.imageView.setAlpha(0f);
        } else {
            holder.imageView.setAlpha(1f);
        }

        //release the previously loaded bitmap
        if (holder.imageView != null && holder.imageView.getDrawable() != null && ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap() != null) {
            holder.imageView.setImageDrawable(null);
        }

        ImageLoader.getInstance().displayImage(imageUri, holder.imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(!inCache)
                    view.animate().alpha(1f).setDuration(300);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        // An active region needs a connection and starts the selection transition; any other
        // status toggles the row between normal and expanded height.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(region.realmGet$status() == Regions.RegionStatus.Active.getValue()) {

                    if (!NetworkUtil.isConnected(mActivity)) {
                        new NetworkUnavailable(mActivity).show();
                        return;
                    }

                    animateRegionSelection(holder, region, holder.imageView.getDrawable());

                } else {

                    //Analytics
                    Properties properties = new Properties();
                    properties.putValue("name", region.realmGet$name());
                    if(region.realmGet$status() == Regions.RegionStatus.Announced.getValue()) {
                        properties.putValue("status", "Announced");
                    } else {
                        properties.putValue("status", "Exclusive");
                    }
                    PriveAnalytics.track("Regions - select region", properties);

                    // Before another row expands, the old expanded row is collapsed. If it is on
                    // screen, its holder animates back to normal height. Otherwise
                    // notifyItemChanged rebinds it, and because expandedId is cleared first, that
                    // bind uses normal height.
                    if(expandedId != null && expandedId != region.realmGet$id()) {

                        RegionViewHolder vh = (RegionViewHolder) mRecyclerView
                                .findViewHolderForAdapterPosition(expandedPosition);

                        if(vh != null) {
                            ResizeAnimation.resizeHeight(vh.root, normalHeight,500);
                        } else {
                            notifyItemChanged(expandedPosition);
                        }
                        expandedId = null;
                        expandedPosition = null;
                    }

                    // The target is chosen before the state changes: a tap on the expanded row
                    // collapses it, any other tap expands. For example, tapping B while A is
                    // expanded collapses A and clears the state, so B animates to expandedHeight,
                    // the list scrolls, and B becomes the expanded row.
                    ResizeAnimation.resizeHeight(holder.root, expandedId != null && expandedId == region.realmGet$id() ? normalHeight : expandedHeight, 500);

                    if(expandedId != null && expandedId == region.realmGet$id()) {
                        if(expandedId == region.realmGet$id()) {
                            expandedId = null;
                            expandedPosition = null;
                        }
                    } else {

                        // Scrolling by the added height keeps the newly revealed part of the row
                        // in view.
                        mRecyclerView.smoothScrollBy(0, expandedHeight - normalHeight);

                        expandedId = region.realmGet$id();
                        expandedPosition = position;

                    }

                }

            }
        });
    }

    /**
     * Gathers the row image's on-screen y, the target margins in pixels and a formatted shift
     * date, then passes them to the activity's Animation view. The region switch and navigation
     * run only in that animation's finished callback.
     */
    private void animateRegionSelection(final RegionViewHolder holder, final Regions region, final Drawable image) {

        final int[] venueImageViewLocation = new int[2];
        holder.imageView.getLocationOnScreen(venueImageViewLocation);

        int venueContainerTopMarginDestination = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, mActivity.getResources().getDisplayMetrics()));
        int venueContainerTitleTopMarginDestination = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.8f, mActivity.getResources().getDisplayMetrics()));

        String shiftDate = "";

        Realm realm = RealmStore.get();
        // The date comes from the first venue stored for the region; with no venue it stays empty.
        // The "dd" day, such as "03", is parsed to 3 to pick the suffix, and "EEEE MMMM d" with
        // Locale.US gives an English weekday, month and unpadded day.
        Venues venue = realm.where(Venues.class).equalTo("idRegion", region.realmGet$id()).findFirst();

        if(venue != null) {
            Date date = Helper.getDateFromShiftDate(venue.realmGet$currentShiftDate());
            String day = (String) DateFormat.format("dd",   date);
            String dayNumberSuffix = Helper.getDayNumberSuffix(Integer.parseInt(day));

            java.text.DateFormat df = new SimpleDateFormat("EEEE MMMM d", Locale.US);
            shiftDate = df.format(date) + dayNumberSuffix;
        }
        // Closed only after the venue's fields have been read into the local date string.
        realm.close();

        //get activity animation view
        Animation animationView = (Animation) mActivity.findViewById(R.id.animationView);

        // Index 1 of the location array is the y coordinate, which becomes the starting top margin
        // of the animated copy.
        animationView.animateRegionSelection(holder.imageView.getDrawable(), region.realmGet$id(), holder.title.getText(), shiftDate, venueImageViewLocation[1], venueContainerTopMarginDestination, venueContainerTitleTopMarginDestination,
                new com.lanbetro.prive.venues.Animation.AnimationCallbacks() {
                    @Override
                    public void started() {

                    }

                    @Override
                    public void finished() {

                        String analyticsAction="select";

                        if(mActivity.mode == Activity.RegionSelectMode.CHANGE) {
                            analyticsAction = "change";
                        }

                        PriveAnalytics.track("Regions - "+analyticsAction+" region", new Properties()
                                .putValue("name", region.realmGet$name())
                                .putValue("status", "Active"));

                        // The socket receives the old region id before Profile is updated, because
                        // getIdRegion must still return the previous region at that point.
                        AppDelegate.getSocket().switchRegion(Profile.getIdRegion(), region.realmGet$id());

                        Profile.setIdRegion(region.realmGet$id());

                        // On first selection, the main activity starts with no transition and
                        // finishAffinity clears the task. When changing, a bus notification
                        // carries the name, id and image to listeners, and this screen finishes.
                        if(mActivity.getMode() == Activity.RegionSelectMode.FIRST) {
                            Intent intent = new Intent(mActivity, com.lanbetro.prive.main.Activity.class);
                            intent.putExtra("showFromRegionsAnimation", true);
                            mActivity.startActivity(intent);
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
                });
    }

    @Override
    public int getItemCount() {
        return regionsList.size();
    }
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }



    /**
     * Looks up each row's views once per inflated row; the fields are public because binding and
     * the request callbacks set them directly.
     */
    public class RegionViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout root;
        public TextView title;
        public ImageView imageView;

        public RelativeLayout actionView;
        public ImageView keyHoleIcon;
        public TextView actionTitleLabel;
        public Button actionButton;
        public TextView postActionLabel;
        public ProgressBar spinner;

        public RegionViewHolder(View view) {
            super(view);

            root = (RelativeLayout) view.findViewById(R.id.rootView);
            title = (TextView) view.findViewById(R.id.title);
            imageView = (ImageView) view.findViewById(R.id.imageView);

            actionView = (RelativeLayout) view.findViewById(R.id.actionView);
            keyHoleIcon = (ImageView) view.findViewById(R.id.keyHoleIcon);
            actionTitleLabel = (TextView) view.findViewById(R.id.actionTitleLabel);
            actionButton = (Button) view.findViewById(R.id.actionButton);
            postActionLabel = (TextView) view.findViewById(R.id.postActionLabel);
            spinner = (ProgressBar) view.findViewById(R.id.spinner);
        }
    }
}
