/*
 * Tests the venue page inside the main activity's pager, where item 0 is the list, 1 a venue page
 * and 2 the checkout. The static helpers find views by their exact visible text with a depth-first
 * walk, join shown texts with " | " for substring checks, and tap by text with a short run
 * afterwards. After the UI steps, the tests read orders, roles and pushes back from the backend.
 * mainScreen, row, open, pick, tap, withText and texts are static, and mainScreen takes the
 * AppTest, so these taps can be driven from another test instance.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetro.prive.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The venue page. A user picks a quantity and reserves; residents and staff reserve as
 * their roles allow; "notify me" on a sold-out venue; a closed venue.
 */
public class VenueTest extends AppTest {
    /**
     * Role ids as passed to the backend's grantRole.
     */
    static final int OWNER = 1, DOORMAN = 3, RESIDENT = 4;

    @Test
    public void pickAQuantityAndReserve() throws Exception {
        signedIn();
        com.lanbetro.prive.main.Activity main = mainScreen(1);
        open(main, "THE VAULT");
        pick(main, 1);
        // One tap on plus shows 3X, so the picker opened at a quantity of 2.
        assertTrue(texts(main.venueFragment.getView()).contains("3X $25.00 PER PERSON"));

        main.findViewById(R.id.infoButton).performClick();
        // The info button opens a dialog, picked up as the latest one shown.
        Dialog access = ShadowDialog.getLatestDialog();
        assertTrue(access instanceof com.lanbetro.prive.dialogs.DescriptionOfAccess && access.isShowing());
        access.findViewById(R.id.okButton).performClick();
        assertFalse(access.isShowing());

        tap(main.venueFragment.getView(), "CONTINUE");
        Host.until("the checkout", 10000, () -> main.pager.getCurrentItem() == 2);
        assertTrue(texts(main.purchaseFragment.getView()).contains("3 ENTRIES"));
        // The order exists as soon as checkout opens: status id 1, three entrances, and a price
        // compared within 0.001.
        JSONObject order = backend.ordersOf(mobile).getJSONObject(0);
        assertEquals(1, order.getJSONObject("status").getInt("id"));
        assertEquals(3, order.getInt("entrances_quantity"));
        assertEquals(25.0, order.getDouble("entrances_price"), 0.001);
    }

    @Test
    public void rolesSetTheLimitsAndThePrice() throws Exception {
        signedIn();
        backend.grantRole(mobile, 11, RESIDENT); // two guests free, then 15.00 each
        backend.grantRole(mobile, 12, DOORMAN);  // 3 entrances left tonight
        com.lanbetro.prive.main.Activity main = mainScreen(1);

        open(main, "THE VAULT");
        assertTrue(texts(main.venueFragment.getView()).contains("Your residency allows you + 2 guests\nat no charge"));
        // Four taps stop at 3, the resident plus the two free guests the page offers.
        pick(main, 4);
        assertEquals("3", ((TextView) main.findViewById(R.id.quantityLabel)).getText().toString());
        reserveWithoutCheckout(main);
        JSONObject free = backend.ordersOf(mobile).getJSONObject(0);
        // All three entrances are free, so the order carries no purchase transaction.
        assertEquals(3, free.getInt("free_entrances_quantity"));
        assertFalse(free.has("purchase_transaction"));

        // The free guests are used: more are paid for, at the resident's price.
        open(main, "THE VAULT");
        // Shown texts are joined by " | ", so the price and its unit appear as separate views.
        assertTrue(texts(main.venueFragment.getView()).contains("15.00 | PER PERSON"));
        // With no plus taps, a quantity of one goes to checkout.
        tap(main.venueFragment.getView(), "SELECT ENTRIES");
        tap(main.venueFragment.getView(), "CONTINUE");
        Host.until("the checkout", 10000, () -> main.pager.getCurrentItem() == 2);
        assertTrue(texts(main.purchaseFragment.getView()).contains("X1 $15.00 PER PERSON"));
        // The first order now listed is the paid one, at the resident's price.
        assertEquals(15.0, backend.ordersOf(mobile).getJSONObject(0).getDouble("entrances_price"), 0.001);
        // Back first returns to the venue page, and the back button then returns to the list.
        main.onBackPressed();
        Host.until("the venue page", 10000, () -> main.pager.getCurrentItem() == 1);
        main.findViewById(R.id.backButtonView).performClick();

        // Staff are held to their own cap, not to the entrances left.
        open(main, "NINE ARCHES");
        assertTrue(texts(main.venueFragment.getView()).contains("Your role has no limitations"));
        // Eleven taps stop at 10, the staff cap, rather than at the entrances left.
        pick(main, 11);
        assertEquals("10", ((TextView) main.findViewById(R.id.quantityLabel)).getText().toString());
        reserveWithoutCheckout(main);
        assertEquals(10, backend.ordersOf(mobile).getJSONObject(0).getInt("free_entrances_quantity"));
    }

