package com.zenrelor.el.jaylani.sonlikaer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file over the network. */
public class StreamInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map makes the retriever open the URL itself rather than as a local path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The tags are read here, before the finally block releases the retriever on every
            // path.
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not audio: the dialog shows title and description only.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details)
    {
        // Also called with null, so the callback must handle a failed read.
        callback.onTrackInfo(details);
    }
}
