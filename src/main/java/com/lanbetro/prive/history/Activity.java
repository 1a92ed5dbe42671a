/*
 * Shows the signed-in user's purchase history as a list of orders, read from the local Realm
 * database with the newest first. onCreate opens a Realm instance that the adapter also uses to
 * look up each order, registers on the app's event bus and wires up pull-to-refresh; onDestroy
 * unregisters and closes the Realm. A refresh asks the server for the user's orders and, if any
 * stored order is still unredeemed, fetches those too before the spinner is hidden. Bus events
 * toggle a no-connection banner and react to redeemed entrances.
 */
package com.lanbetro.prive.history;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.Sort;

public class Activity extends android.app.Activity
{
    private FrameLayout frameNoConnection;
    
    /**
     * Opened in onCreate and closed in onDestroy; public because the adapter queries it directly
     * while binding rows.
     */
    public Realm realm;
    /**
     * The adapter shows this view whenever the order list is empty.
     */
    public LinearLayout noContentView;

    private RecyclerView recyclerView;
    private Adapter mAdapter;
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_history);

        // Analytics screen track
        PriveAnalytics.screen("Purchase History");

        realm = RealmStore.get();

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // Sets the banner's first state; later changes arrive through handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        
        // Otto event listeners
        AppDelegate.getBus().register(this);

        // Must be looked up before the adapter is attached, because the adapter touches this view
        // whenever its item count is read.
        noContentView = (LinearLayout)findViewById(R.id.noContentView);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The query runs asynchronously, so the list can start empty and fill in once the results
        // arrive.
        mAdapter = new Adapter(this, realm.where(Orders.class).findAllSortedAsync("createdAt", Sort.DESCENDING));
        mAdapter.mRecyclerView = recyclerView;
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(false);

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Analytics event track
                PriveAnalytics.track("Purchase History - pull to refresh");
                refreshData();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reopen the realm instance if it is missing
        if (realm == null) realm = RealmStore.get();
    }

    void refreshData() {
        // The refresh spinner stays visible until one of the branches below calls
        // setRefreshing(false).
        Parser.allForAuthedUser(new Parser.ParserCompletionHandler() {
            @Override
            public void callback() {
                // A separate Realm instance is opened just for this count and closed right after,
                // so the activity's own instance is left alone.
                Realm ordersRealm = RealmStore.get();
                boolean hasUnredeemedOrders = ordersRealm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).count()>0;
                ordersRealm.close();
                if (hasUnredeemedOrders){
                    Parser.unredeemedOrders(new Parser.ParserCompletionHandler() {
                        @Override
                        public void callback() {
                            // Runs only after the unredeemed orders have also been fetched.
                            swipeContainer.setRefreshing(false);
                        }
                    });
                } else {
                    swipeContainer.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Analytics event track
        PriveAnalytics.track("Purchase History - back button pressed");

        // Animate closing
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stop receiving Otto events registered for in onCreate
        AppDelegate.getBus().unregister(this);

        // Pairs with the open in onCreate; the adapter binds rows through this instance, so no
        // binding should happen after this.
        realm.close();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void close(View v)
    {
        // overridePendingTransition comes after finish so that the close uses the top-to-bottom
        // slide.
        finish();

        // Analytics event track
        PriveAnalytics.track("Purchase History - close button pressed");

        // Animate closing
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }
    
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification)
    {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }
    
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
        // Reloads the orders so that the redeemed ones show their new status in the list.
        refreshData();
    }
}
