package com.zenrelor.el.jaylani.sonlikaer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches, so that the activity keeps any of them in one field and can
 * cancel it. A cancelled task reports nothing, because AsyncTask then skips onPostExecute.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Frees the native side of a retriever once its tags are read or the source failed. */
    static void release(MediaMetadataRetriever retriever)
    {
        try {
            // The exception is logged and dropped, so a finally block that calls this never
            // throws.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
