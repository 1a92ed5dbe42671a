/*
 * Lists the stored payment cards in a RecyclerView through AdapterPaymentDetails and offers
 * swipe-to-refresh. The refresh chains server syncs and stops the spinner only when the last one
 * completes. The activity opens one Realm instance in onCreate and closes it in onDestroy. The
 * adapter's async query results come from that instance, so it stays open for the screen's
 * lifetime. Bus handlers toggle the offline banner and present entrance-redeemed overlays.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

public class ActivityPaymentDetails extends Activity {

    private RecyclerView recyclerView;
    private AdapterPaymentDetails mAdapter;
    private FrameLayout frameNoConnection;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Backs the adapter's query results. It is public and closed in onDestroy.
     */
    public Realm realm;
    /**
     * Comes from the "select" extra and is false when the extra is absent.
     */
    public boolean select = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passed_entrances);
        PriveAnalytics.screen("Payment Details");

        Intent intent = getIntent();
        this.select = intent.getBooleanExtra("select", false);

        realm = RealmStore.get();

        frameNoConnection = (FrameLayout)findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        recyclerView = (RecyclerView)findViewById(R.id.checkbox);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // findAllAsync returns results immediately that fill in later in the background. The
        // adapter also gets a reference to the RecyclerView.
        mAdapter = new AdapterPaymentDetails(this, realm.where(PaymentCards.class).findAllAsync());
        mAdapter.mRecyclerView = this.recyclerView;
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(false);

        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.emailTitle);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh order: myEverything, then regionVenues, then unredeemedOrders only when
                // orders with status 2 exist. The spinner stops at whichever step ends the chain.
                Parser.myEverything(false, new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        Parser.regionVenues(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                // Opens its own short-lived instance for the count and closes it
                                // at once, separate from the activity's field.
                                Realm realm = RealmStore.get();
                                long pendingOrders = realm.where(Orders.class).equalTo("status", 2).count();
                                realm.close();
                                if(pendingOrders > 0) {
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
        // The refresh spinner cycles through these four colours.
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the realm only when the field is null. An instance that was closed but not
        // nulled is not replaced.
        if (realm == null) {
            realm = RealmStore.get();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Payment Details - back button pressed");
        this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
        // Unregisters from the bus before closing the realm, so that no handler runs against the
        // closed instance.
        realm.close();
    }

    public void close(View view) {
        this.finish();
        PriveAnalytics.track("Payment Details - close button pressed");
        this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Subscribe
    public void handleNetworkStatusChanged(final Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }

}
