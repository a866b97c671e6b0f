package com.zenrelor.el.jaylani.sonlikaer;

/**
 * Stream resolution callback for one item. A result is passed on to the activity, and some errors
 * keep the stream's URL as the last one with a bad status page.
 */
final class Audio487432$16 implements StreamResolver.ResultCallback {
    final Audio487432 this$0;
    final AudioItem val$item;

    Audio487432$16(Audio487432 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onResolved(ResolveResult resolveresult) {
        this$0.showTrackInfo(val$item, resolveresult);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            default:
                return;

            // Only codes -3 and -1 store the URL. All other error codes are ignored.
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
        }
    }
}
