/*
 * Drives the login flow end to end against the test backend. The tests launch the app, type into
 * the login screen's phone field and press sign in, then wait for the pager to turn to its code
 * page before they read the issued code from the backend. The static helpers do the small jobs:
 * page reads the pager position, shows scans the open dialogs for a text, and find and tap walk a
 * view tree. Two tests change process-wide state, the chosen environment and the default locale,
 * and put it back in finally blocks so later tests start from the stored defaults.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Profile;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** Log in with the phone number and the SMS code; the welcome screen. */
public class LoginTest extends AppTest {

    /** The login screen the launcher leads to without a session, its number typed and sent. */
    static com.lanbetro.prive.welcome.login.Activity loginWith(AppTest test, String digits) {
        // The cast fails with ClassCastException if the launch leads anywhere other than the login
        // screen.
        com.lanbetro.prive.welcome.login.Activity login = (com.lanbetro.prive.welcome.login.Activity) test.launch();
        // Gives the new screen 1200 ms through Host.run before the field is touched; the other
        // launches in this file get the same pause.
        Host.run(1200);
        // The digits go in raw; the field's mask adds the brackets, the space and the dash.
        login.loginFragment.phoneTextField.setText(digits);
        login.findViewById(R.id.signInButton).performClick();
        return login;
    }

