/*
 * Runnable that calls its completion handler when one was given, and does nothing when the handler
 * is null.
 */
package com.lanbetro.prive.helpers;

class OptionalCompletionRunnable implements Runnable {
    final Parser.ParserCompletionHandler completion;

    OptionalCompletionRunnable(Parser.ParserCompletionHandler completion) {
        this.completion = completion;
    }

    public void run() {
        if (this.completion != null) {
            this.completion.callback();
        }
    }
}
