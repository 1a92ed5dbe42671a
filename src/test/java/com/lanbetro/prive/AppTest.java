package com.lanbetro.prive;

import android.app.Activity;
import android.content.Intent;

import com.lanbetro.prive.backend.Backend;
import com.lanbetro.prive.helpers.Profile;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A test runs the app as a phone would, against the backend stand-in on this machine. Each test
 * takes a phone number of its own, so each has a store of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTest {
    private static final AtomicLong NUMBERS = new AtomicLong(System.currentTimeMillis() % 1000000);

    protected Backend backend;
    /** National digits for the login screen's default country (+1). */
    protected String phone;
    /** As the app and the stand-in write it: the calling code and the digits. */
    protected String mobile;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        Host.grantManifestPermissions();
        Host.serveWebSocketService();
        PhoneContacts.install();
        phone = "555" + String.format("%07d", NUMBERS.incrementAndGet() % 10000000);
        mobile = "1" + phone;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The account exists and this phone holds its session, as after an earlier login. */
    protected void signedIn() throws Exception {
        signedIn(30);
    }

    /** As signedIn(), with the session's expiry that many days away. */
    protected void signedIn(int daysLeft) throws Exception {
        String token = backend.createUser(mobile, "Alex", "Morgan", "alex@example.com");
        RuntimeEnvironment.getApplication().getSharedPreferences("Prive", 0).edit()
                .putString("accessToken", token)
                .putLong("expiresIn", System.currentTimeMillis() / 1000 + daysLeft * 24L * 3600)
                .putString("phoneNumber", mobile)
                .commit();
    }

    /** Android's launch of the manifest's launcher activity, followed to the screen it leads to. */
    protected Activity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lanbetro.prive", ActivitySplash.class.getName());
        Robolectric.buildActivity(ActivitySplash.class, launch).setup();
        return Host.awaitNext(30000);
    }

    protected void chooseRegion(int idRegion) {
        Profile.setIdRegion(idRegion);
    }
}
