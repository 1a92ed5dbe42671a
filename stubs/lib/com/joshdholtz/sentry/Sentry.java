// Stand-in for the Sentry client (remote error reporting; not served): captured messages go to the
// local log instead of a remote service.
package com.joshdholtz.sentry;

import android.util.Log;

public class Sentry {

    public enum SentryEventLevel { WARNING }

    /** Nothing is sent anywhere, so there is nothing to set up. */
    public static void init(android.content.Context context, String dsn) {
    }

    public static void captureMessage(String message, SentryEventLevel level) {
        Log.w("Sentry", level + ": " + message);
    }
}
