/*
 * Drives checkout and the payment card screens the way a user would. checkout() opens a venue from
 * the main screen, picks its first option, taps CONTINUE and waits for page 2 of the pager. The
 * tests then tap labels found by their text and check the texts of view trees, joined by " | ",
 * along with the orders and cards the backend records. Card screens are awaited with
 * Host.awaitNext, and deliverResult hands their results back to the main screen. pendingExpiry
 * reads the purchase fragment's reservation Timer straight from the JDK's internals.
 */
package com.lanbetro.prive;

import static com.lanbetro.prive.VenueTest.open;
import static com.lanbetro.prive.VenueTest.pick;
import static com.lanbetro.prive.VenueTest.row;
import static com.lanbetro.prive.VenueTest.tap;
import static com.lanbetro.prive.VenueTest.texts;
import static com.lanbetro.prive.VenueTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.stripe.android.Stripe;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sun.misc.Unsafe;

/**
 * Checkout (the reserved order, its five-minute timer, cancel, pay) and the payment cards (the
 * list with the main card, select one for checkout, add, make default, delete).
 */
public class CheckoutTest extends AppTest {
    /**
     * Both checkout() and paymentDetails() set this screen, and checkout() launches a new one only
     * while it is null, so a test can open the card list and then check out on the same screen.
     */
    private com.lanbetro.prive.main.Activity main;

    @After
    public void refuseCardsAgain() {
        // Cards are refused by default, so each test starts refusing them again whatever the test
        // before it set.
        Stripe.acceptCardsForTests = false;
    }

