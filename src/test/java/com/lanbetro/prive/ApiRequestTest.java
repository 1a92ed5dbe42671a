/*
 * Checks the rules that every API request keeps, along with the stored session and the region
 * distances. A failed status reaches onError, and so does the message from the error body. A
 * refused session is cleared and "logout" is posted on the bus before onNotAuthorized runs. With
 * no network, no request goes out. Only a stored token with an expiry still ahead counts as
 * authorized, and a refresh that isn't due yet sends nothing. Each test signs in, starts a request
 * with its handlers and waits on Host for the answer.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules under every request and the stored session, and region distances. */
public class ApiRequestTest extends AppTest {

    @Test
    public void answerWithAnotherStatusThanDesiredIsAnError() throws Exception {
        signedIn();
        List<Object> got = new ArrayList<>();
        // The profile answer comes back with 200, which is not the 201 asked for, so onError gets
        // 200 and onSuccess never runs.
        API.myProfile().desiredStatusCode(201)
                .onError((status, error, body, message) -> got.add(status))
                .onSuccess(body -> got.add("success"));
        Host.until("an answer", 10000, () -> !got.isEmpty());
        // The extra wait gives a second handler time to fire, so the assert proves that only one
        // handler ran.
        Host.run(200);
        assertEquals(Arrays.asList(200), got);
    }

    @Test
    public void errorBodyDetailIsHandedOn() {
        List<Object> got = new ArrayList<>();
        // The server refuses this code with 400, and onError gets the detail from the body as its
        // message.
        API.login(mobile, "00000")
                .onError((status, error, body, message) -> got.addAll(Arrays.asList(status, message)))
                .onSuccess(body -> got.add("success"));
        Host.until("an answer", 10000, () -> !got.isEmpty());
        assertEquals(Arrays.asList(400, "The code is not valid"), got);
    }

    @Test
    public void refusedSessionIsClearedAndLogoutPostedBeforeNotAuthorized() throws Exception {
        signedIn();
        // From here the server refuses the token this phone has stored.
        backend.revokeSessions(mobile);
        List<String> got = new ArrayList<>();
        AppDelegate.getBus().register(new Object() {
            @Subscribe
            public void handle(String action) {
                got.add(action);
            }
        });
        API.myProfile()
                .onNotAuthorized(() -> got.add("notAuthorized, token '" + API.getAccessToken() + "'"))
                .onError((status, error, body, message) -> got.add("error " + status))
                .onSuccess(body -> got.add("success"));
        // Both the bus event and the handler must arrive before the order of the two is checked.
        Host.until("an answer", 10000, () -> got.size() >= 2);
        Host.run(200);
        // By the time the handler runs, "logout" is already on the bus and the stored token is
        // empty.
        assertEquals(Arrays.asList("logout", "notAuthorized, token ''"), got);
        assertFalse(API.isAuthorized());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        signedIn();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as disconnected Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        List<String> got = new ArrayList<>();
        API.uploadContacts("[]")
                .onRequestStarted(() -> got.add("started"))
                .onNetworkUnavailable(() -> got.add("networkUnavailable"))
                .onError((status, error, body, message) -> got.add("error " + status))
                .onSuccess(body -> got.add("success"));
        // Without a network handler, onError gets the case.
        API.uploadContacts("[]")
                .onError((status, error, body, message) -> got.add("error " + status))
                .execute();
        Host.run(500);
        // onRequestStarted never fires. The first request goes to its network handler, and the
        // second gets status 0 in onError.
        assertEquals(Arrays.asList("networkUnavailable", "error 0"), got);
        assertNull(backend.contactsOf(mobile));
    }

    @Test
    public void onlyAStoredTokenWithAFutureExpiryIsAuthorized() throws Exception {
        // An expiry one day in the past is not authorized, even with a token stored.
        signedIn(-1);
        assertFalse(API.isAuthorized());
        long future = System.currentTimeMillis() / 1000 + 3600;
        AppDelegate.getSharedPreferences().edit().putLong("expiresIn", future).commit();
        assertTrue(API.isAuthorized());
        // An empty token is not authorized, even with the expiry an hour ahead.
        AppDelegate.getSharedPreferences().edit().putString("accessToken", "").commit();
        assertFalse(API.isAuthorized());
    }

    @Test
    public void tokenNotDueForRenewalIsKeptWithoutARequest() throws Exception {
        // With the expiry eight days away, the token is not due for renewal.
        signedIn(8);
        // Any request now would be refused and reach the not-authorized handler.
        backend.revokeSessions(mobile);
        String token = API.getAccessToken();
        List<String> got = new ArrayList<>();
        API.refreshAccessToken(() -> got.add("done"), () -> got.add("notAuthorized"));
        // A missing expiry never renews either.
        AppDelegate.getSharedPreferences().edit().remove("expiresIn").commit();
        API.refreshAccessToken(() -> got.add("done"), () -> got.add("notAuthorized"));
        // "done" is recorded at once, with no wait for an answer.
        assertEquals(Arrays.asList("done", "done"), got);
        Host.run(500);
        // No late "notAuthorized" arrives, which shows that no request was sent while the session
        // was revoked.
        assertEquals(Arrays.asList("done", "done"), got);
        assertEquals(token, API.getAccessToken());
    }

    @Test
    public void regionDistancesAreMilesFromThePositionAndSortTheList() throws Exception {
        signedIn();
        boolean[] synced = {false};
        // Fetches the regions from the server and stores them in Realm, and the callback marks the
        // sync as finished.
        Parser.regions(() -> synced[0] = true);
        Host.until("regions stored", 10000, () -> synced[0]);

        Realm realm = RealmStore.get();
        // recalculateDistances changes stored regions, so it must run inside a write transaction.
        realm.beginTransaction();
        // In Manchester: London is about 163 miles away, Edinburgh about 175.
        Regions.recalculateDistances(53.4808, -2.2426, realm);
        realm.commitTransaction();

        List<String> names = new ArrayList<>();
        // Sorting by distance, then by name, gives the order the list shows.
        for (Regions region : realm.where(Regions.class).findAllSorted("distance", Sort.ASCENDING, "name", Sort.ASCENDING)) {
            names.add(region.realmGet$name());
        }
        assertEquals(Arrays.asList("Manchester", "London", "Edinburgh"), names);
        // Region 1 lies within 2 miles of 163 miles away, and region 2 is at the position itself,
        // so its distance is 0.
        assertEquals(163, realm.where(Regions.class).equalTo("id", 1).findFirst().realmGet$distance(), 2);
        assertEquals(0, realm.where(Regions.class).equalTo("id", 2).findFirst().realmGet$distance(), 0.01);
        realm.close();
    }
}
