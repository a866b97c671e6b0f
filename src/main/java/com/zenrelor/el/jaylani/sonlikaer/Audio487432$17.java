/*
 * Handles fetched track details. It removes dialog 3, clears the task and pending item, fills the
 * activity's track-info fields and resets the scroll, then shows dialog 2. The title and
 * description always come from the item.
 */
package com.zenrelor.el.jaylani.sonlikaer;

final class Audio487432$17 implements TrackInfoCallback {
    final Audio487432 activity;
    final AudioItem item;

    Audio487432$17(Audio487432 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // Null details still open the dialog, with artist, album and year as empty strings.
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
