/*
 * Runnable that forwards run() to its completion handler, which must not be null.
 */
package com.lanbetro.prive.helpers;

class ForwardCompletionRunnable implements Runnable {
    final Parser.ParserCompletionHandler completion;

    ForwardCompletionRunnable(Parser.ParserCompletionHandler completion) {
        this.completion = completion;
    }

    public void run() {
        this.completion.callback();
    }
}
