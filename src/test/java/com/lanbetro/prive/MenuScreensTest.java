/*
 * Exercises the screens behind the main screen's header menu for a signed-in user with region 1,
 * which is set up before each test. Earlier user activity is created by calling the backend's HTTP
 * API directly with the app's own access token, through request and order, while backend helpers
 * grant roles, redeem orders or add cards. The tests then walk the interface with menu, fromMenu,
 * next, tap and tapRow, each of which lets Host.run time pass after acting so the screen can
 * update. next also tells the shadow which view holds focus on each screen it returns. Rows are
 * read by position after waiting for the expected count, so several tests rely on list order.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetro.prive.backend.Backend;
import com.lanbetro.prive.dialogs.AddContact;
import com.lanbetro.prive.dialogs.InvitationsSent;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.realms.Friends;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens reached from the main screen's header menu: purchase history and order details,
 * inviting friends (with the contacts upload), the profile, help and FAQ.
 */
public class MenuScreensTest extends AppTest {

    /**
     * The backend listens on the loopback address at Backend.HTTP_PORT, and every API path below
     * is appended to this prefix.
     */
    private static final String API_URL = "http://127.0.0.1:" + Backend.HTTP_PORT + "/api/";

    /**
     * Each contact is a first name, a last name and a number as written in the address book, the
     * form PhoneContacts.install takes.
     */
    private static final String[] SAM = {"Sam", "Park", "(202) 555-0147"}, JAMIE = {"Jamie", "Lee", "+44 7700 900123"};

    /**
     * JUnit runs this before each test, so every test starts signed in with region 1 chosen.
     */
    @Before
    public void signedInWithRegion() throws Exception {
        signedIn();
        chooseRegion(1);
    }

    // purchase history

