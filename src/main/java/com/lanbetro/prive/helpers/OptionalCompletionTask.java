/*
 * Runnable that invokes its completion handler when present; with a null handler, run() does
 * nothing.
 */
package com.lanbetro.prive.helpers;

class OptionalCompletionTask implements Runnable {
    final Parser.ParserCompletionHandler completion;

    OptionalCompletionTask(Parser.ParserCompletionHandler completion) {
        this.completion = completion;
    }

    public void run() {
        if (this.completion != null) {
            this.completion.callback();
        }
    }
}
