/*
 * Runs the main screen against the backend's venue data for a signed-in user in region 1.
 * mainScreen launches, waits for a known venue row and keeps the activity and its list in fields.
 * Each test then acts through taps, a synthetic pull-to-refresh gesture, a faked location,
 * connectivity broadcasts or backend changes. pullToRefresh is the shared way to make the screen
 * load again from the server: several tests change backend state first and then expect the
 * reloaded list to show it. The main and list fields are set only by mainScreen, so every test
 * calls it first.
 */
package com.lanbetro.prive;

import static com.lanbetro.prive.RegionsTest.deviceIsAt;
import static com.lanbetro.prive.RegionsTest.row;
import static com.lanbetro.prive.RegionsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.main.Pager;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The main screen with the region's venues; a rejected session logs out. */
public class MainScreenTest extends AppTest {

    private Activity main;
    private RecyclerView list;

    private void mainScreen() throws Exception {
        signedIn();
        chooseRegion(1);
        main = launch();
        // Fails early if launch did not reach the main screen, which happens when the session or
        // region setup did not take.
        assertEquals(com.lanbetro.prive.main.Activity.class, main.getClass());
        list = main.findViewById(R.id.recycler_view);
        // Rows are found by their visible title; the list loads asynchronously, hence the wait.
        Host.until("London's venues", 15000, () -> row(list, "NINE ARCHES") != null);
        // A further 2500 ms passes before any test starts acting on the list.
        Host.run(2500);
    }

