package com.zenrelor.el.jaylani.sonlikaer;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio487432$18 implements Runnable {
    final Audio487432 this$0;
    final AudioItem val$item;

    Audio487432$18(Audio487432 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
