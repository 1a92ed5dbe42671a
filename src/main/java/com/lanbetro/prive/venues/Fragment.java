/*
 * Shows the venues in the profile's current region as a parallax list with a region title and
 * image. onCreateView reads the region from Realm, builds the list through reloadVenuesAdapter and
 * wires pull-to-refresh and a scroll listener that fades the title and lifts the image. A single
 * Realm field, opened in onCreateView and closed in onDestroyView, is shared by updateRegionImage
 * and reloadVenuesAdapter. Pull-to-refresh runs a full sync through Parser, then an
 * unredeemed-orders fetch when any unredeemed order exists, and stops the spinner only after the
 * last step completes.
 */
package com.lanbetro.prive.venues;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.main.Activity;
import com.lanbetro.prive.parallaximageview.ParallaxRecyclerView;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;
import com.lanbetro.prive.venues.unredeemed.Button;

import io.realm.Realm;
import io.realm.Sort;

public class Fragment extends android.support.v4.app.Fragment {
    private Activity root;
    private Realm realm;
    ViewGroup rootView;

    private ParallaxRecyclerView recyclerView;
    private Adapter mAdapter;
    private SwipeRefreshLayout swipeContainer;
    private TextView title;
    /**
     * Running sum of the scroll dy values in pixels; RecyclerView reports deltas rather than an
     * absolute offset, so the listener keeps the total here.
     */
    private int overallYScroll = 0;

    private ImageView regionImageView;

    /**
     * Public and never changed here, so other code can toggle it directly.
     */
    public RelativeLayout noContentView;

    /**
     * Starts hidden; nothing in this class makes it visible again.
     */
    public Button unredeemedButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reset because a recreated view starts at the top, while the field survives on the
        // retained fragment instance.
        overallYScroll = 0;
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_main_venues, container, false);
        root = (Activity)getActivity();
        realm = RealmStore.get();

        noContentView = (RelativeLayout)rootView.findViewById(R.id.noContentView);

        // The lookup result is used directly, so a region matching the profile id must exist when
        // the view is built.
        Regions region = realm.where(Regions.class).equalTo("id", Profile.getIdRegion()).findFirst();
        title = (TextView) rootView.findViewById(R.id.titleLabel);
        title.setText(region.realmGet$name().toUpperCase());

        unredeemedButton = (Button) rootView.findViewById(R.id.unredeemedButton);
        unredeemedButton.setVisibility(View.GONE);
        unredeemedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click opens the unredeemedFrame held by the hosting activity.
                root.unredeemedFrame.show();
            }
        });

        regionImageView = (ImageView) rootView.findViewById(R.id.regionLogoImageView);
        updateRegionImage();


        recyclerView = (ParallaxRecyclerView) rootView.findViewById(R.id.recycler_view);
        // Set to true here, then switched to false by reloadVenuesAdapter right after the adapter
        // is attached.
        recyclerView.setHasFixedSize(true);
        // Set your LayoutManager
        recyclerView.setLayoutManager(new LinearLayoutManager(root));

        reloadVenuesAdapter();

        swipeContainer = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PriveAnalytics.track("Venues - pull to refresh");
                // The completion handler opens its own Realm instance instead of using the
                // fragment's field, and closes it as soon as the count is read.
                Parser.allForAuthedUser(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        Realm realm = RealmStore.get();
                        // Counts orders whose status equals the Unredeemed value; a count above
                        // zero triggers a second fetch.
                        boolean hasUnredeemedOrders = realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).count() > 0;
                        realm.close();
                        if (hasUnredeemedOrders) {
                            // The spinner keeps running until this second fetch has also finished.
                            Parser.unredeemedOrders(new Parser.ParserCompletionHandler() {
                                @Override
                                public void callback() {
                                    swipeContainer.setRefreshing(false);
                                }
                            });
                        } else {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                });
            }
        });
        // Scheme colors for animation
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        // Fade the title and shift the region image up as the list scrolls
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example at density 2: after 234 px of scrolling, dp is 117, so the title's alpha
                // is 1 - 117/117 = 0 and topMargin is -(58.5 × 2) = -117 px; the image rises at
                // half the scroll speed.
                int previousYScroll = overallYScroll;
                overallYScroll = overallYScroll + dy;
                float dp = overallYScroll/getResources().getDisplayMetrics().density;
                title.setAlpha(1-dp/117);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)regionImageView.getLayoutParams();
                lp.topMargin = (int)(-1*(dp/2)*getResources().getDisplayMetrics().density);
                Log.e("PRIVE-Venues", "previousYScroll: " + previousYScroll + "dy: " + dy + "dp: " + dp + " topMargin: " + (53-dp) + " lp.topMargin: "+lp.topMargin);
                regionImageView.setLayoutParams(lp);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field makes later updateRegionImage calls do nothing after the fragment is
        // destroyed.
        regionImageView = null;
        Log.e("PRIVE", "venues fragment onDestroy");
    }

    public void updateRegionImage() {
        if (regionImageView != null) {
            regionImageView.invalidate();
            // Clears the previous image before the loader fetches the image for the now-current
            // region.
            regionImageView.setImageURI(null);
            Regions region = realm.where(Regions.class).equalTo("id", Profile.getIdRegion()).findFirst();
            String assetPath = "images/region" + region.realmGet$id() + ".jpg";
            // A bundled asset for the region id wins; otherwise the remote URL is built from the
            // region's imagePath.
            String imageUrl = (Constants.isAssetExists(assetPath) ? Uri.parse("assets://" + assetPath).toString() : Constants.ImagesBaseURL + "/" + region.realmGet$imagePath());

            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            ImageLoader.getInstance().displayImage(imageUrl, regionImageView, options);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new instance is obtained only when the field is still null.
        if (realm == null) {
            realm = RealmStore.get();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onCreateView; the venue results given to the adapter come
        // from it.
        realm.close();
    }

    public void reloadVenuesAdapter() {
        // The asynchronous query returns results that fill in later, sorted by distance ascending
        // and then by name for ties; the adapter receives them directly.
        mAdapter = new Adapter(root, realm.where(Venues.class).equalTo("idRegion", Profile.getIdRegion()).findAllSortedAsync("distance", Sort.ASCENDING, "name", Sort.ASCENDING));
        // The adapter is given the RecyclerView it is attached to through its field.
        mAdapter.mRecyclerView = recyclerView;
        recyclerView.setAdapter(mAdapter);
        // Overrides the earlier true value, so changes in the adapter's contents can change the
        // list's size.
        recyclerView.setHasFixedSize(false);
    }
}
