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
    public final void onError(String html, int code) {
        switch (code) {
            default:
                return;

            // Only codes -3 and -1 store the URL. All other error codes are ignored.
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }
}
