package com.zenrelor.el.jaylani.sonlikaer;

/** Gets the tags of a file on the main thread; null details when the file could not be read. */
public interface TrackInfoCallback {
    /**
     * Not called at all for a cancelled task.
     */
    void onTrackInfo(TrackDetails details);
}
