/*
 * Lists the user's saved payment cards from Realm, with a footer button for adding one. Tapping a
 * card opens it for editing, or, when the activity was started with the "select" extra, returns
 * the chosen card id to the caller. The Realm instance opened in onCreate is shared with the
 * Adapter, which queries it while binding rows, and is closed in onDestroy. Between onCreate and
 * onDestroy the activity is registered on the event bus for network changes and redeemed
 * entrances, and a pull-to-refresh reloads the user's data.
 */
package com.lanbetro.prive.payment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

public class Activity extends android.app.Activity {

    private Adapter mAdapter;
    private FrameLayout frameNoConnection;
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView recyclerView;

    /**
     * Public so the Adapter can run its per-row queries on the same instance; it must stay open
     * while rows are bound.
     */
    public Realm realm;
    /**
     * True when the caller asked to pick a card. The Adapter reads it to choose between returning
     * a result and opening the edit screen.
     */
    public boolean select = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        PriveAnalytics.screen("Payment Details");

        select = getIntent().getBooleanExtra("select", false);
        realm = RealmStore.get();
        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // The no-connection banner starts from the current network state and is updated afterwards
        // by handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // findAllAsync returns at once with an empty result that fills in later, and the adapter's
        // auto-update then refreshes the list. Until then only the footer row is shown.
        mAdapter = new Adapter(this, realm.where(PaymentCards.class).findAllAsync());
        mAdapter.mRecyclerView = recyclerView;
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(false);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays until the whole chain completes. First a full reload runs;
                // then a second Realm instance counts unredeemed orders and is closed right away;
                // only when some exist are they fetched as well. Both paths end in
                // setRefreshing(false).
                Parser.allForAuthedUser(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        Realm realm = RealmStore.get();
                        boolean hasUnredeemedOrders = realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).count() > 0;
                        realm.close();
                        if (hasUnredeemedOrders) {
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
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Realm is fetched only when the field is null, so an open instance is never replaced.
        if (realm == null) {
            realm = RealmStore.get();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Payment Details - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate. Closing the Realm here ends the instance the
        // Adapter queries, so no rows can be bound after this point.
        AppDelegate.getBus().unregister(this);
        realm.close();
    }

    /**
     * Takes a View so it can be wired as a click handler from the layout. It finishes with the
     * same slide-down transition as the back button.
     */
    public void close(View v) {
        finish();
        PriveAnalytics.track("Payment Details - close button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // The redeemed-entrances dialog is shown over this screen whenever that event is posted
        // while the activity is registered.
        EntrancesRedeemedView.create(notification, this).present();
    }

}
