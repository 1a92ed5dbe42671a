/*
 * Tests how the app handles push messages: whether they become a notification or an in-app dialog,
 * the delivery ping, and where a tap on the notification leads. Pushes come from the backend,
 * either directly or from a second user's HTTP calls that pass entrances to this phone's number.
 * deliver runs the messaging service's onMessageReceived on a thread of its own. Tests then check
 * the notifications recorded by Robolectric's shadow notification manager, the pings the backend
 * records, the latest dialog and the activities that follow a tap. Each test starts with signedIn,
 * and most call chooseRegion before any launch.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanbetro.prive.backend.Backend;
import com.lanbetro.prive.dialogs.UnusedEntrance;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.notifications.NotificationClassic;
import com.lanbetro.prive.notifications.NotificationSharedEntrance;
import com.lanbetro.prive.services.PriveFirebaseInstanceIDService;
import com.lanbetro.prive.services.PriveFirebaseMessagingService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Push messages, notification or in-app, the delivery ping and the tap routing. */
public class PushTest extends AppTest {

    /** Android hands a push to the app's messaging service on a thread of its own. */
    private void deliver(Map<String, String> data) throws Exception {
        // Each call builds and creates a fresh service. join waits for onMessageReceived to
        // return, so anything it does on this thread is visible afterwards. Work it passes to
        // other threads may still be running, which is why tests poll with Host.until.
        PriveFirebaseMessagingService service = Robolectric.buildService(PriveFirebaseMessagingService.class).create().get();
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        thread.start();
        thread.join();
    }

    private Backend.Push lastPush() {
        // The most recent push the backend recorded. With no pushes, get(-1) throws
        // IndexOutOfBoundsException.
        List<Backend.Push> pushes = backend.pushes();
        return pushes.get(pushes.size() - 1);
    }

    private Backend.Push friendPasses(int quantity) throws Exception {
        return friendPasses("447700900123", quantity);
    }

    /** A friend's phone: staff at The Vault, they pass entrances to this phone's owner. */
    private Backend.Push friendPasses(String friend, int quantity) throws Exception {
        // The returned token is sent as the bearer token on both posts below, so both requests act
        // as the friend.
        String token = backend.createUser(friend, "Sam", "Lee", "sam@example.com");
        backend.grantRole(friend, 11, VenueTest.DOORMAN);
        // The friend first reserves quantity entrances at venue 11 as staff, then shares them for
        // free. With quantity 2, data is the URL-encoded form of
        // [{"mobile":"+<mobile>","entrances_quantity":2}], so the share targets this phone's
        // owner. The push it causes is expected to be the backend's latest.
        post(token, "venues/11/orders/reserve_for_staff/", "quantity=" + quantity);
        post(token, "my/orders/share_for_free/", "venue_id=11&data="
                + URLEncoder.encode("[{\"mobile\":\"+" + mobile + "\",\"entrances_quantity\":" + quantity + "}]", "UTF-8"));
        return lastPush();
    }

    private static void post(String token, String path, String form) throws Exception {
        // getResponseCode sends the request and waits for the reply. The assertion fails, with the
        // path as its message, on any status of 300 or above.
        HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.HTTP_PORT + "/api/" + path).openConnection();
        request.setRequestMethod("POST");
        request.setRequestProperty("Authorization", "Bearer " + token);
        request.setDoOutput(true);
        try (OutputStream body = request.getOutputStream()) {
            body.write(form.getBytes("UTF-8"));
        }
        assertTrue(path, request.getResponseCode() < 300);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The user taps the notification: Android sends its intent, and the app's screens follow. */
    private Activity tap(Notification notification) throws Exception {
        // Sending the PendingIntent starts whatever the notification targets, and the test returns
        // the next activity Host reports within 5000 ms.
        notification.contentIntent.send();
        return Host.awaitNext(5000);
    }