    @Test
    public void historyListsOrdersNewestFirstAndOpensTonightsPass() throws Exception {
        // OWNER on venue 11 comes before the staff reservation placed there.
        backend.grantRole(mobile, 11, VenueTest.OWNER);
        // The staff order is redeemed at once, which makes it the past order in this test.
        backend.redeem(order("venues/11/orders/reserve_for_staff/?quantity=2"));
        // More than a second passes before the next orders, so they carry a later time than the
        // first.
        Thread.sleep(1100);
        // The card is saved on the server, and its id is passed to the purchase below.
        int cardId = backend.addCard(mobile, "Visa", "4242", "12/30");
        int reservation = order("venues/12/orders/reserve/?quantity=2&price=30.0");
        // The reservation for two at 30.0 each is paid with the card; paid holds the id of the
        // purchase order.
        int paid = order("my/orders/purchase/?order_id=" + reservation + "&payment_card_id=" + cardId);

        Activity history = fromMenu(R.id.purchaseHistoryButton, com.lanbetro.prive.history.Activity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        Host.until("both orders listed", 10000, () -> list.getChildCount() == 2);
        // Newest first: the paid order at venue 12 comes before the older staff order at venue 11.
        assertEquals("NINE ARCHES", text(list.getChildAt(0), R.id.nameLabel));
        assertEquals("THE VAULT", text(list.getChildAt(1), R.id.nameLabel));

        tapRow(list, 0);
        // A pass's key icon pulses without end: from here on frames follow the clock that Host.run
        // moves, or the host would draw them forever.
        ShadowChoreographer.setPaused(true);
        Activity details = next(com.lanbetro.prive.history.details.Activity.class);
        // Quantity 2 and the price 30.0, shown with two decimals and "(PER)".
        assertEquals("2X ENTRIES @ 30.00 (PER)", text(details, R.id.entriesLabel));
        assertTrue(text(details, R.id.bottomTitleLabel).startsWith("CHARGED, "));
        assertTrue(shown(details, R.id.cardView));
        assertTrue(shown(details, R.id.viewEntranceButton));

        details.findViewById(R.id.viewEntranceButton).performClick();
        Intent pass = shadowOf(app()).getNextStartedActivity();
        assertEquals(com.lanbetro.prive.entrance.Activity.class.getName(), pass.getComponent().getClassName());
        // The order id travels as a String extra named "idOrders", hence the "" + paid.
        assertEquals("" + paid, pass.getStringExtra("idOrders"));
    }

    @Test
    public void pastOrdersShowGreyWithoutAPassAndFreeOnesTellTheirReservation() throws Exception {
        backend.grantRole(mobile, 12, VenueTest.OWNER);
        backend.redeem(order("venues/12/orders/reserve_for_staff/?quantity=3"));
        Thread.sleep(1100);
        backend.grantRole(mobile, 11, VenueTest.RESIDENT);
        // A resident reservation with two free guests, never redeemed, so it is tonight's order.
        order("venues/11/orders/reserve_for_resident/?free_guests_quantity=2");

        Activity history = fromMenu(R.id.purchaseHistoryButton, com.lanbetro.prive.history.Activity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        Host.until("both orders listed", 10000, () -> list.getChildCount() == 2);
        ImageView tonight = list.getChildAt(0).findViewById(R.id.imageView);
        ImageView past = list.getChildAt(1).findViewById(R.id.imageView);
        // The pictures are set asynchronously; both must have a colour filter before their kinds
        // are compared.
        Host.until("the pictures shown", 10000, () -> tonight.getColorFilter() != null && past.getColorFilter() != null);
        // The past order gets a ColorMatrixColorFilter, the grey one; tonight's order gets a
        // filter of another kind.
        assertTrue(past.getColorFilter() instanceof ColorMatrixColorFilter);
        assertFalse(tonight.getColorFilter() instanceof ColorMatrixColorFilter);

        tapRow(list, 1);
        Activity redeemed = next(com.lanbetro.prive.history.details.Activity.class);
        assertTrue(text(redeemed, R.id.bottomTitleLabel).startsWith("RESERVATION MADE\n"));
        // The redeemed staff order: three entries at 0.00.
        assertEquals("3X ENTRIES @ 0.00 (PER)", text(redeemed, R.id.entriesLabel));
        assertFalse(shown(redeemed, R.id.cardView));
        assertFalse(shown(redeemed, R.id.viewEntranceButton));
        // CLOSE goes back to the history list, whose row 0 is tapped next.
        tap(redeemed, "CLOSE");

        tapRow(list, 0);
        // Paused here because the resident order's details show a pass.
        ShadowChoreographer.setPaused(true);
        Activity resident = next(com.lanbetro.prive.history.details.Activity.class);
        assertTrue(text(resident, R.id.bottomTitleLabel).startsWith("RESIDENT RESERVATION\nMADE "));
        // Unlike the redeemed order, the resident order still offers its pass.
        assertTrue(shown(resident, R.id.viewEntranceButton));
    }

    // invite friends

    @Test
    public void inviteSendsPickedAndAddedNumbersAfterTheContactsPermission() throws Exception {
        // The address book is set up before the main screen starts, with the permission denied so
        // the startup upload is skipped.
        PhoneContacts.install(SAM, JAMIE);
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);

        Activity main = menu(R.id.inviteToPriveButton);
        // READ_CONTACTS is the first permission the invite button asked for.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The user allows it in the system's prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is handed over by hand with the request code the shadow recorded.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        com.lanbetro.prive.invite.Activity invite = next(com.lanbetro.prive.invite.Activity.class);
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        Host.until("the contacts listed", 10000, () -> list.getChildCount() == 2);
        // Contacts are sorted by first name, so the J entry is row 0 and the S entry row 1.
        assertEquals("Jamie Lee", text(list.getChildAt(0), R.id.nameLabel));
        // "(202) 555-0147" is shown in international form with the US prefix, followed by a bullet
        // and the number's kind.
        assertEquals("+1 202-555-0147 \u2022 mobile", text(list.getChildAt(1), R.id.numberLabel));

        // Selects the S contact.
        tapRow(list, 1);
        tap(invite, "Add a number");
        AddContact add = (AddContact) ShadowDialog.getLatestDialog();
        add.phoneTextField.setText("2025550199");
        tap(add.getWindow().getDecorView(), "ADD");
        Host.run(300);
        // The number added by hand comes first in the list, in the same international form.
        assertEquals("+1 202-555-0199", text(list.getChildAt(0), R.id.numberLabel));
        // Selects the added number, making two selections.
        tapRow(list, 0);
        tap(invite, "CONTINUE");

        Activity confirm = next(com.lanbetro.prive.invite.confirm.Activity.class);
        // The header counts one picked contact plus one added number.
        assertEquals("2 SELECTED CONTACTS", text(confirm, R.id.headerLabel));
        tap(confirm, "SEND INVITATIONS");
        // The confirm screen finishes once the server has accepted the invitations.
        Host.until("the invitations sent", 10000, confirm::isFinishing);
        Host.run(300);
        // The invite screen finishes too, and the sent dialog stays on show.
        assertTrue(invite.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof InvitationsSent && ShadowDialog.getLatestDialog().isShowing());
        String friends = request("GET", "my/friends/pending_and_confirmed/");
        // Splitting on "mobile" gives three parts when the key occurs twice, once per invited
        // number; both are stored as digits with the leading country code 1.
        assertTrue(friends, friends.split("mobile").length == 3 && friends.contains("\"12025550199\"") && friends.contains("\"12025550147\""));
        // Without the permission at the main screen's start, no contacts were uploaded.
        assertNull(backend.contactsOf(mobile));
    }

    @Test
    public void theMainScreenUploadsThePhonesContacts() throws Exception {
        // The permission is not denied here, so the main screen reads the address book as it
        // starts.
        PhoneContacts.install(SAM, JAMIE);
        launch();
        Host.until("the contacts uploaded", 10000, () -> backend.contactsOf(mobile) != null);
        // The upload is one JSON array sorted by first name; the US number is sent in
        // international form and the UK number as written.
        assertEquals("[{\"first_name\":\"Jamie\",\"last_name\":\"Lee\",\"mobile\":\"+44 7700 900123\"},"
                + "{\"first_name\":\"Sam\",\"last_name\":\"Park\",\"mobile\":\"+1 202-555-0147\"}]", backend.contactsOf(mobile));
    }

    @Test
    public void pendingAndConfirmedFriendsShowInvitedAndSelectAllLeavesThemOut() throws Exception {
        PhoneContacts.install(SAM, JAMIE, new String[] {"Kim", "Ross", "(202) 555-0188"});
        // The UK number is a registered user on the backend, so the earlier invitation to it
        // becomes a confirmed friend.
        backend.createUser("447700900123", "Jamie", "Lee", "jamie@example.com");
        // Invited before, from this phone: Jamie has joined since, Sam has not.
        request("POST", "my/friends/invite/?data=" + URLEncoder.encode(
                "[{\"first_name\":\"Sam\",\"last_name\":\"Park\",\"mobile\":\"+1 202-555-0147\"},"
                + "{\"first_name\":\"Jamie\",\"last_name\":\"Lee\",\"mobile\":\"+44 7700 900123\"}]", "UTF-8"));

        com.lanbetro.prive.invite.Activity invite = fromMenu(R.id.inviteToPriveButton, com.lanbetro.prive.invite.Activity.class);
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        Host.until("the contacts listed", 10000, () -> list.getChildCount() == 3);
        // The app's local Realm store holds each friend's status, looked up by the number as
        // digits.
        Realm realm = RealmStore.get();
        // Confirmed for the number that has joined, Pending for the one that has not.
        assertEquals(Friends.FriendStatus.Confirmed.getValue(), (int) realm.where(Friends.class).equalTo("mobile", "447700900123").findFirst().status);
        assertEquals(Friends.FriendStatus.Pending.getValue(), (int) realm.where(Friends.class).equalTo("mobile", "12025550147").findFirst().status);
        // Jamie Lee, Kim Ross, Sam Park: the two friends are shown invited and take no taps.
        for (int i : new int[] {0, 2}) {
            // Invited rows show a checkmark dimmed to 0.3 alpha, and their root view has no click
            // listener.
            assertEquals(0.3f, list.getChildAt(i).findViewById(R.id.checkmarkImageView).getAlpha(), 0.01f);
            assertFalse(list.getChildAt(i).findViewById(R.id.rootView).hasOnClickListeners());
        }

        // Select all picks only the contact that has not been invited yet.
        tap(invite, "SELECT ALL CONTACTS");
        assertEquals(1, invite.selectedContacts.size());
        // The selection map is keyed by the formatted number.
        assertTrue(invite.selectedContacts.containsKey("+1 202-555-0188"));
        // The button's label flips once everything selectable is selected.
        assertEquals("DESELECT ALL CONTACTS", invite.selectedAllButton.getText().toString());
    }

    @Test
    public void selectAllCountsANumberAddedByHandAndInTheAddressBookOnce() throws Exception {
        // A single contact, whose number is then also added by hand as "2025550147".
        PhoneContacts.install(SAM);
        com.lanbetro.prive.invite.Activity invite = fromMenu(R.id.inviteToPriveButton, com.lanbetro.prive.invite.Activity.class);
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        Host.until("the contact listed", 10000, () -> list.getChildCount() == 1);
        tap(invite, "Add a number");
        AddContact add = (AddContact) ShadowDialog.getLatestDialog();
        add.phoneTextField.setText("2025550147");
        tap(add.getWindow().getDecorView(), "ADD");
        Host.run(300);

        tap(invite, "SELECT ALL CONTACTS");
        // The flip shows the selection counted as complete even though the number appears twice.
        assertEquals("DESELECT ALL CONTACTS", invite.selectedAllButton.getText().toString());
    }

    @Test
    public void aRejectedNumberIsHighlighted() throws Exception {
        // The third contact is this user's own number, which the server rejects.
        PhoneContacts.install(SAM, JAMIE, new String[] {"Alex", "Morgan", phone});
        com.lanbetro.prive.invite.Activity invite = fromMenu(R.id.inviteToPriveButton, com.lanbetro.prive.invite.Activity.class);
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        Host.until("the contacts listed", 10000, () -> list.getChildCount() == 3);
        tap(invite, "SELECT ALL CONTACTS");
        tap(invite, "CONTINUE");

        Activity confirm = next(com.lanbetro.prive.invite.confirm.Activity.class);
        tap(confirm, "SEND INVITATIONS");
        RecyclerView sent = confirm.findViewById(R.id.recycler_view);
        // Alex Morgan (this phone's own number) comes first.
        Host.until("the own number highlighted", 10000,
                () -> ((TextView) sent.getChildAt(0).findViewById(R.id.numberLabel)).getCurrentTextColor() == Color.parseColor("#D0021B"));
        // The other rows keep black text.
        assertEquals(Color.BLACK, ((TextView) sent.getChildAt(1).findViewById(R.id.numberLabel)).getCurrentTextColor());
        // The toast explains the red numbers.
        assertEquals("Please re-check highlighted numbers", ShadowToast.getTextOfLatestToast());
        // The confirm screen stays open so the user can correct them.
        assertFalse(confirm.isFinishing());
    }

    // the profile

    @Test
    public void profileShowsTheUserAndSavesEdits() throws Exception {
        Activity profile = fromMenu(R.id.editProfileButton, com.lanbetro.prive.profile.Activity.class);
        EditText first = profile.findViewById(R.id.firstNameTextField);
        EditText email = profile.findViewById(R.id.emailTextField);
        assertEquals("Alex", first.getText().toString());
        assertEquals("Morgan", text(profile, R.id.lastNameTextField));
        assertEquals("alex@example.com", email.getText().toString());

        // Touches the field before editing it, as a user would.
        touch(first);
        first.setText("Alexandra");
        email.setText("alexandra@example.com");
        tap(profile, "SAVE CHANGES");
        // The profile is saved and then read back, so the stored first name changes only after
        // that round trip.
        Host.until("the profile saved and read again", 10000, () -> "Alexandra".equals(Profile.getFirstName()));
        // The change is checked on the server too.
        JSONObject saved = new JSONObject(request("GET", "my/data/"));
        assertEquals("Alexandra", saved.getString("first_name"));
        assertEquals("alexandra@example.com", saved.getString("email"));
    }

    @Test
    public void anInvalidEmailOrAnEmptyNameIsNotSent() throws Exception {
        Activity profile = fromMenu(R.id.editProfileButton, com.lanbetro.prive.profile.Activity.class);
        EditText email = profile.findViewById(R.id.emailTextField);
        touch(email);
        // An email without a top-level domain is refused.
        email.setText("alex@example");
        tap(profile, "SAVE CHANGES");
        EditText last = profile.findViewById(R.id.lastNameTextField);
        email.setText("alex@example.org");
        // A valid email with an empty last name is refused as well.
        last.setText("");
        tap(profile, "SAVE CHANGES");
        Host.run(1500);
        // Neither attempt reached the server, so the original email remains.
        assertEquals("alex@example.com", new JSONObject(request("GET", "my/data/")).getString("email"));
        // The empty field's hint turns the app's error red.
        assertEquals(ContextCompat.getColor(profile, R.color.errorRed), last.getCurrentHintTextColor());
        // The save button stays visible for another try.
        assertTrue(shown(profile, R.id.saveChangesButton));
    }

    @Test
    public void aPhotoFromTheCameraOrGalleryIsUploadedAndCanBeRemoved() throws Exception {
        // The phone has a camera app.
        ResolveInfo camera = new ResolveInfo();
        // Registers a resolver entry for image capture so that the camera option finds an app to
        // start.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity profile = fromMenu(R.id.editProfileButton, com.lanbetro.prive.profile.Activity.class);
        View remove = profile.findViewById(R.id.removePhotoButton);
        // There is no photo yet, so the remove button is hidden.
        assertFalse(remove.isShown());

        tap(profile, "CHANGE PHOTO");
        tap(profile, "TAKE PHOTO");
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The camera's picture arrives as a 40 by 40 bitmap in the "data" extra.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        Host.until("the camera's photo uploaded", 10000, () -> remove.getVisibility() == View.VISIBLE);
        // The path after the first upload, kept to tell the next upload apart.
        String fromCamera = Profile.getPhotoPath();

        // The gallery serves the picked picture as a stream (the host's part).
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 48 by 48 PNG made with ImageIO serves as the gallery picture.
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        // The content resolver hands out a fresh stream over the same bytes each time the URI is
        // opened.
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        tap(profile, "CHANGE PHOTO");
        tap(profile, "CHOOSE FROM LIBRARY");
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The pick result carries only the URI, so the app must read the picture through the
        // resolver.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Host.until("the gallery's photo uploaded", 10000, () -> !fromCamera.equals(Profile.getPhotoPath()));
        // Fetched back from the server's images path; the bytes must equal the PNG exactly, so the
        // gallery file is uploaded unchanged.
        try (InputStream in = new URL("http://127.0.0.1:" + Backend.HTTP_PORT + "/images/" + Profile.getPhotoPath()).openStream()) {
            assertArrayEquals(png.toByteArray(), in.readAllBytes());
        }

        tap(profile, "CHANGE PHOTO");
        tap(profile, "REMOVE PHOTO");
        Host.until("the photo removed", 10000, () -> remove.getVisibility() == View.GONE);
        // The stored path becomes the empty string, and the server's data drops the photo_path
        // key.
        assertEquals("", Profile.getPhotoPath());
        assertFalse(new JSONObject(request("GET", "my/data/")).has("photo_path"));
    }

    @Test
    public void logOutEndsTheSessionClearsTheStoreAndReturnsToLogin() throws Exception {
        Activity profile = fromMenu(R.id.editProfileButton, com.lanbetro.prive.profile.Activity.class);
        // The token is kept now because logging out removes it.
        String token = API.getAccessToken();
        tap(profile, "LOG OUT");
        next(com.lanbetro.prive.welcome.login.Activity.class);
        assertTrue(profile.isFinishing());
        // The latest dialog is the progress HUD, and it must be closed.
        assertFalse("the progress HUD is closed", ShadowDialog.getLatestDialog().isShowing());
        SharedPreferences prefs = app().getSharedPreferences("Prive", 0);
        // Each key is checked on its own and named in the failure message.
        for (String key : new String[] {"accessToken", "expiresIn", "profile", "profileRegion"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertFalse(API.isAuthorized());
        HttpURLConnection c = (HttpURLConnection) new URL(API_URL + "my/data/").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // The old token is refused with 401, so the session ended on the server and not only on
        // the phone.
        assertEquals(401, c.getResponseCode());
    }

    // help and FAQ

    @Test
    public void helpOpensTheSupportComposerAndLoadsTheLegalTexts() throws Exception {
        Activity faq = fromMenu(R.id.helpFaqButton, com.lanbetro.prive.faq.Activity.class);
        tap(faq, "CONTACT SUPPORT");
        // The support action shows up only in the log under this tag, as a line starting with this
        // text.
        assertTrue(ShadowLog.getLogsForTag("Intercom").stream().anyMatch(log -> log.msg.startsWith("message composer asked for")));

        tap(faq, "TERMS OF USE");
        Activity terms = next(com.lanbetro.prive.faq.activities.TermsOfUse.class);
        // The terms screen's web view receives its HTML through loadDataWithBaseURL.
        assertTrue(html(terms).contains("<h1>Terms of Service</h1>"));
        tap(terms, "CLOSE");
        assertTrue(terms.isFinishing());

        tap(faq, "PRIVACY POLICY");
        assertTrue(html(next(com.lanbetro.prive.faq.activities.PrivacyPolicy.class)).contains("<h1>Privacy Policy</h1>"));
    }

    /** The HTML that the screen's web view was given, once loaded. */
    private static String html(Activity screen) {
        WebView view = screen.findViewById(R.id.webView);
        // The web view's last data stays null until the screen has given it the page.
        Host.until("the page loaded", 10000, () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    // the user's part

    /** Launches the app to the main screen, opens the header menu and taps one of its buttons. */
    private Activity menu(int button) {
        Activity main = launch();
        // Fails early if the launch did not reach the main screen.
        assertEquals(com.lanbetro.prive.main.Activity.class, main.getClass());
        Host.run(500);
        main.findViewById(R.id.hamburgerButtonView).performClick();
        Host.run(600);
        main.findViewById(button).performClick();
        return main;
    }

    private <T extends Activity> T fromMenu(int button, Class<T> screen) {
        menu(button);
        // The main screen returned by menu is dropped; callers work with the screen it started.
        return next(screen);
    }

    private static <T extends Activity> T next(Class<T> screen) {
        // Throws ClassCastException if the started screen is of another class.
        T next = screen.cast(Host.awaitNext(10000));
        Host.run(300);
        // Android's getCurrentFocus() answers with the window's focused view; Robolectric's
        // shadow answers only what it is told.
        shadowOf(next).setCurrentFocus(next.getWindow().getDecorView().findFocus());
        return next;
    }

    private static boolean shown(Activity activity, int id) {
        // Checks only the view's own visibility, unlike isShown, which also looks at its
        // ancestors.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tapRow(RecyclerView list, int position) {
        // The clickable part of a row is its rootView child.
        list.getChildAt(position).findViewById(R.id.rootView).performClick();
        Host.run(100);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger on the view: down and up. */
    private static void touch(View view) {
        // Down at 0 ms and up at 50 ms at the point (5, 5) in the view's own coordinates, a short
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.run(300);
    }

    /** Taps the one shown view under root whose text is the given one. */
    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text that contains the given one, ignoring case, so the
        // list can hold longer labels.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only exact matches are kept.
        found.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        // Exactly one match is required, and the text serves as the failure message.
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        Host.run(100);
    }

    private static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** An order the user placed before, sent to the server as the app sends it; returns its id. */
    private int order(String pathAndQuery) throws Exception {
        // The server answers with the created order as JSON, and its "id" is returned.
        return new JSONObject(request("POST", pathAndQuery)).getInt("id");
    }

    /** A request this user's phone sent the server before the test (e.g. an earlier session). */
    private String request(String method, String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API_URL + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        // Sent with the app's current access token, so the server sees the signed-in user.
        c.setRequestProperty("Authorization", "Bearer " + API.getAccessToken());
        // Any status of 300 or above fails the test before the body is read.
        assertTrue(c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