    @Test
    public void payWithTheCardShown() throws Exception {
        signedIn();
        // The first card added, ending in 4242, has id 1 on the backend.
        backend.addCard(mobile, "Visa", "4242", "12/30");
        checkout("THE VAULT");
        // The purchase screen shows, in order, the total, the price per person for two, the
        // entrance count and the masked card.
        assertTrue(texts(main.purchaseFragment.getView()).contains("50.00 | X2 $25.00 PER PERSON | 2 ENTRIES | xxxx xxxx xxxx 4242"));

        tap(main.purchaseFragment.getView(), "PURCHASE");
        // After the purchase, the pager returns to page 0.
        Host.until("the list", 10000, () -> main.pager.getCurrentItem() == 0);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done instanceof com.lanbetro.prive.dialogs.PurchaseComplete && done.isShowing());
        assertEquals("PURCHASE COMPLETE", ((TextView) done.findViewById(R.id.titleLabel)).getText().toString());
        JSONObject order = backend.ordersOf(mobile).getJSONObject(0);
        // The backend's first order now has status 2 and was paid with card 1.
        assertEquals(2, order.getJSONObject("status").getInt("id"));
        assertEquals(1, order.getJSONObject("purchase_transaction").getJSONObject("payment_card").getInt("id"));
        // pendingExpiry returns null once the timer queue is empty.
        assertNull("leaving checkout stops its timer", pendingExpiry(null));
    }

    @Test
    public void aCardBrandWithoutALogoShowsItsNumberOnly() throws Exception {
        signedIn();
        backend.addCard(mobile, "UnionPay", "0017", "12/30");
        checkout("THE VAULT");
        assertTrue(texts(main.purchaseFragment.getView()).contains("xxxx xxxx xxxx 0017"));
        // With this brand, the purchase screen's card row has no logo drawable.
        assertNull(((ImageView) main.purchaseFragment.cardView.findViewById(R.id.logoImageView)).getDrawable());
    }

    @Test
    public void backCancelsTheReservation() throws Exception {
        signedIn();
        checkout("THE VAULT");
        // While the reservation is held, the order's status is 1.
        assertEquals(1, backend.ordersOf(mobile).getJSONObject(0).getJSONObject("status").getInt("id"));

        main.onBackPressed();
        Host.until("the venue page", 10000, () -> main.pager.getCurrentItem() == 1);
        // Back returns the pager to page 1, and the order's status changes to 4.
        assertEquals(4, backend.ordersOf(mobile).getJSONObject(0).getJSONObject("status").getInt("id"));
        assertNull("leaving checkout stops its timer", pendingExpiry(null));
    }

    @Test
    public void reservationRunsOutAfterFiveMinutes() throws Exception {
        signedIn();
        checkout("THE VAULT");
        long[] due = new long[1];
        TimerTask expiry = pendingExpiry(due);
        long left = due[0] - System.currentTimeMillis();
        // The due time is between four and five minutes away, measured in milliseconds.
        assertTrue(left > 4 * 60 * 1000 && left <= 5 * 60 * 1000);

        // The task is run directly instead of waiting five minutes for the timer.
        expiry.run();
        Host.run(500);
        assertEquals(1, main.pager.getCurrentItem());
        assertNull(pendingExpiry(null));
    }

    @Test
    public void cardAddedAtCheckoutIsSelected() throws Exception {
        signedIn();
        checkout("THE VAULT");
        tap(main.purchaseFragment.getView(), "ADD PAYMENT METHOD");
        Activity add = Host.awaitNext(5000);
        // Cards are accepted only from here, after the add screen is up and before the card is
        // entered.
        Stripe.acceptCardsForTests = true;
        enterCard(add, "4242424242424242", "12/30", "123");
        Host.until("the card stored", 10000, add::isFinishing);
        Host.run(500);
        // The purchase screen already shows the new card before the result is handed over.
        assertTrue(texts(main.purchaseFragment.getView()).contains("xxxx xxxx xxxx 4242"));

        deliverResult(add);
        tap(main.purchaseFragment.getView(), "PURCHASE");
        Host.until("the list", 10000, () -> main.pager.getCurrentItem() == 0);
        assertEquals(2, backend.ordersOf(mobile).getJSONObject(0).getJSONObject("status").getInt("id"));
    }

    @Test
    public void cardAddedAtCheckoutIsSelectedOverOneAddedElsewhere() throws Exception {
        signedIn();
        checkout("THE VAULT");
        // This card reaches the backend after checkout has started, outside the checkout's own add
        // flow.
        backend.addCard(mobile, "Visa", "4242", "12/30");
        tap(main.purchaseFragment.getView(), "ADD PAYMENT METHOD");
        Activity add = Host.awaitNext(5000);
        Stripe.acceptCardsForTests = true;
        enterCard(add, "5555555555554444", "11/29", "123");
        Host.until("the card stored", 10000, add::isFinishing);
        deliverResult(add);
        // The card added at checkout, ending in 4444, is shown in place of the 4242 card.
        assertTrue(texts(main.purchaseFragment.getView()).contains("xxxx xxxx xxxx 4444"));
    }

    @Test
    public void selectAnotherCardForCheckout() throws Exception {
        signedIn();
        backend.addCard(mobile, "Visa", "4242", "12/30");
        backend.addCard(mobile, "MasterCard", "4444", "11/29");
        checkout("THE VAULT");
        tap(main.purchaseFragment.getView(), "CHANGE");
        Activity list = Host.awaitNext(5000);
        Host.run(500);
        // The card list puts the DEFAULT label before the first card.
        assertTrue(texts(list.getWindow().getDecorView()).contains("DEFAULT | xxxx xxxx xxxx 4242 | xxxx xxxx xxxx 4444"));

        cardRow(list, "4444").performClick();
        // Tapping a row sets result code 46 for the checkout to receive.
        assertEquals(46, shadowOf(list).getResultCode());
        deliverResult(list);
        assertTrue(texts(main.purchaseFragment.getView()).contains("xxxx xxxx xxxx 4444"));
        tap(main.purchaseFragment.getView(), "PURCHASE");
        Host.until("the list", 10000, () -> main.pager.getCurrentItem() == 0);
        // The purchase is charged to card 2, the one chosen, and not to the default card.
        assertEquals(2, backend.ordersOf(mobile).getJSONObject(0).getJSONObject("purchase_transaction").getJSONObject("payment_card").getInt("id"));
    }

    @Test
    public void refusedCardIsNotAddedAcceptedOneIsListed() throws Exception {
        signedIn();
        Activity list = paymentDetails();
        tap(list.getWindow().getDecorView(), "ADD PAYMENT METHOD");
        Activity add = Host.awaitNext(5000);
        // Cards are still refused here, so the toast appears, the add screen stays open and the
        // backend has no cards.
        enterCard(add, "5555555555554444", "11/29", "321");
        Host.run(1000);
        assertEquals("Something went wrong...", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, backend.cardsOf(mobile).length());

        Stripe.acceptCardsForTests = true;
        // The fields are still filled in, so tapping ADD CARD again sends the same card, and this
        // time it is accepted.
        tap(add.getWindow().getDecorView(), "ADD CARD");
        Host.until("the card stored", 10000, add::isFinishing);
        assertEquals("4444", backend.cardsOf(mobile).getJSONObject(0).getString("last_four_digits"));
        // The only card is listed with the DEFAULT label.
        Host.until("the card listed", 5000, () -> texts(list.getWindow().getDecorView()).contains("DEFAULT | xxxx xxxx xxxx 4444"));
    }

    @Test
    public void makeAnotherCardDefaultThenDeleteIt() throws Exception {
        signedIn();
        backend.addCard(mobile, "Visa", "4242", "12/30");
        backend.addCard(mobile, "MasterCard", "4444", "11/29");
        Activity list = paymentDetails();

        // Tapping a row in the list opened from the menu opens that card's edit screen.
        cardRow(list, "4444").performClick();
        Activity edit = Host.awaitNext(5000);
        tap(edit.getWindow().getDecorView(), "MAKE DEFAULT");
        // The MAKE DEFAULT button disappears once the change is stored.
        Host.until("the default changed", 10000, () -> edit.findViewById(R.id.makeDefaultButton).getVisibility() == View.GONE);
        // The DEFAULT label now sits before the 4444 card.
        assertTrue(texts(list.getWindow().getDecorView()).contains("xxxx xxxx xxxx 4242 | DEFAULT | xxxx xxxx xxxx 4444"));

        // Deleting the main card: it leaves the list, and checkout charges the card left.
        tap(edit.getWindow().getDecorView(), "DELETE CARD");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until("the card deleted", 10000, edit::isFinishing);
        Host.run(300);
        assertEquals("xxxx xxxx xxxx 4242", cardNumbers(list));
        assertEquals(1, backend.cardsOf(mobile).length());

        // CLOSE returns to the same main screen, which checkout() then reuses.
        tap(list.getWindow().getDecorView(), "CLOSE");
        checkout("THE VAULT");
        assertTrue(texts(main.purchaseFragment.getView()).contains("xxxx xxxx xxxx 4242"));
        tap(main.purchaseFragment.getView(), "PURCHASE");
        Host.until("the list", 10000, () -> main.pager.getCurrentItem() == 0);
        // The purchase is charged to card 1, the only card left.
        assertEquals(1, backend.ordersOf(mobile).getJSONObject(0).getJSONObject("purchase_transaction").getJSONObject("payment_card").getInt("id"));
    }

    // ------------------------------------------------------------------ a user's taps, the host's part

    /** From the main screen (launched if needed), reserves two entrances: the checkout. */
    private void checkout(String venue) {
        // The main screen is launched once per test and reused on later calls.
        if (main == null) {
            main = VenueTest.mainScreen(this, 1);
        }
        open(main, venue);
        pick(main, 0);
        tap(main.venueFragment.getView(), "CONTINUE");
        // Page 2 of the pager is the checkout. The extra 500 ms lets the checkout screen fill in
        // before the test checks it.
        Host.until("the checkout", 10000, () -> main.pager.getCurrentItem() == 2);
        Host.run(500);
    }

    /** MENU, then PAYMENT DETAILS: the list of cards. */
    private Activity paymentDetails() {
        // Unlike checkout(), this always launches a new main screen.
        main = VenueTest.mainScreen(this, 1);
        row(main, "THE VAULT");
        tap(main.venuesHeaderFrame, "MENU");
        tap(main.venuesHeaderFrame, "PAYMENT DETAILS");
        Activity list = Host.awaitNext(5000);
        Host.run(500);
        return list;
    }

    /**
     * Climbs from the card's number label to the enclosing view with id rootView, the row that
     * takes the click. The label must lie inside such a view.
     */
    private static View cardRow(Activity list, String last4) {
        View row = withText(list.getWindow().getDecorView(), "xxxx xxxx xxxx " + last4);
        while (row.getId() != R.id.rootView) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static String cardNumbers(Activity list) {
        // Removes the labels and the add row. For example, "DEFAULT | xxxx xxxx xxxx 4242 | ADD
        // PAYMENT METHOD" becomes "xxxx xxxx xxxx 4242".
        return texts(list.findViewById(R.id.recycler_view)).replaceAll(" \\| ADD PAYMENT METHOD|DEFAULT \\| ", "");
    }

    /** Taps the card fields, types the card and taps ADD CARD. */
    private static void enterCard(Activity add, String number, String expiry, String cvc) {
        // The first three children of the card widget are taken to be the number, expiry and CVC
        // fields, in that order.
        ViewGroup fields = add.findViewById(R.id.cardInputWidget);
        String[] values = {number, expiry, cvc};
        for (int i = 0; i < values.length; i++) {
            EditText field = (EditText) fields.getChildAt(i);
            field.requestFocus();
            // Focus is set on the field and also recorded as the activity's current focus before
            // the text is typed.
            shadowOf(add).setCurrentFocus(field);
            field.setText(values[i]);
        }
        tap(add.getWindow().getDecorView(), "ADD CARD");
    }

    /** The host hands the finished screen's result to the main screen that asked for it. */
    private void deliverResult(Activity finished) {
        // The main screen gets the finished screen's intent, result code and result data, as if
        // Android had delivered the result.
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.run(500);
    }

    /**
     * The task of checkout's reservation timer and when it is due, or null when none is pending.
     * The JDK's Timer keeps its queue in fields closed to reflection; Unsafe reads them.
     */
    private TimerTask pendingExpiry(long[] due) throws Exception {
        // The fragment's timer field is private, so reflection reads it.
        Field field = com.lanbetro.prive.purchase.Fragment.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(main.purchaseFragment);
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Object queue = unsafe.getObject(timer, unsafe.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        // A size of 0 means the timer has no task scheduled.
        int size = unsafe.getInt(queue, unsafe.objectFieldOffset(queue.getClass().getDeclaredField("size")));
        if (size == 0) {
            return null;
        }
        // The JDK's Timer keeps its tasks in a heap that starts at index 1, so index 1 holds the
        // task due next.
        TimerTask task = ((TimerTask[]) unsafe.getObject(queue, unsafe.objectFieldOffset(queue.getClass().getDeclaredField("queue"))))[1];
        if (due != null) {
            // nextExecutionTime is in milliseconds on the System.currentTimeMillis clock, which is
            // why reservationRunsOutAfterFiveMinutes subtracts the current time from it.
            due[0] = unsafe.getLong(task, unsafe.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime")));
        }
        return task;
    }
}
