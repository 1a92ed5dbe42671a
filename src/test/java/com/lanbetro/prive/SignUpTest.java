/*
 * Drives sign-up through the pages of the login activity, where LoginTest.page returns 1 for the
 * code page and 2 for the sign-up form. completeSignUp logs a new number in with the code the
 * backend recorded for it and waits for the form. terms ticks the checkbox, which starts the terms
 * activity, taps one of its buttons and hands that activity's result back to the login screen by
 * hand, because Robolectric does not deliver activity results between activities on its own. The
 * last tests publish newer terms for an existing account and check how the forced terms screen
 * routes and guards against a double tap.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.welcome.login.fragments.CompleteSignUp;

import org.junit.Test;

/** A new number signs up, accepting the terms; newer terms are accepted. */
public class SignUpTest extends AppTest {

    /** A new number logged in with its code: the screen that completes the sign-up. */
    private com.lanbetro.prive.welcome.login.Activity completeSignUp() {
        // phone is what gets typed, and mobile is the number the backend sent the code to; both
        // come from AppTest.
        return completeSignUp(LoginTest.loginWith(this, phone), mobile);
    }

    private com.lanbetro.prive.welcome.login.Activity completeSignUp(com.lanbetro.prive.welcome.login.Activity login, String sentTo) {
        // Page 1 holds the code field and page 2 the sign-up form.
        Host.until("the code screen", 20000, () -> LoginTest.page(login) == 1);
        // Setting the whole code is enough to submit it; no button is tapped.
        login.verificationFragment.codeTextField.setText(backend.lastCodeFor(sentTo));
        Host.until("the sign-up screen", 20000, () -> LoginTest.page(login) == 2);
        // Lets the sign-up form settle before its fields are filled.
        Host.run(500);
        return login;
    }

    /** Ticks the box, which opens the terms, and taps its button. */
    private void terms(com.lanbetro.prive.welcome.login.Activity login, int button) {
        // The checkbox opens the terms rather than only toggling; its checked state then follows
        // the result of the terms screen.
        login.completeSignUp.checkbox.performClick();
        // The started activity is taken straight after the click, with no wait.
        Activity terms = Host.next();
        assertEquals(com.lanbetro.prive.welcome.tos.Activity.class, terms.getClass());
        // The accept button becomes enabled only once the terms are loaded, so it serves as the
        // readiness signal.
        Host.until("the terms", 20000, () -> terms.findViewById(R.id.acceptButton).isEnabled());
        terms.findViewById(button).performClick();
        assertTrue(terms.isFinishing());
        // receiveResult matches the result to the request by the terms activity's own intent, then
        // delivers the result code and data that the terms screen set.
        shadowOf(login).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
    }

    /**
     * The names are fixed, and only the email changes between tests.
     */
    private void fill(CompleteSignUp form, String email) {
        form.firstNameTextField.setText("Sam");
        form.lastNameTextField.setText("Lee");
        form.emailTextField.setText(email);
    }

    @Test
    public void newNumberSignsUpWithNamesEmailAndTheTerms() throws Exception {
        com.lanbetro.prive.welcome.login.Activity login = completeSignUp();
        fill(login.completeSignUp, "sam@example.com");
        terms(login, R.id.acceptButton);
        // Accepting the terms ticks the box.
        assertTrue(login.completeSignUp.checkbox.isChecked());
        LoginTest.tap(login, "SIGN UP");
        Activity next = Host.awaitNext(20000);
        assertEquals(com.lanbetro.prive.regions.Activity.class, next.getClass());
        // A Saving HUD left showing after navigation fails the test, even when the next screen is
        // correct.
        assertFalse("the Saving HUD still shows", LoginTest.shows("Saving"));
        // Success means an authorized API session and a profile filled with the first name typed
        // on the form.
        assertTrue(API.isAuthorized());
        assertEquals("Sam", Profile.getFirstName());
    }