    @Test
    public void anOwnersCapDoesNotCarryOverToAnotherVenue() throws Exception {
        signedIn();
        // Opening the owner's venue first and then leaving it checks that the owner's cap is not
        // kept for the next venue.
        backend.grantRole(mobile, 12, OWNER);
        com.lanbetro.prive.main.Activity main = mainScreen(1);
        open(main, "NINE ARCHES");
        main.findViewById(R.id.backButtonView).performClick();

        // A regular at The Vault (40 left tonight) takes 10 at most.
        open(main, "THE VAULT");
        pick(main, 11);
        // The quantity stops at 10 here.
        assertEquals("10", ((TextView) main.findViewById(R.id.quantityLabel)).getText().toString());
    }

    @Test
    public void closedOrSoldOutVenueShowsSoAndNotifyMeRegisters() throws Exception {
        signedIn();
        // Venue 21 is sold out before the main screen loads region 2.
        backend.setQuantity(21, 0);
        com.lanbetro.prive.main.Activity main = mainScreen(2);

        View closed = row(main, "CANAL CLUB");
        // A closed venue's row shows its closed label, and tapping it leaves the pager on the
        // list.
        assertEquals(View.VISIBLE, closed.findViewById(R.id.closedLabel).getVisibility());
        closed.findViewById(R.id.imageView).performClick();
        Host.run(500);
        assertEquals(0, main.pager.getCurrentItem());

        open(main, "MILL HOUSE");
        String page = texts(main.venueFragment.getView());
        // A sold-out page shows a price placeholder, offers notify-me, and has no way to select
        // entries.
        assertTrue(page.contains("$ | ___ | PER PERSON"));
        assertTrue(page.contains("WOULD YOU LIKE TO BE NOTIFIED"));
        assertFalse(page.contains("SELECT ENTRIES"));
        tap(main.venueFragment.getView(), "NOTIFY ME");
        Host.until("the request", 10000, () -> texts(main.venueFragment.getView()).contains("YOU WILL BE NOTIFIED"));

        // Restocking venue 21 makes the backend push to the requester, with the venue id sent as a
        // string.
        backend.setQuantity(21, 5);
        Backend.Push push = backend.pushes().get(0);
        assertEquals(mobile, push.mobile);
        assertEquals("venue_entrances_became_available", push.data.get("type"));
        assertEquals("21", push.data.get("venue_id"));
    }

    // ------------------------------------------------------------------ a user's taps

    /** Launches the app with this phone's session and the region chosen: the main screen. */
    static com.lanbetro.prive.main.Activity mainScreen(AppTest test, int region) {
        // The region is chosen before launch so the splash routes to the main screen, which then
        // gets a second to load.
        test.chooseRegion(region);
        com.lanbetro.prive.main.Activity main = (com.lanbetro.prive.main.Activity) test.launch();
        Host.run(1000);
        return main;
    }

    private com.lanbetro.prive.main.Activity mainScreen(int region) {
        return mainScreen(this, region);
    }

    /** The venue's row on the main screen, once listed. */
    static View row(com.lanbetro.prive.main.Activity main, String name) {
        // withText only sees shown views, so this waits until the name is visibly listed.
        Host.until(name + " listed", 20000, () -> withText(main.venuesFragment.getView(), name) != null);
        View row = withText(main.venuesFragment.getView(), name);
        // Climbs from the text view to the enclosing view with the rootView id, which is the row
        // itself.
        while (row.getId() != R.id.rootView) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the venue's row and waits for its page. */
    static void open(com.lanbetro.prive.main.Activity main, String name) {
        row(main, name).findViewById(R.id.imageView).performClick();
        // Page 1 of the pager is the venue page.
        Host.until(name + "'s page", 10000, () -> main.pager.getCurrentItem() == 1);
        Host.run(500);
    }

    /** Opens the picker and taps plus that many times. */
    static void pick(com.lanbetro.prive.main.Activity main, int plus) {
        // Opens the picker, then taps plus; the caller reads the quantity label to see where it
        // stopped.
        tap(main.venueFragment.getView(), "SELECT ENTRIES");
        for (int i = 0; i < plus; i++) {
            main.findViewById(R.id.plusButton).performClick();
        }
    }

    /** CONTINUE on an order with nothing to pay: confirmed at once, back on the list. */
    private static void reserveWithoutCheckout(com.lanbetro.prive.main.Activity main) {
        // With nothing to pay, CONTINUE returns straight to the list and shows a PurchaseComplete
        // dialog instead of opening checkout.
        tap(main.venueFragment.getView(), "CONTINUE");
        Host.until("the list", 10000, () -> main.pager.getCurrentItem() == 0);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done instanceof com.lanbetro.prive.dialogs.PurchaseComplete && done.isShowing());
        assertEquals("RESERVATION CONFIRMED", ((TextView) done.findViewById(R.id.titleLabel)).getText().toString());
        // Lets the confirmation play out before the test continues.
        Host.run(3000);
    }

    static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            // The failure lists the texts that were shown, to help find a mismatched label.
            throw new AssertionError("no " + text + " in " + texts(root));
        }
        view.performClick();
        Host.run(300);
    }

    static View withText(View view, String text) {
        // Any view that is not VISIBLE prunes its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matching is exact and case-sensitive, and the first match in depth-first order is
        // returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown views under root, in order, joined by " | ". */
    static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped and the separator goes only between entries, so the texts
        // "15.00" and "PER PERSON" join as "15.00 | PER PERSON"; line breaks inside a text are
        // kept.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
