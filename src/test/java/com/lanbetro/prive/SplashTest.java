/*
 * Checks where the splash sends each kind of session. Each test sets up state through AppTest's
 * signedIn, chooseRegion and backend, then calls launch, which returns the screen the splash
 * routed to. The tests cover no session, a session with or without a region, a session signed in
 * with 2 against one signed in with 20, revoked sessions, and newer published terms.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanbetro.prive.helpers.API;

import org.junit.Test;

/** The splash checks the session, syncs, and routes; newer terms are forced. */
public class SplashTest extends AppTest {

    @Test
    public void withoutSessionGoesToLogin() {
        Activity next = launch();
        assertEquals(com.lanbetro.prive.welcome.login.Activity.class, next.getClass());
        // The login screen is told by this extra to start on logging in.
        assertEquals("login", next.getIntent().getStringExtra("action"));
    }

    @Test
    public void sessionWithoutRegionSyncsAndGoesToRegions() throws Exception {
        signedIn();
        Activity next = launch();
        assertEquals(com.lanbetro.prive.regions.Activity.class, next.getClass());
        // The first name is read after the launch, showing that the sync filled the profile before
        // routing.
        assertEquals("Alex", com.lanbetro.prive.helpers.Profile.getFirstName());
    }

    @Test
    public void sessionDueForRenewalGetsAFreshToken() throws Exception {
        signedIn(2);
        String old = API.getAccessToken();
        launch();
        // Tokens are compared by value; a renewal must replace the old one and leave the session
        // authorized.
        assertFalse(old.equals(API.getAccessToken()));
        assertTrue(API.isAuthorized());
    }

    @Test
    public void rejectedTokenLogsOutAndGoesToLogin() throws Exception {
        signedIn(2);
        // Revoking the mobile's sessions on the backend makes the app's stored session fail on
        // launch.
        backend.revokeSessions(mobile);
        Activity next = launch();
        assertEquals(com.lanbetro.prive.welcome.login.Activity.class, next.getClass());
        assertFalse(API.isAuthorized());
    }

    @Test
    public void rejectedSessionNotDueForRenewalGoesToLogin() throws Exception {
        // The same rejection as above, but from a session signed in with 20 instead of 2.
        signedIn(20);
        backend.revokeSessions(mobile);
        Activity next = launch();
        assertEquals(com.lanbetro.prive.welcome.login.Activity.class, next.getClass());
        assertFalse(API.isAuthorized());
    }

    @Test
    public void newerTermsAreForcedBeforeTheMainScreen() throws Exception {
        signedIn();
        chooseRegion(1);
        backend.publishTerms("<p>New terms</p>");
        Activity next = launch();
        assertEquals(com.lanbetro.prive.welcome.tos.Activity.class, next.getClass());
        // The forced terms screen is started with its close button hidden.
        assertTrue(next.getIntent().getBooleanExtra("hideCloseButton", false));
    }

    @Test
    public void sessionWithRegionGoesToTheMainScreen() throws Exception {
        signedIn();
        chooseRegion(1);
        Activity next = launch();
        assertEquals(com.lanbetro.prive.main.Activity.class, next.getClass());
    }
}
