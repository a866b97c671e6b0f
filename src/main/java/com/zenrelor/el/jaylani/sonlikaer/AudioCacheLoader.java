package com.zenrelor.el.jaylani.sonlikaer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files on a worker thread and registers the map under
 * the file's name, where AudioCacheService picks it up (or merges it) on LOADED.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent or no file name, there is nothing to load and no broadcast is sent.
        String filename = intent != null ? intent.getStringExtra("com.example.audioplayer.extra.FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        String event;
        try {
            // A missing file gives FILE_NOT_FOUND. A file that is there but unreadable gives
            // ERROR.
            AudioCacheMap map = read(this, filename);
            if (map != null) {
                // Registered before the broadcast: the service looks the map up by name when told.
                AudioCacheService.registerCache(filename, map);
                event = "LOADED";
            } else {
                event = "FILE_NOT_FOUND";
            }
        } catch (IOException e) {
            event = "ERROR";
        }
        // The event ends the action, e.g. "...AudioCacheLoader.broadcast.LOADED".
        Intent reply = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        // Echoed so the receiver knows on LOADED what to do with the map; absent means false.
        reply.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The map saved as filename, or null when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A missing file is a normal case and returns null, not an exception.
        if (!context.getFileStreamPath(filename).exists()) {
            return null;
        }
        // The stream is closed even when AudioCacheMap.read throws on a damaged file.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }
}