    @Test
    public void sharedEntrancesPushOnTheMainScreenShowsThePrompt() throws Exception {
        signedIn();
        chooseRegion(1);
        launch();
        // The main screen is in front before the push arrives. The shared-entrance push must show
        // the UnusedEntrance dialog for its order, confirm delivery with the push's
        // notification_id, and post no notification.
        Backend.Push push = friendPasses(2);
        deliver(push.data);
        Host.until("the prompt", 10000, () -> ShadowDialog.getLatestDialog() instanceof UnusedEntrance
                && ShadowDialog.getLatestDialog().isShowing());
        // idOrder is an int and push data holds strings, so the order id is parsed before
        // comparing.
        assertEquals(Integer.parseInt(push.data.get("order_id")), ((UnusedEntrance) ShadowDialog.getLatestDialog()).idOrder);
        Host.until("the delivery ping", 10000, () -> backend.pings().contains(push.data.get("notification_id")));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void classicPushInTheBackgroundNotifiesAndItsTapOpensTheSplash() throws Exception {
        signedIn();
        // No launch, so the app has no screen in front. A classic push must post exactly one
        // notification that carries its title and text.
        backend.pushClassic(mobile, "Tonight", "Doors open at ten");
        deliver(lastPush().data);
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Doors open at ten", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap passes through ActivityReceiver and then ActivitySplash, and the notification
        // must be gone afterwards.
        assertEquals(com.lanbetro.prive.notifications.ActivityReceiver.class, tap(notification).getClass());
        assertEquals(ActivitySplash.class, Host.awaitNext(5000).getClass());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void sharedEntrancesTappedInTheBackgroundOpenThePromptThroughTheSplash() throws Exception {
        signedIn();
        chooseRegion(1);
        Backend.Push push = friendPasses(1);
        deliver(push.data);
        Notification notification = notifications().get(0);
        // With a quantity of 1, the custom layout shows "1", the singular "ENTRANCE" and a
        // sentence naming the sender and the venue.
        assertEquals(Arrays.asList("1", "ENTRANCE", "Sam Lee passed you 1 entrance to The Vault tonight"), texts(notification));
        tap(notification);
        Activity splash = Host.awaitNext(5000);
        assertEquals(ActivitySplash.class, splash.getClass());
        // order_id must survive both hops, splash to main, for the main screen to open the prompt
        // for that order.
        assertEquals(push.data.get("order_id"), splash.getIntent().getStringExtra("order_id"));
        Activity main = Host.awaitNext(30000);
        assertEquals(com.lanbetro.prive.main.Activity.class, main.getClass());
        assertEquals(push.data.get("order_id"), main.getIntent().getStringExtra("order_id"));
        Host.until("the prompt", 15000, () -> ShadowDialog.getLatestDialog() instanceof UnusedEntrance && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Integer.parseInt(push.data.get("order_id")), ((UnusedEntrance) ShadowDialog.getLatestDialog()).idOrder);
    }

    @Test
    public void theLaterOfTwoSharedEntrancesNotificationsOpensItsOwnOrder() throws Exception {
        signedIn();
        chooseRegion(1);
        // The two pushes come from different friends with quantities 1 and 2. The notification is
        // chosen by its quantity label "2", so the prompt must carry the second order's id, not
        // the first.
        deliver(friendPasses(1).data);
        Backend.Push second = friendPasses("447700900456", 2);
        deliver(second.data);
        tap(notifications().stream().filter(n -> texts(n).get(0).equals("2")).findFirst().get());
        Activity splash = Host.awaitNext(5000);
        assertEquals(second.data.get("order_id"), splash.getIntent().getStringExtra("order_id"));
        Host.awaitNext(30000);
        Host.until("the prompt", 15000, () -> ShadowDialog.getLatestDialog() instanceof UnusedEntrance && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Integer.parseInt(second.data.get("order_id")), ((UnusedEntrance) ShadowDialog.getLatestDialog()).idOrder);
    }

    @Test
    public void notificationTappedWithTheAppInFrontOpensTheMainScreenWithTheOrder() throws Exception {
        signedIn();
        chooseRegion(1);
        Backend.Push push = friendPasses(1);
        deliver(push.data);
        // Launching after delivery puts the app in front when the tap happens. Instead of waiting
        // for an activity, the test reads the next started intent from the shadow application.
        launch();
        tap(notifications().get(0));
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.lanbetro.prive.main.Activity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("received_free_shared_order", false));
        assertEquals(push.data.get("order_id"), main.getStringExtra("order_id"));
    }

    /** The texts that the notification's own layout shows. */
    private static List<String> texts(Notification notification) {
        Context app = RuntimeEnvironment.getApplication();
        // RemoteViews.apply inflates the notification's custom layout. Labels missing from that
        // layout are skipped, so layouts with fewer labels yield shorter lists.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.quantityLabel, R.id.quantitySublabel, R.id.textLabel}) {
            TextView label = content.findViewById(id);
            if (label != null) {
                texts.add(label.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void venuePushRefreshesTheOpenVenuePageWithoutACrash() throws Exception {
        signedIn();
        chooseRegion(1);
        // A quantity of 0 makes venue 12 sold out before "notify me" is sent. Raising it to 4
        // later is what makes the backend record the venue push.
        backend.setQuantity(12, 0);
        com.lanbetro.prive.main.Activity main = (com.lanbetro.prive.main.Activity) launch();
        notifyMeOf(12);
        Host.run(1000);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        RegionsTest.row(list, "NINE ARCHES").findViewById(R.id.imageView).performClick();
        assertEquals(0, main.venueFragment.getEntrances());

        // Exceptions from any thread during push handling go into this list instead of Android's
        // handler. The finally block restores the handler for later tests. A CopyOnWriteArrayList
        // allows the handler to add from another thread while the test reads. An empty list prints
        // as "[]".
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            backend.setQuantity(12, 4);
            deliver(lastPush().data);
            Host.until("the venue page to offer entrances", 10000, () -> main.venueFragment.getEntrances() == 2);
            Host.run(2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
        }
        assertEquals("[]", crashes.toString());
        assertTrue(notifications().isEmpty());
    }

    /** "Notify me" on a sold-out venue, as its page sends it. */
    private static void notifyMeOf(int idVenue) {
        // A one-element array serves as a mutable flag the lambda can set. Host.until polls it
        // until the request succeeds.
        final boolean[] asked = {false};
        API.requestVenue(idVenue).onSuccess(reply -> asked[0] = true);
        Host.until("the request", 10000, () -> asked[0]);
    }

    @Test
    public void backgroundPushesNotifyOnlyWhenSignedInAndCompleteAndAlwaysPing() throws Exception {
        signedIn();
        chooseRegion(1);
        com.lanbetro.prive.main.Activity before = (com.lanbetro.prive.main.Activity) launch();
        notifyMeOf(12);
        backend.setQuantity(12, 0);
        // the user looks at the venue, goes back to the list and leaves the app
        RecyclerView list = before.findViewById(R.id.recycler_view);
        Host.until("London's venues", 15000, () -> RegionsTest.row(list, "NINE ARCHES") != null);
        RegionsTest.row(list, "NINE ARCHES").findViewById(R.id.imageView).performClick();
        Host.run(500);
        before.findViewById(R.id.venuesHeaderFrame).findViewById(R.id.backButtonView).performClick();
        // Pausing and stopping the main activity by hand leaves no screen in front, so the next
        // venue push has to become a notification.
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(before);
        android.callActivityOnStop(before);

        backend.setQuantity(12, 3);
        Backend.Push venue = lastPush();
        deliver(venue.data);
        Host.until("the notification", 10000, () -> notifications().size() == 1);
        // Only one of the three labels exists in the venue notification's layout, so the list
        // holds just the sentence.
        assertEquals(Arrays.asList("Entrances to Nine Arches are available again tonight"), texts(notifications().get(0)));
        Host.until("the ping", 10000, () -> backend.pings().contains(venue.data.get("notification_id")));
        tap(notifications().get(0));
        Activity splash = Host.awaitNext(5000);
        assertEquals(ActivitySplash.class, splash.getClass());
        assertTrue(splash.getIntent().getBooleanExtra("venue_entrances_became_available", false));
        com.lanbetro.prive.main.Activity main = (com.lanbetro.prive.main.Activity) Host.awaitNext(30000);
        // Page 1 of the pager is the venue page, and it must show venue 12 from the push.
        Host.until("the venue's page", 5000, () -> main.pager.getCurrentItem() == 1);
        assertEquals(Integer.valueOf(12), main.venueFragment.idVenue);

        // a push without a key it needs shows nothing, but its delivery is still confirmed
        backend.pushClassic(mobile, "Tonight", "Doors open at ten");
        // Working on a copy leaves the recorded push untouched. Without "title" nothing is shown,
        // but the push's notification_id must still be pinged.
        Map<String, String> untitled = new HashMap<>(lastPush().data);
        untitled.remove("title");
        deliver(untitled);
        Host.until("the second ping", 10000, () -> backend.pings().contains(untitled.get("notification_id")));
        assertTrue(notifications().isEmpty());

        // signed out, pushes are ignored and nothing is confirmed
        Profile.logout();
        backend.pushClassic(mobile, "Tonight", "Doors open at ten");
        // After logout the push must be ignored. Host.run gives any stray handling 1500 ms. The
        // ping count stays at 2, one for the venue push and one for the untitled push.
        deliver(lastPush().data);
        Host.run(1500);
        assertTrue(notifications().isEmpty());
        assertEquals(2, backend.pings().size());
    }

    @Test
    public void refreshedTokenIsSentToTheServer() throws Exception {
        signedIn();
        // onTokenRefresh is called directly. The test passes once the current FirebaseInstanceId
        // token appears among the signed-in number's devices on the backend.
        Robolectric.buildService(PriveFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        Host.until("the token upload", 10000, () -> backend.devicesOf(mobile).contains(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void notificationScreensShowTheirTextsWhenStarted() {
        Context app = RuntimeEnvironment.getApplication();
        // Each notification screen is started directly with its extras and must show exactly those
        // texts, in order.
        Activity classic = Host.start(new Intent(app, NotificationClassic.class).putExtra("text", "Doors open at ten"));
        assertEquals(Arrays.asList("Doors open at ten"), Host.visibleTexts(classic));
        Activity shared = Host.start(new Intent(app, NotificationSharedEntrance.class).putExtra("quantity", "2")
                .putExtra("quantityDescription", "ENTRANCES").putExtra("text", "Sam Lee passed you 2 entrances"));
        assertEquals(Arrays.asList("2", "ENTRANCES", "Sam Lee passed you 2 entrances"), Host.visibleTexts(shared));
    }
}
