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
        Audio487432.access$5300(this$0);
        Audio487432.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio487432.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
