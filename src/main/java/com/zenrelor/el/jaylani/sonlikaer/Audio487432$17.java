package com.zenrelor.el.jaylani.sonlikaer;

/**
 * Shows the track info dialog for an item once its details arrive. Null details leave the artist,
 * album and year empty.
 */
final class Audio487432$17 implements TrackInfoCallback {
    final Audio487432 this$0;
    final AudioItem val$item;

    Audio487432$17(Audio487432 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown, so both never
        // appear together.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
