/*
 * Shows the venue list for the user's current region under a parallax header image. onCreateView
 * finds the Regions row for Profile's region id, sets the title, and loads a background image from
 * a bundled asset or from the remote image base URL. It then builds the list through
 * reloadVenuesAdapter, which queries the Realm opened in onCreateView; that Realm stays open until
 * onDestroyView closes it. Pull-to-refresh chains Parser calls in order: everything, then region
 * venues, then unredeemed orders only when an Orders row has status 2, and the spinner stops at
 * the end of that chain. Scrolling adds up the vertical offset, fades the title and shifts the
 * image.
 */
package com.lanbetro.prive;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.parallaximageview.ParallaxRecyclerView;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class FragmentMainVenues extends Fragment {

    /**
     * Rebuilt by each reloadVenuesAdapter call; updateVenuesHeader uses it to refresh position 0
     * when no header holder is on screen.
     */
    private AdapterVenues mAdapter;
    public String regionLogoImagePath;

    private ActivityMain root;
    private Realm realm;
    private ImageView imageView;
    private TextView title;
    private ParallaxRecyclerView recyclerView;
    public ButtonUnredeemed unredeemedButton;
    private SwipeRefreshLayout swipeContainer;

    public RelativeLayout noContentView;

    /**
     * Running sum of every dy, in pixels, passed to onScrolled; scrolling down adds and scrolling
     * up subtracts, so it stays at the list's total offset from the top.
     */
    private int overallYScroll = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_unused_entrance, container, false);

        // The host must be ActivityMain, because the cast throws otherwise; the unredeemed
        // button's click handler and the adapter both use it.
        root = (ActivityMain) getActivity();

        realm = RealmStore.get();

        noContentView = (RelativeLayout) rootView.findViewById(R.id.continueButton);

        imageView = (ImageView) rootView.findViewById(R.id.cancel_button);

        Integer idRegion = Profile.getIdRegion();
        Regions region = realm.where(Regions.class).equalTo("id", idRegion).findFirst();

        title = (TextView) rootView.findViewById(R.id.confirmButton);
        title.setText(region.realmGet$name().toUpperCase());

        unredeemedButton = (ButtonUnredeemed) rootView.findViewById(R.id.com_facebook_login_activity_progress_bar);
        unredeemedButton.setVisibility(View.GONE);
        unredeemedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.unredeemedFrame.show();
            }
        });


        // Background image
        String imageResourcePath = "images/region" + region.realmGet$id() + ".jpg";

        String uri;
        // A bundled asset wins; only when none exists is the URL taken from ImagesBaseURL plus the
        // region's imagePath.
        if (Constants.isAssetExists(imageResourcePath)) {
            uri = Uri.parse("assets://" + imageResourcePath).toString();
        } else {
            uri = Constants.ImagesBaseURL + "/" + region.realmGet$imagePath();
        }

        if (region.realmGet$imagePath() == null) {
            // Regions without a remote image stay hidden until an image loads
            imageView.setAlpha(0.0F);
        }

        // If the view already holds a bitmap drawable, its bitmap is recycled before the new image
        // is loaded into the same view.
        if (imageView != null && ((BitmapDrawable) imageView.getDrawable()) != null && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // Only onLoadingComplete acts: it fades the view to full opacity over 300 ms, which undoes
        // the zero alpha set above. On failure or cancel nothing happens, so a hidden image stays
        // hidden.
        ImageLoader.getInstance().displayImage(uri, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.animate().alpha(1.0f).setDuration(300);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        recyclerView = (ParallaxRecyclerView) rootView.findViewById(R.id.checkbox);
        // reloadVenuesAdapter sets this back to false once the adapter is attached.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(root);
        recyclerView.setLayoutManager(llm);

        reloadVenuesAdapter();

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.emailTitle);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PriveAnalytics.track("Venues - pull to refresh");
                // Each step starts only from the previous step's completion callback, so
                // setRefreshing(false) runs once, after the last fetch in the chain.
                Parser.myEverything(false, new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        Parser.regionVenues(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                // A separate Realm instance is opened and closed inside this
                                // callback, apart from the fragment's field.
                                Realm realm = RealmStore.get();
                                long unredeemedEntriesCount = realm.where(Orders.class)
                                        .equalTo("status", Integer.valueOf(2))
                                        .count();
                                realm.close();

                                // Unredeemed orders are fetched only if at least one local order
                                // has status 2; otherwise the chain ends here.
                                if (unredeemedEntriesCount > 0) {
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
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Runs after the adapter is attached, so notifyItemChanged(0) has an adapter to act on.
        updateVenuesHeader();

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                overallYScroll = overallYScroll + dy;

                // Converts pixels to dp. For example, with density 2 and overallYScroll 234,
                // exactDP is 117, which equals limit (180 − 63), so the title alpha becomes 0.
                float exactDP = (float) overallYScroll / getResources().getDisplayMetrics().density;
                float limit = 180F - 63F;

                // Alpha of PRIVE title 1.0F to 0.0F
                title.setAlpha(1F - exactDP / limit);

                // Parallax offset of the region image
                RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) imageView.getLayoutParams());
                // Moves the image up by half the scrolled distance, converted back to pixels. With
                // exactDP 117 and density 2, topMargin is (int)(58.5 × −2) = −117.
                lp.topMargin = (int) (exactDP / 2F * -1F * getResources().getDisplayMetrics().density);
                Log.e("PRIVE-Venues", "dp: " + exactDP + " topMargin: " + (53 - exactDP) + " lp.topMargin: " + lp.topMargin);
                imageView.setLayoutParams(lp);
            }
        });

        return rootView;
    }

    // RESUME

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the Realm only when the field is null.
        if (realm == null)
            realm = RealmStore.get();
    }

    // DESTROY

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the Realm opened in onCreateView; the adapter's results come from that instance.
        realm.close();
    }

    // RECYCLERVIEW

    public void reloadVenuesAdapter() {
        // The query is asynchronous, so the results start empty and fill in later. Venues are
        // sorted by distance, and venues at the same distance by name.
        RealmResults<Venues> venues = realm.where(Venues.class)
                .equalTo("idRegion", Profile.getIdRegion())
                .findAllSortedAsync("distance", Sort.ASCENDING, "name", Sort.ASCENDING);

        mAdapter = new AdapterVenues(root, venues);
        // The adapter receives the RecyclerView directly, in addition to being set on it.
        mAdapter.mRecyclerView = recyclerView;
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(false);
    }

    public void updateVenuesHeader() {
        // Nothing happens when the profile has no region id.
        if (Profile.getIdRegion() != null) {
            // Returns null when position 0 is not laid out, for example when it has scrolled off.
            // Null fails the instanceof test, so the adapter is then asked to rebind item 0
            // instead.
            RecyclerView.ViewHolder headerViewHolder = recyclerView.findViewHolderForAdapterPosition(0);
            if (headerViewHolder instanceof AdapterVenues.VenueHeaderView) {
                AdapterVenues.VenueHeaderView header = (AdapterVenues.VenueHeaderView) headerViewHolder;
                if (header != null) {
                    header.updateData(root);
                } else {
                    mAdapter.notifyItemChanged(0);
                }
            } else {
                mAdapter.notifyItemChanged(0);
            }
        }
    }
}
