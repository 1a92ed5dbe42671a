/*
 * Lists all stored orders, newest first, in a RecyclerView fed by an asynchronous Realm query
 * sorted by createdAt descending. Pull-to-refresh runs refreshData, which chains Parser calls:
 * myEverything, then regionVenues, then unredeemedOrders only when some order has status 2. The
 * spinner stops at the end of whichever branch runs. Bus events toggle the no-connection overlay
 * and, on redeemed entrances, show a notice and refresh again. The Realm opened in onCreate is
 * closed in onDestroy, along with the bus unregistration.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class ActivityPurchaseHistory extends Activity {
    private RecyclerView recyclerView;
    private AdapterPurchaseHistory mAdapter;
    /**
     * Stays open for the activity's lifetime, because the results handed to the adapter are read
     * through it.
     */
    public Realm realm;
    private FrameLayout frameNoConnection;
    public LinearLayout noContentView;
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        PriveAnalytics.screen("Purchase History");

        //init realm
        realm = RealmStore.get();

        //init noconnection view
        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        noContentView = (LinearLayout) findViewById(R.id.continueButton);

        recyclerView = (RecyclerView) findViewById(R.id.checkbox);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // findAllSortedAsync returns at once and fills in later, so the adapter may receive
        // results that are still loading.
        RealmResults<Orders> eventsResults = realm.where(Orders.class).findAllSortedAsync("createdAt", Sort.DESCENDING);

        mAdapter = new AdapterPurchaseHistory(this, eventsResults);

        // The adapter is handed the RecyclerView directly as well as being attached to it below.
        mAdapter.mRecyclerView = recyclerView;

        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(false);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.emailTitle);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                PriveAnalytics.track("Purchase History - pull to refresh");

                refreshData();
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (realm == null) {

            realm = RealmStore.get();
        }
    }

    void refreshData() {

        // Each stage starts only inside the previous stage's callback, so the three fetches run
        // strictly in order.
        Parser.myEverything(false, new Parser.ParserCompletionHandler() {
            @Override
            public void callback() {
                Parser.regionVenues(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {

                        // A separate Realm instance is opened and closed just for this count,
                        // leaving the activity's field untouched.
                        Realm realm = RealmStore.get();
                        long countUnredeemedOrders = realm
                                .where(Orders.class)
                                .equalTo("status", 2)
                                .count();
                        realm.close();

                        // unredeemedOrders is fetched only when the count is at least 1; both
                        // branches end by stopping the spinner.
                        if (countUnredeemedOrders > 0) {
                            Parser.unredeemedOrders(new Parser.ParserCompletionHandler() {
                                @Override
                                public void callback() {
                                    swipeContainer.setRefreshing(false);
                                }
                            });
                        }
                        else {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Purchase History - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
        // Closes the Realm that the adapter's results depend on, so it comes after super.onDestroy
        // and the bus unregistration.
        realm.close();
    }

    public void close(View v) {
        finish();
        PriveAnalytics.track("Purchase History - close button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {

        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {

        EntrancesRedeemedView
            .create(notification, this)
            .present();

        // Reloads through the same chain as pull-to-refresh so the list reflects the redemption.
        refreshData();
    }
}
