/*
 * Error handler that ignores the status, exception, body and message and simply calls finish.
 */
package com.lanbetro.prive.helpers;

class FinishErrorCallback implements APIRequest.ErrorResponse {
    final Parser.ParserCompletionHandler finish;

    FinishErrorCallback(Parser.ParserCompletionHandler finish) {
        this.finish = finish;
    }

    public void callback(int statusCode, Throwable error, byte[] response, String text) {
        this.finish.callback();
    }
}