    @Test
    public void countryChosenInThePickerGivesItsCallingCodeAndMaskUpToTheAccount() throws Exception {
        // Without a session the launch lands on the login activity, so the cast holds.
        com.lanbetro.prive.welcome.login.Activity login = (com.lanbetro.prive.welcome.login.Activity) launch();
        Host.run(1200);
        login.findViewById(R.id.phoneCountryView).performClick();
        Activity picker = Host.next();
        ((EditText) picker.findViewById(R.id.searchTextField)).setText("united kingdom");
        // Gives the picker's search filter time to narrow the list before its first row is tapped.
        Host.run(300);
        ((ListView) picker.findViewById(R.id.listView)).getChildAt(0).performClick();
        // Choosing a country finishes the picker, whose result is then handed to the login screen.
        assertTrue(picker.isFinishing());
        shadowOf(login).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+44", ((TextView) login.findViewById(R.id.countryCodeTextLabel)).getText().toString());
        // The hint is the country's example number: typed in, it fills the mask.
        String digits = login.loginFragment.phoneTextField.getHint().toString().replaceAll("\\D", "");
        // Every non-digit is stripped from the hint, so only the example number's digits are
        // typed.
        login.loginFragment.phoneTextField.setText(digits);
        login.findViewById(R.id.signInButton).performClick();
        // The backend records the code under the calling code without its plus sign, followed by
        // the typed digits.
        completeSignUp(login, "44" + digits);
        fill(login.completeSignUp, "sam@example.com");
        terms(login, R.id.acceptButton);
        LoginTest.tap(login, "SIGN UP");
        // The server creates the account only for the number that got the code.
        assertEquals(com.lanbetro.prive.regions.Activity.class, Host.awaitNext(20000).getClass());
    }

    @Test
    public void signUpIsRefusedWithTermsNotAcceptedOrAnInvalidEmail() throws Exception {
        com.lanbetro.prive.welcome.login.Activity login = completeSignUp();
        fill(login.completeSignUp, "sam@example.com");
        terms(login, R.id.closeButton);
        assertFalse(login.completeSignUp.checkbox.isChecked());
        LoginTest.tap(login, "SIGN UP");
        // Gives a wrongly accepted sign-up time to move on, so the checks below would catch it.
        Host.run(2000);

        terms(login, R.id.acceptButton);
        // The server would take this address; the app refuses it.
        login.completeSignUp.emailTextField.setText("sam@example");
        LoginTest.tap(login, "SIGN UP");
        Host.run(2000);

        // Still on the form, with no new screen and no session, after both attempts.
        assertEquals(2, LoginTest.page(login));
        assertNull(Host.next());
        assertFalse(API.isAuthorized());
    }

    @Test
    public void newerTermsCannotBeClosedAndAcceptingThemMovesOn() throws Exception {
        signedIn();
        chooseRegion(1);
        // The backend now serves terms newer than the ones the account accepted.
        backend.publishTerms("<p>New terms</p>");
        Activity terms = launch();
        assertEquals(View.GONE, terms.findViewById(R.id.closeButton).getVisibility());
        // Back is ignored while newer terms are forced.
        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        // Acceptance goes through a popup on the terms screen, not through its regular accept
        // button.
        Host.until("the popup", 20000, () -> terms.findViewById(R.id.updatedToSPopupView).getVisibility() == View.VISIBLE);
        LoginTest.find(terms.findViewById(R.id.updatedToSPopupView), "ACCEPT").performClick();
        assertEquals(com.lanbetro.prive.main.Activity.class, Host.awaitNext(20000).getClass());
        // Gives the acceptance time to complete before the app is launched again.
        Host.run(1000);
        // The next start asks no more.
        assertEquals(com.lanbetro.prive.main.Activity.class, launch().getClass());
    }

    @Test
    public void acceptingNewerTermsWithoutARegionLeadsToTheRegions() throws Exception {
        signedIn();
        backend.publishTerms("<p>New terms</p>");
        Activity terms = launch();
        Host.until("the terms", 20000, () -> terms.findViewById(R.id.acceptButton).isEnabled());
        terms.findViewById(R.id.acceptButton).performClick();
        assertEquals(com.lanbetro.prive.regions.Activity.class, Host.awaitNext(20000).getClass());
    }

    @Test
    public void newerTermsAcceptedWithADoubleTapOpenTheNextScreenOnce() throws Exception {
        signedIn();
        backend.publishTerms("<p>New terms</p>");
        Activity terms = launch();
        Host.until("the terms", 20000, () -> terms.findViewById(R.id.acceptButton).isEnabled());
        terms.findViewById(R.id.acceptButton).performClick();
        // The second tap reaches the same button before the next screen opens.
        terms.findViewById(R.id.acceptButton).performClick();
        assertEquals(com.lanbetro.prive.regions.Activity.class, Host.awaitNext(20000).getClass());
        Host.run(2000);
        // After two seconds, no second activity may have started.
        assertNull("a second screen started", Host.next());
    }
}
