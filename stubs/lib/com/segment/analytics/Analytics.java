// Stand-in for the Segment analytics client (remote analytics service; the real client contacts
// outside hosts at start): records nothing remote, it writes each screen, event and identify call
// to the local log, tagged with the user identified so far.
package com.segment.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics singleton;

    private final Traits traits = new Traits();

    /** One client for the whole process. */
    public static synchronized Analytics with(Context context) {
        if (singleton == null) singleton = new Analytics();
        return singleton;
    }

    /** Makes the given client the one that with() returns. */
    public static synchronized void setSingletonInstance(Analytics analytics) {
        singleton = analytics;
    }

    public static class Builder {
        public Builder(Context context, String writeKey) {
        }

        public Analytics build() {
            return new Analytics();
        }
    }

    public void screen(String category, String name) {
        screen(category, name, new Properties());
    }

    public synchronized void screen(String category, String name, Properties properties) {
        Log.d(TAG, "screen " + (category != null ? category + " / " : "") + name + " " + properties + user());
    }

    public void track(String event) {
        track(event, new Properties());
    }

    public synchronized void track(String event, Properties properties) {
        Log.d(TAG, "track " + event + " " + properties + user());
    }

    /** Merges the traits into those known about the user. */
    public synchronized void identify(Traits newTraits) {
        traits.putAll(newTraits);
        Log.d(TAG, "identify " + traits);
    }

    private String user() {
        return traits.containsKey("username") ? " (user " + traits.get("username") + ")" : "";
    }
}
