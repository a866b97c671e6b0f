/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3. It clears the
 * task and pending item, empties every other track-info field and resets the scroll.
 */
package com.zenrelor.el.jaylani.sonlikaer;

final class Audio487432$18 implements Runnable {
    final Audio487432 activity;
    final AudioItem item;

    Audio487432$18(Audio487432 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
