package com.zenrelor.el.jaylani.sonlikaer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (the user switched
 * files while it ran): loads that cache, marks the uri downloaded and saves it again.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotice(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored without a broadcast.
        if (intent == null || !"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        // All three extras are required. Without any one of them nothing is saved and no broadcast
        // is sent.
        if (filename == null || key == null || path == null) {
            return;
        }
        String event = "SAVED";
        try {
            // A map still in memory is the one that would be saved over the file later, so it takes the change.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            // No map in memory and no file: the file is created holding just this entry.
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // Only the name is kept, since getFilePath resolves names against the cache folder:
            // "/x/AudioCache/a.mp3" gives "a.mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Same locked write as the saver, so the two never write the file at once.
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            event = "ERROR";
        }
        // The request's extras go back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT): the service acts on them.
        Intent reply = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
