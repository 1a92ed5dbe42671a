/*
 * Tests the phone mask listener on a bare EditText, and then the main screen for a signed-in user
 * with a chosen region: pager switches between the venue list, a venue page and the purchase page,
 * and the header buttons starting their screens. Page switches are observed by swapping the
 * pager's delegate for a java.lang.reflect.Proxy that records each callback's name and then
 * forwards the call to the original delegate, so a test can check both the calls and their order.
 * Screens are checked through the shadow's started intents rather than by running them.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetro.prive.helpers.MaskEditTextChangedListener;
import com.lanbetro.prive.main.Activity;
import com.lanbetro.prive.main.Pager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The phone mask, the main screen's pages and its header menu. */
public class MainActivityTest extends AppTest {

    @Test
    public void phoneMaskFollowsTypingAndDeleting() {
        // A bare field with only the listener attached; no activity is needed.
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new MaskEditTextChangedListener("(###) ###-####", field));
        type(field, "555");
        assertEquals("(555", field.getText().toString());
        // Digits beyond the mask are dropped.
        type(field, "01020009");
        // After "(555", the eight digits fill the seven remaining slots with "0102000", and the
        // final "9" has no slot.
        assertEquals("(555) 010-2000", field.getText().toString());
        // Four backspaces remove "2000" and leave "(555) 010-"; the listener then drops the
        // trailing dash, giving "(555) 010".
        delete(field, 4);
        assertEquals("(555) 010", field.getText().toString());
        // Deleting never sticks on a separator.
        delete(field, 3);
        assertEquals("(555", field.getText().toString());
    }

    @Test
    public void pagesSwitchWithTheirCallbacksInOrder() throws Exception {
        Activity main = mainScreen();
        List<String> calls = new ArrayList<>();
        // The original delegate is kept so the proxy can forward each call to it; without
        // forwarding, the app's own switching work would not run.
        Pager.Delegate app = main.pager.delegate;
        main.pager.delegate = (Pager.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Pager.Delegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(app, args);
                });
        TextView title = (TextView) main.venuesHeaderFrame.findViewById(R.id.titleLabel);
        View back = main.venuesHeaderFrame.findViewById(R.id.backButtonView);

        // A one-element array lets the lambda store the row it found, because a lambda can only
        // capture effectively final locals.
        View[] row = new View[1];
        Host.until("The Vault in the list", 10000, () -> (row[0] = venueRow(main, "THE VAULT")) != null);
        row[0].findViewById(R.id.imageView).performClick();
        // One tap gives exactly these two callbacks, the leaving one before the arriving one.
        assertEquals(Arrays.asList("beforeSwitchingFromVenues", "switchedToVenue"), calls);
        assertEquals("THE VAULT", title.getText().toString());
        assertTrue(AppDelegate.isActivityVenueActive());
        // The active venue id is a boxed Integer, 11 here, and it becomes null once no venue is
        // active.
        assertEquals(Integer.valueOf(11), AppDelegate.activityVenueIdVenue);
        assertEquals(View.VISIBLE, back.getVisibility());

        calls.clear();
        main.venueFragment.continueView.findViewById(R.id.button).performClick();
        // The continue button on the venue page leads to page 2, the purchase page.
        Host.until("the purchase page", 10000, () -> main.pager.getCurrentItem() == 2);
        assertEquals(Arrays.asList("beforeSwitchingFromVenue", "switchedToPurchase"), calls);
        assertEquals("", title.getText().toString());
        assertFalse(AppDelegate.isActivityVenueActive());
        assertNull(AppDelegate.activityVenueIdVenue);

        calls.clear();
        back.performClick();
        Host.until("the venue page", 10000, () -> main.pager.getCurrentItem() == 1);
        // No wait follows the second back press; the switch to page 0 and its two callbacks must
        // happen within the click.
        back.performClick();
        assertEquals(Arrays.asList("beforeSwitchingFromPurchase", "switchedToVenue",
                "beforeSwitchingFromVenue", "switchedToVenues"), calls);
        assertEquals(0, main.pager.getCurrentItem());
        // On the venue list the back button is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, back.getVisibility());
        assertEquals("", title.getText().toString());
    }

    @Test
    public void headerMenuOpensItsScreens() throws Exception {
        Activity main = mainScreen();
        ShadowActivity host = shadowOf(main);
        opens(main, R.id.editProfileButton, com.lanbetro.prive.profile.Activity.class);
        opens(main, R.id.paymentDetailsButton, com.lanbetro.prive.payment.Activity.class);
        opens(main, R.id.purchaseHistoryButton, com.lanbetro.prive.history.Activity.class);
        opens(main, R.id.helpFaqButton, com.lanbetro.prive.faq.Activity.class);
        // The region screen opens with the boolean extra "change" set to true; a missing extra
        // would read as false.
        assertTrue(opens(main, R.id.changeRegionButton, com.lanbetro.prive.regions.Activity.class).getBooleanExtra("change", false));

        // Invite asks for the contacts first; refused, it explains; granted, it opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // With READ_CONTACTS denied, the invite button asks for the permission instead of opening
        // its screen.
        main.venuesHeaderFrame.findViewById(R.id.inviteToPriveButton).performClick();
        ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));
        // Robolectric records the system permission prompt as a started activity with this action,
        // so it is taken off the queue before the next checks.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", host.getNextStartedActivity().getAction());
        // The result is handed over by hand, as the system would after the user answered the
        // prompt.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("access to the contacts"));
        // After a denial nothing else is started; the explanation dialog is the only response.
        assertNull(host.getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Granting alone starts nothing; this second result callback is what opens the invite
        // screen.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(com.lanbetro.prive.invite.Activity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());

        assertFalse(main.unredeemedFrame.isShowed);
        main.venuesHeaderFrame.findViewById(R.id.unredeemedButton).performClick();
        assertTrue(main.unredeemedFrame.isShowed);
    }

    /**
     * signedIn and chooseRegion must run before launch so the launcher leads to the main screen;
     * otherwise the cast fails.
     */
    private Activity mainScreen() throws Exception {
        signedIn();
        chooseRegion(1);
        return (Activity) launch();
    }

    /**
     * Each call takes one intent off the shadow's queue, so it sees only the start caused by its
     * own button.
     */
    private static Intent opens(Activity main, int button, Class<?> screen) {
        main.venuesHeaderFrame.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View venueRow(Activity main, String name) {
        // Returns null until the row exists, which the wait in the pager test relies on.
        return RegionsTest.row(main.venuesFragment.getView().findViewById(R.id.recycler_view), name);
    }

    /** Each key goes in at the cursor, as a keyboard puts it. */
    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            // getSelectionEnd is -1 when the field has no selection, so Math.max(0, ...) inserts
            // at the start in that case.
            field.getText().insert(Math.max(0, field.getSelectionEnd()), String.valueOf(key));
        }
    }

    /** Backspace at the end, count times. */
    private static void delete(EditText field, int count) {
        for (int i = 0; i < count; i++) {
            // The length is read again on each pass, because the mask listener may have changed
            // the text after the previous deletion.
            int end = field.getText().length();
            field.getText().delete(end - 1, end);
        }
    }
}
