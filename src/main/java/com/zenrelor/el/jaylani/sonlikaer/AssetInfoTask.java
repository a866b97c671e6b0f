package com.zenrelor.el.jaylani.sonlikaer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    /**
     * Receives null when the file could not be read.
     */
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor is read.
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the apk: the retriever reads only its offset and length.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Not an audio file the retriever knows: the dialog shows title and description only.
            e.printStackTrace();
            return null;
        } finally {
            // Both steps run whatever the outcome, so the descriptor is closed even when the tags
            // could not be read.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details)
    {
        // details is null on failure; the callback must accept it.
        callback.onTrackInfo(details);
    }
}
