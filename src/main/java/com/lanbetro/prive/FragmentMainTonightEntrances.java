/*
 * Lists the user's unredeemed entrance orders on the main screen, with pull-to-refresh.
 * onCreateView sets up the RecyclerView and its AdapterUnredeemed, connects the swipe gesture to a
 * server refresh through Parser.unredeemedOrders, and calls reloadData once. reloadData reads
 * unredeemed orders from Realm newest first and folds Common orders for the same venue into one
 * TonightOrder. It then sorts the rows by creation time descending, swaps them into ordersList and
 * notifies the adapter.
 */
package com.lanbetro.prive;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentMainTonightEntrances extends Fragment {
    private ActivityMain root;
    private Realm realm;

    private RecyclerView recyclerView;
    private AdapterUnredeemed mAdapter;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Row list; reloadData replaces its contents in place instead of replacing the list object.
     */
    private List<TonightOrder> ordersList = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_network_unavailable, container, false);
        root = (ActivityMain) getActivity();

        realm = RealmStore.get();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.checkbox);
        mAdapter = new AdapterUnredeemed();
        mAdapter.mActivity = root;
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(root.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // No off-screen row views are cached, so rows scrolled back into view are rebound.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        mAdapter.mRecyclerView = recyclerView;

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.emailTitle);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PriveAnalytics.track("Tonight Entrances - pull to refresh");
                Parser.unredeemedOrders(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        // The refresh spinner stops only when the parser reports completion.
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        reloadData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (realm == null) {
            realm = RealmStore.get();
        }

    }

    public void reloadData() {
        List<TonightOrder> newOrdersList = new ArrayList<>();

        // Orders are read newest first, so each row's fields come from the latest order that
        // started it.
        RealmResults<Orders> results = realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).findAll().sort("createdAt", Sort.DESCENDING);
        for (Orders result : results) {
            boolean found = false;

            // common orders for the same venue are merged into one entry
            if (result.realmGet$type() == Orders.OrderType.Common.getValue()) {
                // The match is on venue alone, so a Common order also joins an earlier row of
                // another type for the same venue.
                for (TonightOrder to : newOrdersList) {
                    if (to.idVenue == result.realmGet$idVenue()) {
                        // Ids are joined with commas: orders 7 then 4 for one venue give 7,4, and
                        // quantities 2 and 3 sum to 5.
                        if (to.idOrders == null) { to.idOrders = ""; }
                        if (to.idOrders != null && to.idOrders.length() > 0) { to.idOrders = to.idOrders + ","; }
                        to.idOrders = to.idOrders + result.realmGet$id();
                        to.quantity += result.getQuantity();
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                TonightOrder to = new TonightOrder();

                // A new row has no ids yet, so idOrders becomes just this order's id.
                if (to.idOrders == null) { to.idOrders = ""; }
                if (to.idOrders != null && to.idOrders.length() > 0) { to.idOrders = to.idOrders + ","; }
                to.idOrders = to.idOrders + result.realmGet$id();

                to.idVenue = result.realmGet$idVenue();
                to.type = result.realmGet$type();
                to.inviterFullName = result.realmGet$inviterFullName();
                to.quantity = result.getQuantity();
                // sharedQuantity comes from the order that created the row and is not summed when
                // later orders merge in.
                to.sharedQuantity = result.realmGet$sharedEntrancesQuantity();
                to.createdAt = result.realmGet$createdAt();
                to.venueName = result.realmGet$venueName();
                to.venuePostCode = result.realmGet$venuePostCode();
                to.venueCity = result.realmGet$venueCity();
                to.venueAddress = result.realmGet$venueAddress();
                to.venueLocationAddress = result.venueLocationAddress();
                to.venueState = result.realmGet$venueState();
                to.venueMainImagePath = result.realmGet$venueMainImagePath();
                to.venueLat = result.realmGet$venueLat();
                to.venueLng = result.realmGet$venueLng();
                newOrdersList.add(to);
            }
        }

        // Comparing rhs against lhs sorts by createdAt descending; each row's createdAt is that of
        // the order that created it.
        Collections.sort(newOrdersList, new Comparator<TonightOrder>() {
            @Override
            public int compare(TonightOrder lhs, TonightOrder rhs) {
                return rhs.createdAt.compareTo(lhs.createdAt);
            }
        });

        ordersList.clear();
        ordersList.addAll(newOrdersList);
        // Redraws all rows at once; no per-item change events are sent.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Display row for one order, or for several Common orders merged by venue; idOrders holds
     * their comma-separated ids and quantity holds their summed entrances.
     */
    public static class TonightOrder {

        public String idOrders;
        public Integer idVenue;

        public Integer type;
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

    }

}
