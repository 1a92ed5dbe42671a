/*
 * Robolectric tests that drive the app's entrance flows end to end against the test backend
 * inherited from AppTest. Each test buys orders through `backend`, launches the app and steps the
 * main looper through Host, which advances it 25 ms at a time with short real sleeps so that
 * network threads can answer. The helpers chain in a fixed order: `bought` prepares the phone and
 * the order, `openPassFromThePrompt` goes from the unused-entrance prompt to the pass, and
 * `openContacts`, `pick` and `confirm` walk the passing flow. `order`, `publicId` and `qrText`
 * read the results back from the backend and from the screen.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanbetro.prive.dialogs.EntrancesPassed;
import com.lanbetro.prive.dialogs.EntrancesQuantityPicker;
import com.lanbetro.prive.dialogs.UnusedEntrance;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tonight's entrances and the unused-entrance prompt; the entrance pass; passing entrances to
 * contacts.
 */
public class EntrancesTest extends AppTest {
    /**
     * First name, last name and mobile, in that order. `passes` reads a recipient at indexes 0 to
     * 2, and tests match `BOB[2]` against the number that a screen shows.
     */
    static final String[] BOB = {"Bob", "Kay", "+1 202-555-0143"};

    /**
     * The pass's key icon pulses for ever; frames run when the host's clock moves (Host.run), not
     * all at once whenever the looper idles.
     */
    @Before
    public void framesFollowTheClock() {
        // Runs before every test, so no test starts with frames that run unpaced.
        ShadowChoreographer.setPaused(true);
    }

    /** This phone's owner, with this address book, bought entrances tonight; returns the order. */
    private int bought(int idVenue, int quantity, String[]... addressBook) throws Exception {
        // The contacts are installed before sign-in and launch, so the contacts screen later lists
        // exactly these entries.
        PhoneContacts.install(addressBook);
        signedIn();
        chooseRegion(1);
        // The order is placed on the backend for the signed-in `mobile`, not through the UI, and
        // its id is returned for `order(id)` to look up later.
        return backend.buy(mobile, idVenue, quantity);
    }

