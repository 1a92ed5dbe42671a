package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetro.prive.dialogs.AddContact;
import com.lanbetro.prive.dialogs.InvitationsSent;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.realms.Friends;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13 to 16, reached from the main screen's header menu: purchase history and order details,
 * inviting friends (with the contacts upload), the profile, help and FAQ.
 */
public class MenuScreensTest extends AppTest {

    private PhoneContacts contacts;

    @Before
    public void phone() {
        contacts = PhoneContacts.install();
    }

    // ---------------------------------------------------------------- job 13: purchase history

    @Test
    public void historyListsOrdersNewestFirstAndOpensTonightsPass() throws Exception {
        signedIn();
        chooseRegion(1);
        backend.grantRole(mobile, 11, 1);
        int staffOrder = order("venues/11/orders/reserve_for_staff/?quantity=2");
        backend.redeem(staffOrder);
        Thread.sleep(1100);
        int cardId = backend.addCard(mobile, "Visa", "4242", "12/30");
        int reservation = order("venues/12/orders/reserve/?quantity=2&price=30.0");
        int paid = order("my/orders/purchase/?order_id=" + reservation + "&payment_card_id=" + cardId);

        Activity history = fromMenu(R.id.purchaseHistoryButton, com.lanbetro.prive.history.Activity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        Host.until("both orders listed", 10000, () -> list.getChildCount() == 2);
        assertEquals("NINE ARCHES", text(list.getChildAt(0), R.id.nameLabel));
        assertEquals("THE VAULT", text(list.getChildAt(1), R.id.nameLabel));

        list.getChildAt(0).findViewById(R.id.rootView).performClick();
        // The pass's key icon pulses without end: while the screen starts, frames follow the clock
        // that Host.run moves, or the host's idle() would draw them forever.
        ShadowChoreographer.setPaused(true);
        Activity details = next(com.lanbetro.prive.history.details.Activity.class);
        ShadowChoreographer.setPaused(false);
        assertEquals("2X ENTRIES @ 30.00 (PER)", text(details, R.id.entriesLabel));
        assertTrue(text(details, R.id.bottomTitleLabel).startsWith("CHARGED, "));
        assertEquals(View.VISIBLE, details.findViewById(R.id.cardView).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.viewEntranceButton).getVisibility());

        details.findViewById(R.id.viewEntranceButton).performClick();
        Intent pass = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.lanbetro.prive.entrance.Activity.class.getName(), pass.getComponent().getClassName());
        assertEquals("" + paid, pass.getStringExtra("idOrders"));
        assertEquals(2, pass.getIntExtra("quantity", 0));
    }


    // ---------------------------------------------------------------- job 14: invite friends

    @Test
    public void inviteSendsPickedAndAddedNumbersAfterTheContactsPermission() throws Exception {
        contacts.add("Sam", "Park", "(202) 555-0147").add("Jamie", "Lee", "+44 7700 900123");
        signedIn();
        chooseRegion(1);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);

        Activity main = launch();
        Host.run(500);
        main.findViewById(R.id.hamburgerButtonView).performClick();
        Host.run(600);
        main.findViewById(R.id.inviteToPriveButton).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The user allows it in the system's prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        com.lanbetro.prive.invite.Activity invite = (com.lanbetro.prive.invite.Activity) next(com.lanbetro.prive.invite.Activity.class);
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        Host.until("the contacts listed", 10000, () -> list.getChildCount() == 2);
        assertEquals("Jamie Lee", text(list.getChildAt(0), R.id.nameLabel));
        assertEquals("+1 202-555-0147 \u2022 mobile", text(list.getChildAt(1), R.id.numberLabel));

        list.getChildAt(1).findViewById(R.id.rootView).performClick();
        tap(invite, "Add a number");
        AddContact add = (AddContact) ShadowDialog.getLatestDialog();
        add.phoneTextField.setText("2025550199");
        tap(add.getWindow().getDecorView(), "ADD");
        Host.run(300);
        assertEquals("+1 202-555-0199", text(list.getChildAt(0), R.id.numberLabel));
        list.getChildAt(0).findViewById(R.id.rootView).performClick();
        tap(invite, "CONTINUE");

        Activity confirm = next(com.lanbetro.prive.invite.confirm.Activity.class);
        assertEquals("2 SELECTED CONTACTS", text(confirm, R.id.headerLabel));
        tap(confirm, "SEND INVITATIONS");
        Host.until("the invitations sent", 10000, confirm::isFinishing);
        Host.run(300);
        assertTrue(invite.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof InvitationsSent);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        JSONArray friends = new JSONArray(request("GET", "my/friends/pending_and_confirmed/"));
        assertEquals(2, friends.length());
        assertEquals("12025550199 12025550147", friends.getJSONObject(0).getString("mobile") + " " + friends.getJSONObject(1).getString("mobile"));
        // Without the permission at the main screen's start, no contacts were uploaded.
        assertNull(backend.contactsOf(mobile));
    }

    @Test
    public void theMainScreenUploadsThePhonesContacts() throws Exception {
        contacts.add("Sam", "Park", "(202) 555-0147").add("Jamie", "Lee", "+44 7700 900123");
        signedIn();
        chooseRegion(1);
        launch();
        Host.until("the contacts uploaded", 10000, () -> backend.contactsOf(mobile) != null);
        JSONArray sent = new JSONArray(backend.contactsOf(mobile));
        assertEquals(2, sent.length());
        assertEquals("Jamie", sent.getJSONObject(0).getString("first_name"));
        assertEquals("+44 7700 900123", sent.getJSONObject(0).getString("mobile"));
        assertEquals("Park", sent.getJSONObject(1).getString("last_name"));
        assertEquals("+1 202-555-0147", sent.getJSONObject(1).getString("mobile"));
    }

    @Test
    public void pendingAndConfirmedFriendsShowInvitedAndSelectAllLeavesThemOut() throws Exception {
        contacts.add("Sam", "Park", "(202) 555-0147").add("Jamie", "Lee", "+44 7700 900123").add("Kim", "Ross", "(202) 555-0188");
        backend.createUser("447700900123", "Jamie", "Lee", "jamie@example.com");
        signedIn();
        chooseRegion(1);
        // Invited before, from this phone: Jamie has joined since, Sam has not.
        request("POST", "my/friends/invite/?data=" + URLEncoder.encode(
                "[{\"first_name\":\"Sam\",\"last_name\":\"Park\",\"mobile\":\"+1 202-555-0147\"},"
                + "{\"first_name\":\"Jamie\",\"last_name\":\"Lee\",\"mobile\":\"+44 7700 900123\"}]", "UTF-8"));

        com.lanbetro.prive.invite.Activity invite = (com.lanbetro.prive.invite.Activity) fromMenu(R.id.inviteToPriveButton, com.lanbetro.prive.invite.Activity.class);
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        Host.until("the contacts listed", 10000, () -> list.getChildCount() == 3);
        Realm realm = RealmStore.get();
        assertEquals(Friends.FriendStatus.Confirmed.getValue(), (int) realm.where(Friends.class).equalTo("mobile", "447700900123").findFirst().status);
        assertEquals(Friends.FriendStatus.Pending.getValue(), (int) realm.where(Friends.class).equalTo("mobile", "12025550147").findFirst().status);
        realm.close();
        // Jamie Lee, Kim Ross, Sam Park: the two friends are shown invited and take no taps.
        for (int i : new int[] {0, 2}) {
            assertEquals(0.3f, list.getChildAt(i).findViewById(R.id.checkmarkImageView).getAlpha(), 0.01f);
            assertFalse(list.getChildAt(i).findViewById(R.id.rootView).hasOnClickListeners());
        }

        tap(invite, "SELECT ALL CONTACTS");
        assertEquals(1, invite.selectedContacts.size());
        assertTrue(invite.selectedContacts.containsKey("+1 202-555-0188"));
        assertEquals("DESELECT ALL CONTACTS", invite.selectedAllButton.getText().toString());
    }

    @Test
    public void aRejectedNumberIsHighlighted() throws Exception {
        contacts.add("Sam", "Park", "(202) 555-0147").add("Alex", "Morgan", "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6));
        signedIn();
        chooseRegion(1);
        com.lanbetro.prive.invite.Activity invite = (com.lanbetro.prive.invite.Activity) fromMenu(R.id.inviteToPriveButton, com.lanbetro.prive.invite.Activity.class);
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        Host.until("the contacts listed", 10000, () -> list.getChildCount() == 2);
        tap(invite, "SELECT ALL CONTACTS");
        tap(invite, "CONTINUE");

        Activity confirm = next(com.lanbetro.prive.invite.confirm.Activity.class);
        tap(confirm, "SEND INVITATIONS");
        RecyclerView sent = confirm.findViewById(R.id.recycler_view);
        // Alex Morgan (this phone's own number) comes first, Sam Park second.
        Host.until("the own number highlighted", 10000,
                () -> ((TextView) sent.getChildAt(0).findViewById(R.id.numberLabel)).getCurrentTextColor() == Color.parseColor("#D0021B"));
        assertEquals(Color.BLACK, ((TextView) sent.getChildAt(1).findViewById(R.id.numberLabel)).getCurrentTextColor());
        assertEquals("Please re-check highlighted numbers", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
        assertEquals(0, new JSONArray(request("GET", "my/friends/pending_and_confirmed/")).length());
    }

    // ---------------------------------------------------------------- the user's part

    /** Launches the app to the main screen, opens the header menu and taps one of its buttons. */
    private Activity fromMenu(int button, Class<? extends Activity> screen) {
        Activity main = launch();
        assertEquals(com.lanbetro.prive.main.Activity.class, main.getClass());
        Host.run(500);
        main.findViewById(R.id.hamburgerButtonView).performClick();
        Host.run(600);
        main.findViewById(button).performClick();
        return next(screen);
    }

    private static Activity next(Class<? extends Activity> screen) {
        Activity next = Host.awaitNext(10000);
        assertEquals(screen, next.getClass());
        Host.run(300);
        // Android's getCurrentFocus() answers with the window's focused view; Robolectric's
        // shadow answers only what it is told.
        shadowOf(next).setCurrentFocus(next.getWindow().getDecorView().findFocus());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the view under root that shows the text. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" on screen", view);
        view.performClick();
        Host.run(100);
    }

    private static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An order the user placed before, sent to the server as the app sends it; returns its id. */
    private int order(String pathAndQuery) throws Exception {
        return new JSONObject(request("POST", pathAndQuery)).getInt("id");
    }

    /** A request this user's phone sent the server before the test (e.g. an earlier session). */
    private String request(String method, String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + com.lanbetro.prive.backend.Backend.HTTP_PORT
                + "/api/" + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + API.getAccessToken());
        assertTrue(c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
