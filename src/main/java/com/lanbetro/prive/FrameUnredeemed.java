/*
 * Builds and shows a sliding panel that lists unredeemed orders from the local Realm store, with
 * one header row for each shift date. reloadData queries the orders, sorts the dates in descending
 * string order and gives the adapter a flat list of header and order rows. Tapping an order row
 * opens ActivityTonightEntranceNew with that row's fields as extras. show and close slide the body
 * by animating its top margin between 65 dp and the full screen height. mActivity is read when a
 * row is opened, so it must be set before the user can tap a row.
 */
package com.lanbetro.prive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FrameUnredeemed extends RelativeLayout {

    /**
     * Row model for the list. A header carries only shiftDate, while an order row copies the order
     * and venue fields the entrance screen needs. itemType holds the ordinal of
     * UnredeemedListItemType: 0 for HEADER and 1 for ORDER.
     */
    public static class UnredeemedListItem {
        public enum UnredeemedListItemType {
            HEADER,
            ORDER,
        }

        public int itemType;

        /**
         * Comma-separated ids of the orders this row stands for. It stays empty for headers, so
         * appendEntrances returns early for them and containsOrder does not match them.
         */
        public String idOrders = "";
        public int type;
        public String shiftDate;
        public Integer idVenue;
        public String inviterFullName;
        public Integer quantity;
        public Integer sharedQuantity;
        public Integer createdAt;

        public String venueName;
        public String venuePostCode;
        public String venueCity;
        public String venueAddress;
        public String venueLocationAddress;
        public String venueState;
        public String venueMainImagePath;
        public double venueLat;
        public double venueLng;

        public UnredeemedListItem(String shiftDate) {
            this.itemType = UnredeemedListItemType.HEADER.ordinal();
            this.shiftDate = shiftDate;

        }

        /**
         * Copies one order. idOrders starts as just that order's id, for example "42", and
         * appendEntrances adds further ids.
         */
        public UnredeemedListItem(Orders orders) {
            this.itemType = UnredeemedListItemType.ORDER.ordinal();
            this.idOrders = "";
            this.type = orders.realmGet$type();

            if (this.idOrders.length() > 0) { this.idOrders += ","; }
            this.idOrders += orders.realmGet$id();
            this.idVenue = orders.realmGet$idVenue();
            this.type = orders.realmGet$type();
            this.shiftDate = orders.realmGet$shiftDate();
            this.inviterFullName = orders.realmGet$inviterFullName();
            this.quantity = orders.getQuantity();
            this.sharedQuantity = orders.realmGet$sharedEntrancesQuantity();
            this.createdAt = orders.realmGet$createdAt();

            this.venueName = orders.realmGet$venueName();
            this.venuePostCode = orders.realmGet$venuePostCode();
            this.venueCity = orders.realmGet$venueCity();
            this.venueAddress = orders.realmGet$venueAddress();
            this.venueLocationAddress = orders.venueLocationAddress();
            this.venueState = orders.realmGet$venueState();
            this.venueMainImagePath = orders.realmGet$venueMainImagePath();
            this.venueLat = orders.realmGet$venueLat();
            this.venueLng = orders.realmGet$venueLng();
        }

        /**
         * Merges another order into this row: its id is appended ("42" becomes "42,57") and its
         * quantities are added to the totals. Headers return at once because their idOrders is
         * empty. The += on the Integer totals unboxes them, so both must be non-null.
         */
        public void appendEntrances(Orders orders) {
            if (this.idOrders.length() == 0) { return; }

            this.idOrders += "," + orders.realmGet$id();
            this.quantity += orders.getQuantity();
            this.sharedQuantity += orders.realmGet$sharedEntrancesQuantity();

        }

        /**
         * Matches whole id tokens, not substrings. With idOrders "42,57", id 57 matches but id 5
         * does not, because the split yields the tokens "42" and "57".
         */
        public boolean containsOrder(Orders orders) {
            return Arrays.asList(this.idOrders.split(",")).contains("" + orders.realmGet$id());

        }
    }

    /**
     * Realm instance taken from RealmStore in init, kept for the view's lifetime and used by every
     * query in reloadData.
     */
    private Realm realm;

    public ActivityMain mActivity;
    private RelativeLayout closeButton;
    private RelativeLayout bodyView;

    /**
     * Maps each shift date to the distinct venue ids that have unredeemed orders that day.
     * reloadData fills it and never clears it, so dates and venues from earlier reloads stay in
     * it.
     */
    public HashMap<String, List<Integer>> venuesInTheDay = new HashMap<String, List<Integer>>();
    /**
     * Set by show and cleared by close. It records the last requested state, not whether the slide
     * animation has finished.
     */
    public boolean isShowed = false;

    private AdapterUnredeemed mAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;

    private LayoutInflater mInflater;

    /**
     * Each constructor sets mInflater before calling init, because init inflates the layout with
     * it.
     */
    public FrameUnredeemed(Context context) {
        super(context);

        mInflater = LayoutInflater.from(context);
        init();
    }

    public FrameUnredeemed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mInflater = LayoutInflater.from(context);
        init();
    }

    public FrameUnredeemed(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        realm = RealmStore.get();

        // Inflates with attachToRoot set to true, so the layout's views become children of this
        // frame and are found through v.
        View v = mInflater.inflate(R.layout.fragment_welcome_verification, this, true);

        this.bodyView = (RelativeLayout) v.findViewById(R.id.checkBox);

        this.closeButton = (RelativeLayout) v.findViewById(R.id.venueNameLabel);
        this.closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });

        this.recyclerView = (RecyclerView) v.findViewById(R.id.checkbox);
        this.mAdapter = new AdapterUnredeemed();
        // Opening a row passes every field the entrance screen reads as Intent extras. idOrders
        // goes as the comma-separated string, so a merged row carries all of its orders.
        this.mAdapter.delegate = new AdapterUnredeemed.AdapterUnredeemedDelegate() {
            @Override
            public void openItem(UnredeemedListItem item) {
                Intent mNewActivity = new Intent(mActivity, ActivityTonightEntranceNew.class);
                mNewActivity.putExtra("idOrders", item.idOrders);
                mNewActivity.putExtra("idVenue", item.idVenue);
                mNewActivity.putExtra("type", item.type);
                mNewActivity.putExtra("inviterFullName", item.inviterFullName);
                mNewActivity.putExtra("quantity", item.quantity);
                mNewActivity.putExtra("sharedQuantity", item.sharedQuantity);

                mNewActivity.putExtra("venueName", item.venueName);
                mNewActivity.putExtra("venuePostCode", item.venuePostCode);
                mNewActivity.putExtra("venueCity", item.venueCity);
                mNewActivity.putExtra("venueAddress", item.venueAddress);
                mNewActivity.putExtra("venueLocationAddress", item.venueLocationAddress);
                mNewActivity.putExtra("venueState", item.venueState);
                mNewActivity.putExtra("venueMainImagePath", item.venueMainImagePath);
                mNewActivity.putExtra("venueLat", item.venueLat);
                mNewActivity.putExtra("venueLng", item.venueLng);

                mActivity.startActivity(mNewActivity);
                // Replaces the default activity transition with the bottom-to-top pair of
                // animations.
                mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }
        };
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(mLayoutManager);
        // With no view cache, rows scrolled off screen go straight to the recycled pool and are
        // rebound when they return.
        this.recyclerView.setItemViewCacheSize(0);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.mAdapter);
        // The adapter keeps its own reference to the RecyclerView it is attached to.
        this.mAdapter.mRecyclerView = this.recyclerView;

        this.swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.emailTitle);
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PriveAnalytics.track("Tonight Entrances - pull to refresh");
                // Pull to refresh logs an analytics event and asks Parser to fetch unredeemed
                // orders. The callback only stops the spinner, so the rows change only when
                // reloadData runs again.
                Parser.unredeemedOrders(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
        });
        this.swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Fills the list from data already in Realm as soon as the view is built.
        reloadData();
    }

    /**
     * Rebuilds the whole row list from Realm in three passes. First it collects the distinct shift
     * dates, then it records the venues seen on each date, then it emits a header for each date
     * followed by that date's orders, newest createdAt first.
     */
    public void reloadData() {
        List<String> unredeemedDates = new ArrayList<>();
        RealmResults<Orders> orders = this.realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).findAll().sort("createdAt", Sort.DESCENDING);

        for (Orders order : orders) {
            // Keeps the first occurrence of each date. The createdAt order is then discarded by
            // the sort below.
            if (!unredeemedDates.contains(order.realmGet$shiftDate())) {
                unredeemedDates.add(order.realmGet$shiftDate());
            }
        }

        // Sorting and then reversing gives descending string order, for example ["b", "a", "c"]
        // becomes ["c", "b", "a"]. This is chronological only if the date strings sort that way.
        Collections.sort(unredeemedDates);
        Collections.reverse(unredeemedDates);

        for (String date : unredeemedDates) {
            if (!venuesInTheDay.containsKey(date)) {
                venuesInTheDay.put(date, new ArrayList<Integer>());
            }

            RealmResults<Orders> filtered = this.realm.where(Orders.class)
                    .equalTo("status", Orders.OrderStatus.Unredeemed.getValue())
                    .equalTo("shiftDate", date)
                    .findAll().sort("createdAt", Sort.DESCENDING);

            for (Orders order : filtered) {
                // The contains check keeps each venue id once per date, even when several orders
                // share a venue.
                if (!venuesInTheDay.get(date).contains(order.realmGet$idVenue())) {
                    venuesInTheDay.get(date).add(order.realmGet$idVenue());
                }
            }
        }

        List<UnredeemedListItem> modelList = new ArrayList<>();
        for (String date : unredeemedDates) {
            if (venuesInTheDay.get(date).size() == 0) {
                unredeemedDates.remove(unredeemedDates.indexOf(date));
                continue;
            }

            // The header row is added first, so each date's orders follow their header in the flat
            // list.
            modelList.add(new UnredeemedListItem(date));
            orders = this.realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).equalTo("shiftDate", date).findAll().sort("createdAt", Sort.DESCENDING);

            for (Orders order : orders) {
                boolean found = false;
                // Scans every row built so far, headers included. An order whose id already
                // appears in a row is merged into that row; otherwise it gets a row of its own
                // after the header.
                for (UnredeemedListItem item : modelList) {
                    if (item.containsOrder(order)) {
                        item.appendEntrances(order);
                        found = true;
                        break;
                    }
                }

                if (!found) { modelList.add(new UnredeemedListItem(order)); }
            }
        }

        mAdapter.list = modelList;
        // Full reload: the adapter redraws every row rather than animating individual changes.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Slides the body down by setting its top margin to the full screen height, read from the
     * system display metrics, so the body sits below the bottom edge. The change is animated over
     * 500 ms, or applied in one step when animated is false.
     */
    public void close(boolean animated) {
        this.isShowed = false;

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int height = dm.heightPixels;

        if (animated) {
            ResizeAnimation.resizeTopMargin(this.bodyView, height, 500);
        } else {
            LayoutParams lp = (LayoutParams) this.bodyView.getLayoutParams();
            lp.topMargin = height;
            this.bodyView.setLayoutParams(lp);
        }
    }

    public void show() {
        this.isShowed = true;

        // Converts 65 dp to pixels for the current density, for example 130 px at density 2.0.
        // That much space stays above the body while it is shown.
        int valuePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

        ResizeAnimation.resizeTopMargin(this.bodyView, valuePx, 500);
    }
}
