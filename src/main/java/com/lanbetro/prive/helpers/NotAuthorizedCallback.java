/*
 * Unauthorized-response handler that runs unauthorized on the main thread when one was given, and
 * otherwise calls finish directly on the thread that reported it.
 */
package com.lanbetro.prive.helpers;

import android.os.Handler;
import android.os.Looper;

class NotAuthorizedCallback implements APIRequest.NotAuthorizedResponse {
    final Parser.ParserCompletionHandler unauthorized;
    final Parser.ParserCompletionHandler finish;

    NotAuthorizedCallback(Parser.ParserCompletionHandler unauthorized, Parser.ParserCompletionHandler finish) {
        this.unauthorized = unauthorized;
        this.finish = finish;
    }

    public void callback() {
        // finish must be non-null whenever unauthorized is null.
        if (this.unauthorized != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    NotAuthorizedCallback.this.unauthorized.callback();
                }
            });
        } else {
            this.finish.callback();
        }
    }
}
