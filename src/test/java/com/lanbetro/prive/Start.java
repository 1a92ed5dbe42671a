package com.lanbetro.prive;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lanbetro.prive.backend.Backend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host (Android on a phone) for the app. It starts the backend stand-in,
 * launches the manifest's launcher activity, follows each activity that the app starts, prints
 * each screen's visible texts and saves a PNG of it under target/start/. With -Dphone=DIGITS (a
 * number of the login screen's default country, whose owner has an account) it types the number
 * into the login screen and the code that the stand-in sent by SMS into the verification screen,
 * as a user would.
 *
 *   mvn -q test-compile exec:exec@start [-Dphone=5550102000]
 */
public class Start {

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public static class Session {
        @Test
        public void run() throws Exception {
            String phone = System.getProperty("phone", "");
            Backend backend = Backend.start();
            try {
                Host.grantManifestPermissions();
                Host.serveWebSocketService();
                PhoneContacts.install(new String[] {"Sam", "Kay", "+15550107788"}, new String[] {"Robin", "Lee", "+15550104411"});
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName("com.lanbetro.prive", ActivitySplash.class.getName());
                Activity screen = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
                int shown = 0;
                boolean loggedIn = false;
                while (screen != null) {
                    Host.run(1500);
                    show(screen, ++shown);
                    if (screen instanceof com.lanbetro.prive.welcome.login.Activity && !phone.isEmpty() && !loggedIn) {
                        String digits = ((com.lanbetro.prive.welcome.login.Activity) screen).countryCodeNumber + phone.replaceAll("[^0-9]", "");
                        // The number's owner signed up before: the stand-in knows the account.
                        backend.createUser(digits, "Alex", "Morgan", "alex@example.com");
                        logIn((com.lanbetro.prive.welcome.login.Activity) screen, phone, backend);
                        loggedIn = true;
                        show(screen, ++shown);
                    }
                    screen = awaitNext(20000);
                }
                System.out.println("No further screen: the start ends here.");
            } finally {
                backend.stop();
            }
        }

        private static Activity awaitNext(long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                Activity next = Host.next();
                if (next != null) {
                    return next;
                }
                Host.run(100);
            }
            return null;
        }

        private static void logIn(com.lanbetro.prive.welcome.login.Activity login, String phone, Backend backend) {
            EditText number = login.findViewById(R.id.phoneTextField);
            number.setText(phone);
            login.findViewById(R.id.signInButton).performClick();
            String digits = login.countryCodeNumber + phone.replaceAll("[^0-9]", "");
            Host.until("the SMS code", 20000, () -> backend.lastCodeFor(digits) != null);
            Host.run(3000);
            // The verification screen sends the code once its fifth digit is typed.
            EditText code = login.findViewById(R.id.codeTextField);
            code.setText(backend.lastCodeFor(digits));
            Host.run(3000);
        }

        private static void show(Activity screen, int index) throws Exception {
            File png = Host.screenshot(screen, new File("target/start/" + index + "-" + screen.getClass().getName() + ".png"));
            System.out.println("== screen " + index + ": " + screen.getClass().getName() + " (" + png + ")");
            for (String text : Host.visibleTexts(screen)) {
                System.out.println("   " + text.replace('\n', ' '));
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
