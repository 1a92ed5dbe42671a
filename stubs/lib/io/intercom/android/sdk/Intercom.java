// Stand-in for the Intercom SDK client (remote support service; only an incompatible API is
// served): keeps the registered user and attributes in memory and logs each call; the support
// composer cannot reach the service, so asking for it only logs.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom client;

    private String userId;
    private final Map<String, Object> userAttributes = new HashMap<>();

    /** Starts a fresh client; the keys would name the remote workspace. */
    public static synchronized void initialize(android.app.Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    /** One client for the whole process. */
    public static synchronized Intercom client() {
        if (client == null) client = new Intercom();
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        Log.d(TAG, "registered user " + userId);
    }

    public synchronized void updateUser(Map<String, Object> attributes) {
        userAttributes.putAll(attributes);
        Log.d(TAG, "user " + userId + " attributes " + userAttributes);
    }

    /** Forgets the user, as on logout. */
    public synchronized void reset() {
        userId = null;
        userAttributes.clear();
        Log.d(TAG, "reset");
    }

    public synchronized void displayMessageComposer() {
        Log.i(TAG, "message composer asked for by user " + userId + ": the support service is not reachable from this build");
    }

    /** No Intercom pushes arrive here, so there is none to show. */
    public void handlePushMessage() {
        Log.d(TAG, "handlePushMessage: no pending support message");
    }
}
