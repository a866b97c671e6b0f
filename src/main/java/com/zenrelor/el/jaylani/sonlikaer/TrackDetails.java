package com.zenrelor.el.jaylani.sonlikaer;

import android.media.MediaMetadataRetriever;

/** The tags of a file that the track info dialog shows; a missing tag is null. */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the source the retriever was set to. */
    TrackDetails(MediaMetadataRetriever retriever)
    {
        // A tag the source lacks stays null; nothing here fills in a default.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