    /**
     * The tests treat page 0 as the number entry page and page 1 as the code entry page.
     */
    static int page(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Whether a HUD or dialog that shows this text is up. */
    static boolean shows(String text) {
        // The shadow's list can still hold dialogs that were dismissed, so each one is checked
        // with isShowing before its views are searched.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The text must equal a TextView's whole text; a dialog whose text only contains it
            // does not count.
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void knownNumberLogsInWithTheSmsCodeAndLandsOnRegions() throws Exception {
        backend.createUser(mobile, "Alex", "Morgan", "alex@example.com");
        com.lanbetro.prive.welcome.login.Activity login = loginWith(this, phone);
        // Page 1 appears only after the backend has accepted the number, so lastCodeFor is read
        // after that point; before the number is sent it holds no code, as the wrong-length test
        // asserts.
        Host.until("the code screen", 20000, () -> page(login) == 1);
        // Setting the text is enough to start verification; no button is pressed.
        login.verificationFragment.codeTextField.setText(backend.lastCodeFor(mobile));
        Activity next = Host.awaitNext(20000);
        assertEquals(com.lanbetro.prive.regions.Activity.class, next.getClass());
        assertTrue(API.isAuthorized());
        assertEquals("Alex", Profile.getFirstName());
    }

    @Test
    public void wrongCodeIsShownAndLogsNobodyIn() throws Exception {
        backend.createUser(mobile, "Alex", "Morgan", "alex@example.com");
        com.lanbetro.prive.welcome.login.Activity login = loginWith(this, phone);
        Host.until("the code screen", 20000, () -> page(login) == 1);
        // Picks a code that is sure to differ from the issued one: if the backend issued "12345"
        // the test types "54321", and for any other code it types "12345".
        String wrong = backend.lastCodeFor(mobile).equals("12345") ? "54321" : "12345";
        login.verificationFragment.codeTextField.setText(wrong);
        Host.until("the error", 20000, () -> shows("Something went wrong"));
        // The extra 500 ms gives a late page change or activity start time to happen before the
        // negative checks below.
        Host.run(500);
        assertEquals(1, page(login));
        assertNull(Host.next());
        assertFalse(API.isAuthorized());
    }

    @Test
    public void theMaskFormatsTheNumberAndANumberOfTheWrongLengthSendsNoCode() throws Exception {
        // Only the first eight digits are typed, two short of the ten the mask holds.
        com.lanbetro.prive.welcome.login.Activity login = loginWith(this, phone.substring(0, 8));
        EditText field = login.loginFragment.phoneTextField;
        // Traced through the expression, a number starting 20255501 reads "(202) 555-01": three
        // digits in brackets, a space, three more, a dash and the last two.
        assertEquals("(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, 8), field.getText().toString());
        Host.run(2000);
        // The fields are outlined in red, no code is sent and the screen stays.
        assertTrue(login.findViewById(R.id.phoneTextFieldView).getBackground() instanceof GradientDrawable);
        assertNull(backend.lastCodeFor(mobile));
        assertEquals(0, page(login));
    }

    @Test
    public void theEnvironmentSwitchOfThisBuildStoresTheChoice() throws Exception {
        // Nothing is typed, because the switch sits on the login screen itself.
        com.lanbetro.prive.welcome.login.Activity login = (com.lanbetro.prive.welcome.login.Activity) launch();
        Host.run(1200);
        try {
            assertEquals(View.VISIBLE, login.findViewById(R.id.environmentSegmentedControl).getVisibility());
            login.findViewById(R.id.envStaging).performClick();
            // Tapping the staging segment writes the static Constants.ChosenEnvironment at once,
            // with no restart.
            assertEquals(Constants.EnvironmentType.STAGING, Constants.ChosenEnvironment);
            // The choice is also stored as an int under "chosenEnvType": staging is stored as 1,
            // and -1 is the default that would mean the key is missing.
            assertEquals(1, AppDelegate.getSharedPreferences().getInt("chosenEnvType", -1));
        } finally {
            // The static is shared by every test in the JVM, so it goes back to GlobalEnvironment
            // even when an assertion above fails.
            Constants.ChosenEnvironment = Constants.GlobalEnvironment;
        }
    }

    @Test
    public void welcomeScreenStartedByIntentPlaysItsVideoAndOpensSignUpAndLogIn() throws Exception {
        Activity welcome = Host.start(new Intent(RuntimeEnvironment.getApplication(), com.lanbetro.prive.welcome.Activity.class));
        Host.run(1000);
        VideoView video = welcome.findViewById(R.id.videoView);
        // START is the shadow's record of the last state asked of the VideoView, here meaning that
        // start() was called.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The URI ends with the raw resource's numeric id, so the check compares a slash followed
        // by R.raw.splash_720p.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.splash_720p));
        tap(welcome, "SIGN UP");
        Activity signUp = Host.next();
        // Both buttons open the same screen class and differ only in the "action" extra, "signup"
        // or "login".
        assertEquals("signup", signUp.getIntent().getStringExtra("action"));
        Host.run(500);
        assertTrue(Host.visibleTexts(signUp).contains("SIGN UP"));
        tap(welcome, "LOG IN");
        assertEquals("login", Host.next().getIntent().getStringExtra("action"));
    }

    @Test
    public void onATurkishPhoneThePickerFindsItalyWithItsFlag() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.setDefault applies to the whole JVM; the finally block puts the saved locale back
        // so no later test sees Turkish names.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Activity login = launch();
            Host.run(1200);
            login.findViewById(R.id.phoneCountryView).performClick();
            Activity picker = Host.next();
            ((EditText) picker.findViewById(R.id.searchTextField)).setText("ital");
            Host.run(300);
            View row = ((ListView) picker.findViewById(R.id.listView)).getChildAt(0);
            assertNotNull("no country found", row);
            // The names are the phone's: "İtalya".
            assertEquals(new Locale("", "IT").getDisplayCountry(), ((TextView) row.findViewById(R.id.nameLabel)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.flagImageView)).getDrawable());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void eritreaChosenAsTheCountryHintsItsWholeExampleNumberAndSuchANumberGetsTheCode() throws Exception {
        com.lanbetro.prive.welcome.login.Activity login = (com.lanbetro.prive.welcome.login.Activity) launch();
        Host.run(1200);
        login.findViewById(R.id.phoneCountryView).performClick();
        // The picker never runs; its intent is taken from the shadow application and answered
        // directly.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The result carries only the ISO code "ER", and the login screen derives the dialling
        // prefix and the example number from it.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("countryCode", "ER"));
        assertEquals("+291", ((TextView) login.findViewById(R.id.countryCodeTextLabel)).getText().toString());
        assertEquals("08 370 362", login.loginFragment.phoneTextField.getHint().toString());
        login.loginFragment.phoneTextField.setText("08370362");
        login.findViewById(R.id.signInButton).performClick();
        Host.until("the code screen", 20000, () -> page(login) == 1);
        // The backend keys codes by the full number without a plus: 291 followed by 08370362 gives
        // "29108370362", with the leading zero kept.
        assertNotNull(backend.lastCodeFor("29108370362"));
    }

    @Test
    public void loginScreenRecreatedByARotationStillSendsTheCode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.lanbetro.prive.welcome.login.Activity.class).putExtra("action", "login");
        // setup() runs create, start and resume; recreate() tears the activity down and builds a
        // new one, as a rotation would; get() returns the new instance.
        com.lanbetro.prive.welcome.login.Activity login = Robolectric.buildActivity(com.lanbetro.prive.welcome.login.Activity.class, intent)
                .setup().recreate().get();
        Host.run(500);
        ((EditText) login.findViewById(R.id.phoneTextField)).setText(phone);
        login.findViewById(R.id.signInButton).performClick();
        Host.until("the code screen", 20000, () -> page(login) == 1);
        assertNotNull(backend.lastCodeFor(mobile));
    }

    static void tap(Activity activity, String text) {
        // If no view has exactly this text, find returns null and the click throws, which fails
        // the test.
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Searches depth first, a parent before its children and the children in index order; the
     * first TextView whose whole text equals text wins, buttons included, and null comes back when
     * nothing matches.
     */
    static View find(View view, String text) {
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
}
