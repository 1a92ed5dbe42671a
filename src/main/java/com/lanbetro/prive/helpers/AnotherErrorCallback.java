/*
 * Error handler that runs anotherError on the main thread when one was given, and otherwise calls
 * finish directly on the thread that reported the error.
 */
package com.lanbetro.prive.helpers;

import android.os.Handler;
import android.os.Looper;

class AnotherErrorCallback implements APIRequest.ErrorResponse {
    final Parser.ParserCompletionHandler anotherError;
    final Parser.ParserCompletionHandler finish;

    AnotherErrorCallback(Parser.ParserCompletionHandler anotherError, Parser.ParserCompletionHandler finish) {
        this.anotherError = anotherError;
        this.finish = finish;
    }

    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
        // The four error details are ignored; only whether anotherError is null decides the path.
        if (this.anotherError != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    AnotherErrorCallback.this.anotherError.callback();
                }
            });
        } else {
            this.finish.callback();
        }
    }
}
