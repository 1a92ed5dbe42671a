/*
 * Shows a screen of unredeemed orders that slides up and down over its parent, grouped by shift
 * date, newest date first. On construction, and whenever reloadData is called, it reads unredeemed
 * Orders from Realm. It merges orders with the same venue and inviter within a day into one
 * TonightOrder, then flattens the groups into a list of header and order rows for the Adapter.
 * Tapping an order row opens the entrance screen with the merged values. show and close move
 * bodyView by animating its top margin, and keep isShowed in step with that.
 */
package com.lanbetro.prive.venues.unredeemed;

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

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.main.Activity;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Frame extends RelativeLayout {

    private LayoutInflater mInflater;
    /**
     * Must be set by the owner before a row is tapped, because openItem uses it to start the
     * entrance screen and nothing in this class assigns it.
     */
    public Activity mActivity;

    private RelativeLayout bodyView;
    private RecyclerView recyclerView;
    private Adapter mAdapter;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout closeButton;

    private Realm realm;

    /**
     * Keyed by shiftDate string; reloadData clears and rebuilds it on each call, so it holds only
     * the last reload's groups.
     */
    public HashMap<String, List<TonightOrder>> entrancesByDays = new HashMap<>();
    /**
     * Set to true by show and to false by close, before the animation finishes.
     */
    public boolean isShowed = false;

    public Frame(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }
    public Frame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }
    public Frame(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Called by every constructor, so the Realm queries in reloadData run as soon as the view is
     * created.
     */
    public void init() {

        realm = RealmStore.get();

        View v = mInflater.inflate(R.layout.frame_venues_unredeemed, this, true);

        bodyView = (RelativeLayout) v.findViewById(R.id.bodyView);
        closeButton = (RelativeLayout) v.findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        mAdapter = new Adapter();
        mAdapter.delegate = new Adapter.AdapterUnredeemedDelegate() {
            @Override
            public void openItem(UnredeemedListItem item) {
                Intent intent = new Intent(mActivity, com.lanbetro.prive.entrance.Activity.class);
                // List.toString gives something like "[12, 15]"; stripping the brackets and spaces
                // sends "12,15", a comma-separated id string.
                intent.putExtra("idOrders", item.idOrders.toString().replace("[", "").replace("]","").replace(" ",""));
                intent.putExtra("idVenue", item.idVenue);
                intent.putExtra("type", item.type);
                intent.putExtra("inviterFullName", item.inviterFullName);
                intent.putExtra("quantity", item.quantity);
                intent.putExtra("sharedQuantity", item.sharedQuantity);
                intent.putExtra("venueName", item.venueName);
                intent.putExtra("venuePostCode", item.venuePostCode);
                intent.putExtra("venueCity", item.venueCity);
                intent.putExtra("venueAddress", item.venueAddress);
                intent.putExtra("venueLocationAddress", item.venueLocationAddress);
                intent.putExtra("venueState", item.venueState);
                intent.putExtra("venueMainImagePath", item.venueMainImagePath);
                intent.putExtra("venueLat", item.venueLat);
                intent.putExtra("venueLng", item.venueLng);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }
        };

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // A cache size of zero keeps no off-screen row views for reuse without rebinding, so
        // scrolled-back rows are bound again by the adapter.
        recyclerView.setItemViewCacheSize(0);

        // specify an adapter
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        mAdapter.mRecyclerView = recyclerView;

        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PriveAnalytics.track("Tonight Entrances - pull to refresh");
                // This callback only stops the spinner and does not call reloadData, so the list
                // changes only when something else reloads it.
                Parser.unredeemedOrders(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        reloadData();
    }

    public void reloadData() {

        // Each reload groups the stored orders afresh.
        entrancesByDays.clear();

        List<String> days = new ArrayList<>();
        // The createdAt sort here does not affect the final day order, because days is re-sorted
        // after the loop; this query only collects the distinct shift dates.
        RealmResults<Orders> allUnredeemedOrders = realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).findAll().sort("createdAt", Sort.DESCENDING);
        for (Orders order : allUnredeemedOrders) {
            if (!days.contains(order.realmGet$shiftDate())) {
                days.add(order.realmGet$shiftDate());
            }
        }

        // Sorting and then reversing gives descending string order, so "b" comes before "a". That
        // is newest-first only if shiftDate strings sort in date order.
        Collections.sort(days);
        Collections.reverse(days);

        for (String day : days) {
            if (!entrancesByDays.containsKey(day))
                entrancesByDays.put(day, new ArrayList<TonightOrder>());

            // Ascending createdAt makes the oldest order of each venue and inviter pair create the
            // TonightOrder, so its venue fields and type are the ones kept.
            RealmResults<Orders> ordersForShiftDate = realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).equalTo("shiftDate", day).findAll().sort("createdAt", Sort.ASCENDING);
            for (Orders order : ordersForShiftDate) {
                boolean found = false;
                for (TonightOrder te : entrancesByDays.get(day)) {
                    if (order.realmGet$idVenue() == te.idVenue && order.realmGet$inviterFullName().equals(te.inviterFullName)) {
                        // createdAt keeps the latest time. quantity and sharedQuantity are
                        // summed, so orders with quantity 2 then 3 give 5.
                        if (order.realmGet$createdAt() > te.createdAt)
                            te.createdAt = order.realmGet$createdAt();
                        te.quantity += order.getQuantity();
                        te.sharedQuantity += order.realmGet$sharedEntrancesQuantity();
                        te.idOrders.add(order.realmGet$id());
                        found = true;
                        break;
                    }
                }

                // A new pair starts its own group with the order's own quantity and id. For
                // example, two orders from different inviters at one venue give two rows.
                if (!found)
                    entrancesByDays.get(day).add(new TonightOrder(order));
            }
        }

        // Flattened rows: one header per day, followed by that day's merged orders, in the day
        // order set above.
        List<Frame.UnredeemedListItem> list = new ArrayList<>();
        for (String day : days) {

            if (entrancesByDays.get(day).size() == 0) {
                days.remove(days.indexOf(day));
                continue;
            }

            list.add(new Frame.UnredeemedListItem(day));
            for (TonightOrder te : entrancesByDays.get(day)) {
                list.add(new Frame.UnredeemedListItem(te));
            }
        }

        // The whole list is replaced and fully rebound; there are no per-item change
        // notifications.
        mAdapter.list = list;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the system display height as the top margin, which pushes bodyView down by a full
     * screen height. The animated and instant paths end at the same margin.
     */
    public void close(boolean animated) {
        isShowed = false;

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        if (animated) {
            ResizeAnimation.resizeTopMargin(bodyView, height, 500);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bodyView.getLayoutParams();
            lp.topMargin = height;
            bodyView.setLayoutParams(lp);
        }
    }

    public void show() {
        isShowed = true;
        // 65 dp converted to pixels for this display, e.g. 130 px at density 2.0. The panel stops
        // that far below the top and leaves the header area uncovered.
        int headerHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                65, getResources().getDisplayMetrics()));
        ResizeAnimation.resizeTopMargin(bodyView, headerHeight, 500);
    }

    /**
     * One adapter row. itemType holds the ordinal of HEADER or ORDER, so the adapter can tell the
     * two apart. Header rows set only shiftDate and leave every other field at its default.
     */
    public static class UnredeemedListItem {

        public int itemType;
        public int type;
        public List<Integer> idOrders;
        public Integer idVenue;
        public String shiftDate;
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
            itemType = UnredeemedListItemType.HEADER.ordinal();
            this.shiftDate = shiftDate;
        }

        public UnredeemedListItem(TonightOrder te) {
            itemType = UnredeemedListItemType.ORDER.ordinal();
            // Assigns the same list object, so the row and the TonightOrder share one idOrders
            // list.
            idOrders = te.idOrders;
            type = te.type;
            idVenue = te.idVenue;
            type = te.type;
            shiftDate = te.shiftDate;
            inviterFullName = te.inviterFullName;
            quantity = te.quantity;
            sharedQuantity = te.sharedQuantity;
            createdAt = te.createdAt;
            venueName = te.venueName;
            venuePostCode = te.venuePostCode;
            venueCity = te.venueCity;
            venueAddress = te.venueAddress;
            venueLocationAddress = te.venueLocationAddress;
            venueState = te.venueState;
            venueMainImagePath = te.venueMainImagePath;
            venueLat = te.venueLat;
            venueLng = te.venueLng;
        }

        public static enum UnredeemedListItemType {
            HEADER, ORDER
        }
    }

    /**
     * One venue and inviter group for a single shift date. The constructor fills it from the
     * group's first order, and reloadData adds each later order's quantities and id into it.
     */
    public static class TonightOrder {

        public List<Integer> idOrders = new ArrayList<>();
        public Integer type;
        public Integer idVenue;
        public String shiftDate;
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

        TonightOrder(Orders order) {
            // idOrders starts with this order's id; reloadData appends the ids of merged orders.
            idOrders.add(order.realmGet$id());
            idVenue = order.realmGet$idVenue();
            createdAt = order.realmGet$createdAt();
            quantity = order.getQuantity();
            sharedQuantity = order.realmGet$sharedEntrancesQuantity();
            type = order.realmGet$type();
            inviterFullName = order.realmGet$inviterFullName();
            shiftDate = order.realmGet$shiftDate();
            venueName = order.realmGet$venueName();
            venuePostCode = order.realmGet$venuePostCode();
            venueCity = order.realmGet$venueCity();
            venueAddress = order.realmGet$venueAddress();
            venueLocationAddress = order.venueLocationAddress();
            venueState = order.realmGet$venueState();
            venueMainImagePath = order.realmGet$venueMainImagePath();
            venueLat = order.realmGet$venueLat();
            venueLng = order.realmGet$venueLng();
        }
    }
}
