package com.zenrelor.el.jaylani.sonlikaer;

/** Asking a live stream's server about the stream; the error codes passed to ResultCallback. */
public interface StreamResolver {
    /** The server answered, but not with a status line; html is its reply. */
    int ERROR_NO_STATUS_LINE = -1;
    /** The server could not be reached or the reply could not be read; html is null. */
    int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error status; html is its error page (may be null). */
    int ERROR_HTTP_STATUS = -3;

    /** Called on the main thread, once, unless the request was cancelled. */
    interface ResultCallback {
        void onResolved(ResolveResult result);

        void onError(String html, int code);
    }
}