    /**
     * Polls for up to 20 s, stepping the looper. It checks both the type and `isShowing`, because
     * an earlier dialog, or one already dismissed, stays the latest until another replaces it. The
     * timeout message names the dialog class.
     */
    private static <T extends Dialog> T awaitDialog(Class<T> type) {
        Host.until(type.getSimpleName(), 20000, () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Launches; the brand-new order is prompted; "view entrance" opens its pass. */
    private com.lanbetro.prive.entrance.Activity openPassFromThePrompt() {
        launch();
        awaitDialog(UnusedEntrance.class).findViewById(R.id.viewEntranceButton).performClick();
        Activity pass = Host.awaitNext(5000);
        // Gives the new pass half a second of looper time, so that its views are filled before a
        // test reads them.
        Host.run(500);
        return (com.lanbetro.prive.entrance.Activity) pass;
    }

    /**
     * "Pass an entrance" opens the contacts screen. Robolectric's getCurrentFocus() answers only
     * what a test set, so it is told the focus the window holds (the screen's root view).
     */
    private static Activity openContacts(Activity pass) {
        pass.findViewById(R.id.passAnEntranceButton).performClick();
        Activity contacts = Host.awaitNext(5000);
        Host.until("the address book", 5000, () -> ((RecyclerView) contacts.findViewById(R.id.recycler_view)).getChildCount() > 0);
        shadowOf(contacts).setCurrentFocus(contacts.getWindow().getCurrentFocus());
        return contacts;
    }

    /** In the list row under root that shows text, the view with this id (maybe the row itself). */
    private static View row(View root, String text, int id) {
        // Climbs from the matching text view through its parents until one contains `id`. If the
        // text view itself has that id, it is returned. If no view shows the text, `find` returns
        // null and the loop throws.
        View view = find(root, text);
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /** The list row that shows text. */
    private static View listRow(View root, String text) {
        View view = find(root, text);
        // Stops at the child whose parent is the list itself, so `performClick` reaches the item
        // view that owns the click handler, not an inner label.
        while (!(view.getParent() instanceof android.widget.AdapterView || view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first and pre-order, it returns the first TextView whose text starts with `text`. A
     * prefix is enough, so "Bob Kay" would also match a longer name. Hidden views are searched
     * too, unlike `Host.visibleTexts`. It returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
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

    /** Taps a contact, raises the picker to quantity with its + button, and confirms. */
    private static void pick(Activity contacts, String text, int quantity) {
        // Gives the list 300 ms of looper time before the row is looked up, for example after a
        // previous picker has closed.
        Host.run(300);
        listRow(contacts.findViewById(R.id.recycler_view), text).performClick();
        EntrancesQuantityPicker picker = awaitDialog(EntrancesQuantityPicker.class);
        // The picker opens at 1, so it takes `quantity - 1` taps. For quantity 2 that is one tap,
        // giving "2" as `passesCannotExceedTheEntrancesLeft` checks.
        for (int i = 1; i < quantity; i++) {
            picker.findViewById(R.id.plusButton).performClick();
        }
        picker.findViewById(R.id.confirmButton).performClick();
    }

    /** Continue, then "pass entrances" on the confirm screen; returns the confirm screen. */
    private static Activity confirm(Activity contacts) {
        // Buttons are found by their label's text prefix across the whole window, not by id.
        find(contacts.getWindow().getDecorView(), "CONTINUE").performClick();
        Activity confirm = Host.awaitNext(5000);
        find(confirm.getWindow().getDecorView(), "PASS ENTRANCES").performClick();
        return confirm;
    }

    // ----------------------------------------------------------------------- tonight's entrances

    @Test
    public void tonightsEntrancesOpenFromTheHeaderAndTheVenuePage() throws Exception {
        int first = bought(12, 1);
        // A second order at the same venue, placed directly because the phone is already set up. 1
        // + 2 gives the "3" asserted below.
        int second = backend.buy(mobile, 12, 2);
        com.lanbetro.prive.main.Activity main = (com.lanbetro.prive.main.Activity) launch();
        // "Not now" dismisses the prompt, so the header behind it can be tapped.
        awaitDialog(UnusedEntrance.class).findViewById(R.id.notNowButton).performClick();

        main.venuesHeaderFrame.findViewById(R.id.unredeemedButton).performClick();
        // 700 ms lets the frame's open animation run before `isShowed` is read. The close below
        // waits the same way.
        Host.run(700);
        assertTrue(main.unredeemedFrame.isShowed);
        assertTrue(Host.visibleTexts(main).containsAll(Arrays.asList("TONIGHT", "NINE ARCHES", "LONDON, ENGLAND", "3")));
        main.unredeemedFrame.findViewById(R.id.closeButton).performClick();
        Host.run(700);
        assertFalse(main.unredeemedFrame.isShowed);

        row(main.venuesFragment.getView(), "NINE ARCHES", R.id.imageView).performClick();
        Host.run(1000);
        assertEquals(View.VISIBLE, main.venueFragment.unredeemedView.getVisibility());
        main.venueFragment.unredeemedView.findViewById(R.id.viewAccessButton).performClick();
        Host.run(700);
        assertTrue(main.unredeemedFrame.isShowed);

        row(main.unredeemedFrame, "NINE ARCHES", R.id.viewDetailsButton).performClick();
        Activity pass = Host.awaitNext(5000);
        assertEquals(com.lanbetro.prive.entrance.Activity.class, pass.getClass());
        // Both orders at the venue tonight make one pass.
        assertEquals(new HashSet<>(Arrays.asList("" + first, "" + second)),
                new HashSet<>(Arrays.asList(pass.getIntent().getStringExtra("idOrders").split(","))));
        assertEquals("3", ((TextView) pass.findViewById(R.id.entrancesQuantityLabel)).getText().toString());
    }

    @Test
    public void anEntrancePassedToThisPhoneIsPromptedAndShownAsPassed() throws Exception {
        // An empty address book. The entrance comes from Bob: `createUser` returns his token, he
        // buys 2 and passes 1 to this phone's number with a "+" in front.
        PhoneContacts.install();
        signedIn();
        chooseRegion(1);
        String friend = backend.createUser(BOB[2], BOB[0], BOB[1], "bob@example.com");
        backend.buy(BOB[2], 11, 2);
        passes(friend, 11, new String[]{"Alex", "Morgan", "+" + mobile}, 1);

        com.lanbetro.prive.entrance.Activity pass = openPassFromThePrompt();
        assertTrue(Host.visibleTexts(pass).contains("PASSED FROM BOB KAY"));
        // An entrance received from someone else cannot be passed on, so its button is gone.
        assertEquals(View.GONE, pass.findViewById(R.id.passAnEntranceButton).getVisibility());
        assertEquals("1", ((TextView) pass.findViewById(R.id.entrancesQuantityLabel)).getText().toString());
    }

    // ------------------------------------------------------------------------- the entrance pass

    @Test
    public void thePassShowsItsCodeMapDirectionsAndWhomItWasPassedTo() throws Exception {
        int id = bought(11, 2);
        // The owner passes 1 of their 2 entrances to Bob through the server with the app's own
        // token, before launch. The pass then counts 1 left.
        passes(com.lanbetro.prive.helpers.API.getAccessToken(), 11, BOB, 1);
        com.lanbetro.prive.entrance.Activity pass = openPassFromThePrompt();

        // The code must read as a JSON array holding the order's public id.
        assertEquals(new JSONArray().put(publicId(id)).toString(), qrText(pass));
        View map = pass.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map fragment's view is a TextView here, whose text begins with the venue's name and
        // street.
        assertTrue(((TextView) map).getText().toString().startsWith("The Vault\n12 Vine Street"));

        pass.findViewById(R.id.mapBottomButtonLabel).performClick();
        Intent directions = shadowOf(pass.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // A geo URI with the venue's latitude and longitude to six decimals.
        assertEquals("geo:51.509800,-0.136400", directions.getDataString());

        assertEquals("1", ((TextView) pass.findViewById(R.id.entrancesQuantityLabel)).getText().toString());
        pass.findViewById(R.id.passedEntrancesButton).performClick();
        Host.run(1000);
        assertTrue(Host.visibleTexts(pass).containsAll(Arrays.asList("PASSED 1 ENTRANCE", "Bob Kay", BOB[2], "PASS TO ANOTHER CONTACT")));
    }

    @Test
    public void theMapButtonOpensTheMapAppBeforeTheMapHasLoaded() throws Exception {
        bought(11, 1);
        launch();
        awaitDialog(UnusedEntrance.class).findViewById(R.id.viewEntranceButton).performClick();
        Intent[] opened = new Intent[1];
        // `getNextStartedActivity` takes the intent without building the activity, unlike
        // `Host.awaitNext`. The assignment inside the lambda keeps it in the one-element array.
        Host.until("the pass", 5000, () -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The screen is up; the map has not been handed over yet.
        Activity pass = Robolectric.buildActivity(com.lanbetro.prive.entrance.Activity.class, opened[0]).create().start().resume().get();
        pass.findViewById(R.id.mapBottomButtonLabel).performClick();
        assertEquals("geo:51.509800,-0.136400", shadowOf(pass.getApplication()).getNextStartedActivity().getDataString());
    }

    // ------------------------------------------------------------- passing entrances to contacts

    @Test
    public void entrancesArePassedToAPhoneContactAndANumberTypedIn() throws Exception {
        // Two entrances: one goes to the address-book contact and one to a typed-in number,
        // leaving 0 and a shared count of 2.
        int id = bought(11, 2, BOB);
        com.lanbetro.prive.entrance.Activity pass = openPassFromThePrompt();
        Activity contacts = openContacts(pass);
        pick(contacts, "Bob Kay", 1);

        contacts.findViewById(R.id.addContactButton).performClick();
        Dialog add = awaitDialog(com.lanbetro.prive.dialogs.AddContact.class);
        add.findViewById(R.id.phoneCountryView).performClick();
        Activity countries = Host.awaitNext(5000);
        Host.run(300);
        ((EditText) countries.findViewById(R.id.searchTextField)).setText("united kingdom");
        Host.run(300);
        listRow(countries.getWindow().getDecorView(), "United Kingdom").performClick();
        Host.run(300);
        assertEquals("+44", ((TextView) add.findViewById(R.id.countryCodeTextLabel)).getText().toString());
        EditText number = add.findViewById(R.id.phoneTextField);
        number.setText("02079460012");
        // The field formats as it is typed: eleven digits become "0207 946 0012".
        assertEquals("0207 946 0012", number.getText().toString());
        add.findViewById(R.id.confirmButton).performClick();
        // The typed number now appears in the list in international form, without the leading 0.
        pick(contacts, "+44 20 7946 0012", 1);

        Activity confirm = confirm(contacts);
        EntrancesPassed passed = awaitDialog(EntrancesPassed.class);
        // The popup closes by itself. Both the confirm and contacts screens then finish, back to
        // the pass.
        Host.until("the passed popup to go", 5000, () -> !passed.isShowing());
        assertTrue(confirm.isFinishing() && contacts.isFinishing());
        assertEquals("0", ((TextView) pass.findViewById(R.id.entrancesQuantityLabel)).getText().toString());
        assertTrue(Host.visibleTexts(pass).containsAll(Arrays.asList("PASSED 2 ENTRANCES", "Bob Kay", BOB[2], "+44 20 7946 0012")));
        assertEquals(2, order(id).getInt("shared_entrances_quantity"));
    }

    @Test
    public void passesCannotExceedTheEntrancesLeft() throws Exception {
        // Two contacts but only two entrances. Giving both to Bob leaves none for Ann.
        bought(11, 2, BOB, new String[]{"Ann", "Lee", "+1 202-555-0177"});
        Activity contacts = openContacts(openPassFromThePrompt());

        listRow(contacts.findViewById(R.id.recycler_view), "Bob Kay").performClick();
        EntrancesQuantityPicker picker = awaitDialog(EntrancesQuantityPicker.class);
        picker.findViewById(R.id.plusButton).performClick();
        // At the maximum, 2, the plus button hides. The extra tap below must leave the count at 2.
        assertEquals(View.GONE, picker.findViewById(R.id.plusButton).getVisibility());
        picker.findViewById(R.id.plusButton).performClick();
        assertEquals("2", ((TextView) picker.findViewById(R.id.quantityLabel)).getText().toString());
        picker.findViewById(R.id.confirmButton).performClick();

        listRow(contacts.findViewById(R.id.recycler_view), "Ann Lee").performClick();
        assertEquals("You have spent all your entrances", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still Bob's picker, now dismissed, so Ann's tap opened no new
        // picker and only the toast appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNumberTheServerRejectsIsHighlighted() throws Exception {
        // "12345" is the number the backend refuses. It is shown below as "+1 12345".
        int id = bought(11, 2, BOB, new String[]{"Cab", "Line", "12345"});
        Activity contacts = openContacts(openPassFromThePrompt());
        pick(contacts, "Bob Kay", 1);
        pick(contacts, "Cab Line", 1);

        Activity confirm = confirm(contacts);
        // Waits for any toast, then gives the highlighting 300 ms to apply before reading colours.
        Host.until("the server's answer", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        Host.run(300);
        assertEquals("Please re-check highlighted numbers", ShadowToast.getTextOfLatestToast());
        // On a rejection the confirm screen stays open, the refused number is drawn in the
        // highlight colour, the accepted one stays black and nothing is shared.
        assertFalse(confirm.isFinishing());
        TextView rejected = (TextView) find(confirm.getWindow().getDecorView(), "+1 12345");
        TextView accepted = (TextView) find(confirm.getWindow().getDecorView(), BOB[2]);
        assertEquals(Color.parseColor("#D0021B"), rejected.getCurrentTextColor());
        assertEquals(Color.BLACK, accepted.getCurrentTextColor());
        assertEquals(0, order(id).getInt("shared_entrances_quantity"));
    }

    // ------------------------------------------------------------------------------------ helpers

    /** What another app posts for the holder of token: it passes entrances to a number. */
    private static void passes(String token, int idVenue, String[] to, int quantity) throws Exception {
        // A JSON array with one recipient object. It is URL-encoded into the form body beside
        // `venue_id`.
        String data = new JSONArray().put(new JSONObject().put("first_name", to[0]).put("last_name", to[1])
                .put("mobile", to[2]).put("entrances_quantity", quantity)).toString();
        // Posts straight to the test backend on the loopback address, bypassing the app's UI.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + com.lanbetro.prive.backend.Backend.HTTP_PORT + "/api/my/orders/share_for_free/").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("venue_id=" + idVenue + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // `getResponseCode` sends the request and reads the status. Anything but 200 fails the
        // test.
        assertEquals(200, http.getResponseCode());
    }

    /**
     * A linear scan of the orders the backend holds for `mobile`. It throws AssertionError when
     * the id is absent, so a test fails instead of getting null.
     */
    private JSONObject order(int id) throws Exception {
        JSONArray orders = backend.ordersOf(mobile);
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getInt("id") == id) {
                return orders.getJSONObject(i);
            }
        }
        throw new AssertionError("no order " + id);
    }

    private String publicId(int id) throws Exception {
        return order(id).getString("public_id");
    }

    /** The text of the QR code the pass shows, read as a door scanner would. */
    private static String qrText(Activity pass) throws Exception {
        ImageView qr = pass.findViewById(R.id.qrCodeImageView);
        // The code image is set asynchronously. Until a BitmapDrawable appears, the view may hold
        // nothing or a placeholder.
        Host.until("the QR code", 10000, () -> qr.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Packed ARGB pixels, row by row with a stride of the bitmap's width, are what
        // RGBLuminanceSource takes. HybridBinarizer turns them to black and white, and `decode`
        // throws if no code can be read.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
