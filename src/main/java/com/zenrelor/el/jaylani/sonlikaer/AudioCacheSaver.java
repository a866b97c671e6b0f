package com.zenrelor.el.jaylani.sonlikaer;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under a file name (AudioCacheService.getCache) to that file in the
 * app's private files, on a worker thread.
 */
public class AudioCacheSaver extends IntentService {
    // Apart from the download notification's id, so the two services do not take down each other's notice.
    private static final int NOTIFICATION_ID = 4871;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each new instance goes to the foreground before its first intent is handled.
        showForegroundNotice(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra("com.example.audioplayer.extra.FILENAME") : null;
        // Nothing to save and no broadcast is sent.
        if (filename == null || filename.length() == 0) {
            return;
        }
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event;
        if (map == null) {
            // Unregistered (merged away) before its turn came: nothing is left to save.
            event = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent reply = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes a temporary file first and renames it, so a failed write leaves the old cache file
     * whole. Synchronized because the saver and the updater may write the same file.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // "cache.dat" is written as "cache.dat.tmp" first.
        String temporary = filename + ".tmp";
        // MODE_PRIVATE truncates, so a temp file left by an earlier failed write is overwritten.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temporary, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
        // On failure the previous file is left as it was, and the caller reports ERROR.
        if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /** Saver and updater are started with startForegroundService, which on O and later wants this at once. */
    static void showForegroundNotice(Service service) {
        // Saver and updater share this id, so both post to one notice.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }
}
