package com.zenrelor.el.jaylani.sonlikaer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so no paths means success. The &= still tries every path after a failure,
        // and one failure makes the result false.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file someone else removed first counts as deleted.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