    /**
     * A finger drags the list down from its top and lets go, and the spinner settles. A phone
     * ends the settling animation as it draws the frames; the host draws none, so it ends it.
     */
    private void pullToRefresh() throws Exception {
        ViewGroup swipe = main.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        // The gesture runs down the horizontal middle of the container.
        float x = swipe.getWidth() / 2f;
        // Every event shares the down time t; the finger lands at y = 100.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms and 40 px apart, bring the finger to y = 500 at 200 ms, a drag of
            // 400 px.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 100 + i * 40, 0));
        }
        // Lifting at 220 ms at the last position ends the drag, after which one of the layout's
        // children carries an animation.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 500, 0));
        View spinner = null;
        // The spinner is the child that carries an animation after the release; if several did,
        // the last one is kept.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                spinner = swipe.getChildAt(i);
            }
        }
        assertNotNull(spinner);
        Host.run(300);
        // onAnimationEnd is protected on View, so it is reached through reflection after 300 ms.
        Method animationEnded = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnded.setAccessible(true);
        animationEnded.invoke(spinner);
    }

    private String distanceIn(String venue) {
        // Throws if the row is missing, so callers wait for the list first.
        return ((TextView) row(list, venue).findViewById(R.id.distanceLabel)).getText().toString();
    }

    @Test
    public void tapAVenueToOpenItsPage() throws Exception {
        mainScreen();
        Pager pager = main.findViewById(R.id.pager);
        // The tap goes to the row's image view, which is what opens the venue.
        row(list, "NINE ARCHES").findViewById(R.id.imageView).performClick();
        Host.run(500);
        // Page 1 is the venue page.
        assertEquals(1, pager.getCurrentItem());
        View header = main.findViewById(R.id.venuesHeaderFrame);
        assertEquals("NINE ARCHES", ((TextView) header.findViewById(R.id.titleLabel)).getText().toString());

        header.findViewById(R.id.backButtonView).performClick();
        Host.run(500);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void pullToRefreshReloadsTheVenues() throws Exception {
        mainScreen();
        // isShown also requires every ancestor to be visible, so the label must really be on
        // screen, not just marked VISIBLE.
        assertFalse(row(list, "NINE ARCHES").findViewById(R.id.closedLabel).isShown());
        // Changes only the server's data; the app learns of it through the pull below.
        backend.closeTonight(12);
        pullToRefresh();
        Host.until("Nine Arches closed", 10000, () -> row(list, "NINE ARCHES").findViewById(R.id.closedLabel).isShown());
    }

    @Test
    public void theDevicesLocationSetsDistancesAndOrder() throws Exception {
        mainScreen();
        // The RegionsTest helper feeds this position to the GPS provider.
        deviceIsAt(LocationManager.GPS_PROVIDER, 51.5098, -0.1364);
        // Waits until the list shows the new order, since it sorts again after the location
        // update.
        Host.until("The Vault first", 10000, () -> titles(list).indexOf("THE VAULT") == 0);
        assertEquals(List.of("THE VAULT", "EMBER ROOM", "NINE ARCHES"), titles(list).subList(0, 3));
        // Distances are in miles with up to two decimals, followed by the region's name; the
        // nearest venue reads 0.0.
        assertEquals("0.0 miles - London", distanceIn("THE VAULT"));
        assertEquals("0.19 miles - London", distanceIn("EMBER ROOM"));
        assertEquals("1.07 miles - London", distanceIn("NINE ARCHES"));

        // A reload measures from the stored location, which keeps its fractions.
        pullToRefresh();
        Host.until("the refresh to end", 10000, () -> !((SwipeRefreshLayout) main.findViewById(R.id.swipeContainer)).isRefreshing());
        Host.run(500);
        // The figures match those from before the reload to the hundredth of a mile.
        assertEquals("0.0 miles - London", distanceIn("THE VAULT"));
        assertEquals("1.07 miles - London", distanceIn("NINE ARCHES"));
    }

    @Test
    public void requestAccessToARestrictedVenue() throws Exception {
        mainScreen();
        View ember = row(list, "EMBER ROOM");
        // Tapping the row's image first reveals its action button, read 700 ms later.
        ember.findViewById(R.id.imageView).performClick();
        Host.run(700);
        TextView button = ember.findViewById(R.id.actionButton);
        // This venue is restricted for the user, so its button asks for access.
        assertEquals("REQUEST ACCESS", button.getText().toString());
        button.performClick();
        // The label's isShown is passed as the condition to poll until it turns true.
        Host.until("the request to be shown", 10000, ember.findViewById(R.id.postActionLabel)::isShown);
        assertFalse(button.isShown());

        // Reloaded from the server, the venue stays requested.
        pullToRefresh();
        Host.until("the refresh to end", 10000, () -> !((SwipeRefreshLayout) main.findViewById(R.id.swipeContainer)).isRefreshing());
        // The row is looked up again because the reload may have rebound or replaced the old row
        // view.
        View again = row(list, "EMBER ROOM");
        assertTrue(again.findViewById(R.id.postActionLabel).isShown());
        assertFalse(again.findViewById(R.id.actionButton).isShown());
    }

    @Test
    public void theHeaderMenuOpensEachScreen() throws Exception {
        mainScreen();
        Application app = RuntimeEnvironment.getApplication();
        // The menu opens from the hamburger button and gets 600 ms to show.
        main.findViewById(R.id.hamburgerButtonView).performClick();
        Host.run(600);
        // buttons and screens are parallel arrays: buttons[i] must start screens[i], so both keep
        // the same order and length.
        int[] buttons = {R.id.editProfileButton, R.id.paymentDetailsButton, R.id.purchaseHistoryButton,
                R.id.changeRegionButton, R.id.inviteToPriveButton, R.id.helpFaqButton};
        Class<?>[] screens = {com.lanbetro.prive.profile.Activity.class, com.lanbetro.prive.payment.Activity.class,
                com.lanbetro.prive.history.Activity.class, com.lanbetro.prive.regions.Activity.class,
                com.lanbetro.prive.invite.Activity.class, com.lanbetro.prive.faq.Activity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(main.findViewById(buttons[i]).isShown());
            main.findViewById(buttons[i]).performClick();
            // Takes one intent off the shadow's queue; a button that starts nothing gives null and
            // fails the next line.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void theNoConnectionBannerFollowsTheNetwork() throws Exception {
        mainScreen();
        View banner = main.findViewById(R.id.frameNoConnection);
        assertFalse(banner.isShown());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the outage.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The service tells of changes of state only, so it first hears the current one.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(200);
        assertFalse(banner.isShown());

        // A null active network reads as no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.until("the banner", 5000, banner::isShown);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.until("the banner to go", 5000, () -> !banner.isShown());
    }

    @Test
    public void aRejectedSessionTakesTheUserBackToLogin() throws Exception {
        mainScreen();
        // Revokes every session of the user on the backend; the app finds out on its next request,
        // which the pull triggers.
        backend.revokeSessions(mobile);
        pullToRefresh();
        Activity login = Host.awaitNext(10000);
        assertEquals(com.lanbetro.prive.welcome.login.Activity.class, login.getClass());
        // The login screen opens in "login" mode, the same extra that the welcome screen's LOG IN
        // button sets.
        assertEquals("login", login.getIntent().getStringExtra("action"));
        assertTrue(main.isFinishing());
        // The session is cleared on the phone as well.
        assertFalse(API.isAuthorized());
    }
}
