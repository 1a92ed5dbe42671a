package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Live updates over the WebSocket, the entrances-redeemed popup and the connection banner. */
public class LiveUpdatesTest extends AppTest {

    /** The main screen of a London user who is staff at The Vault, once its socket joined the channels. */
    private com.lanbetro.prive.main.Activity mainScreen() throws Exception {
        signedIn();
        chooseRegion(1);
        backend.grantRole(mobile, 11, VenueTest.DOORMAN);
        Activity main = launch();
        Host.until("the socket to join", 15000, () -> backend.hasSubscriber("user_redeemed_entrances-" + Profile.getId())
                && backend.hasSubscriber("region-1"));
        return (com.lanbetro.prive.main.Activity) main;
    }

    /** A staff reservation at the venue, as the venue page sends it; the app stores nothing from the reply. */
    private int staffOrder(int idVenue, int quantity) {
        final int[] id = {0};
        API.reserveForStaff(idVenue, quantity).onSuccessJSONObject(data -> id[0] = data.optInt("id"));
        Host.until("the order", 10000, () -> id[0] > 0);
        return id[0];
    }

    @Test
    public void redemptionAtTheDoorShowsThePopupOverTheScreen() throws Exception {
        Activity main = mainScreen();
        backend.redeem(staffOrder(11, 2));
        String popup = "You have redeemed 2 entrances\nat The Vault in London.";
        Host.until("the popup", 10000, () -> Host.visibleTexts(main).contains(popup));
        main.findViewById(R.id.okButton).performClick();
        Host.until("the popup to close", 5000, () -> !Host.visibleTexts(main).contains(popup));

        main.findViewById(R.id.hamburgerButtonView).performClick();
        main.findViewById(R.id.helpFaqButton).performClick();
        Activity faq = Host.awaitNext(5000);
        backend.redeem(staffOrder(11, 3));
        Host.until("the popup over the FAQ", 10000, () -> Host.visibleTexts(faq).contains("You have redeemed 3 entrances\nat The Vault in London."));
    }

    @Test
    public void streamsKeepVenuesProfileAndOrdersCurrent() throws Exception {
        com.lanbetro.prive.main.Activity main = mainScreen();

        // region-1 names the venue that changed: that venue is fetched again
        backend.setQuantity(12, 1);
        Host.until("Nine Arches refreshed", 10000, () -> quantityOf(12) == 1);
        // and a venue closed for tonight shows so on the open list
        backend.closeTonight(12);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        Host.until("Nine Arches closed", 10000, () -> RegionsTest.row(list, "NINE ARCHES").findViewById(R.id.closedLabel).isShown());

        // user-: a name changed elsewhere reaches the profile and the menu
        API.editProfile("Jo", "Morgan", "alex@example.com").execute();
        TextView name = main.venuesHeaderFrame.findViewById(R.id.nameLabel);
        Host.until("the new name", 10000, () -> name.getText().toString().equals("JO MORGAN"));

        // user_unredeemed-: new orders are stored; the emptied list brings the redeemed status
        int order = staffOrder(11, 2);
        Host.until("the order stored", 10000, () -> statusOf(order) == Orders.OrderStatus.Unredeemed.getValue());
        backend.redeem(order);
        Host.until("the order redeemed", 10000, () -> statusOf(order) == Orders.OrderStatus.Redeemed.getValue());
    }

    /** Tonight's entrances of the venue as stored on the phone, -1 when it is not stored. */
    private static int quantityOf(int idVenue) {
        Realm realm = RealmStore.get();
        Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();
        int quantity = venue == null ? -1 : venue.realmGet$currentShiftQuantity();
        realm.close();
        return quantity;
    }

    /** The order's status as stored on the phone, -1 when it is not stored. */
    private static int statusOf(int idOrder) {
        Realm realm = RealmStore.get();
        Orders order = realm.where(Orders.class).equalTo("id", idOrder).findFirst();
        int status = order == null ? -1 : order.realmGet$status();
        realm.close();
        return status;
    }

    @Test
    public void connectionBannerFollowsTheNetwork() throws Exception {
        Activity main = mainScreen();
        View banner = main.findViewById(R.id.frameNoConnection);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        try {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.until("the banner", 5000, () -> banner.getVisibility() == View.VISIBLE);
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        Host.until("the banner to go", 5000, () -> banner.getVisibility() == View.GONE);
    }
}
