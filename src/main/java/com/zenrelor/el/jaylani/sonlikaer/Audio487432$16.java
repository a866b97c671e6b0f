package com.zenrelor.el.jaylani.sonlikaer;

/**
 * Stream resolution callback for one item. A result is passed on to the activity, and some errors
 * keep the stream's URL as the last one with a bad status page.
 */
final class Audio487432$16 implements StreamResolver.ResultCallback {
    final Audio487432 activity;
    final AudioItem item;

    Audio487432$16(Audio487432 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolveResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                return;

            // Only an HTTP error status or a reply without a status line stores the URL. All
            // other error codes are ignored.
            case StreamResolver.ERROR_HTTP_STATUS:
            case StreamResolver.ERROR_NO_STATUS_LINE:
                activity.lastBadHtml = url;
                break;
        }
    }
}
