/*
 * Runnable that calls the stored completion handler, which must be non-null.
 */
package com.lanbetro.prive.helpers;

class CompletionRunnable implements Runnable {
    final Parser.ParserCompletionHandler completion;

    CompletionRunnable(Parser.ParserCompletionHandler completion) {
        this.completion = completion;
    }

    public void run() {
        this.completion.callback();
    }
}
