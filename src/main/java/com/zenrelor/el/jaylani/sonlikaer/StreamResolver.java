package com.zenrelor.el.jaylani.sonlikaer;

/** Asking a live stream's server about the stream; the error codes passed to ResultCallback. */
public interface StreamResolver {
    /** The server answered, but not with a status line. */
    int ERROR_NO_STATUS_LINE = -1;
    /** The server could not be reached or the reply could not be read. */
    int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error status. */
    int ERROR_HTTP_STATUS = -3;

    /**
     * Called on the main thread unless the request was cancelled: onResolved once, with
     * ResolveResult.none() after an onError, which names the stream's URL.
     */
    interface ResultCallback {
        void onResolved(ResolveResult result);

        /**
         * The code is one of the ERROR_ constants above, which are all negative, unlike any HTTP
         * status.
         */
        void onError(String url, int code);
    }
}
