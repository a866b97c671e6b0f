/*
 * Runs as an Android service that owns one in-memory audio cache map at a time, tracks which cache
 * file is current, loading, saving or waiting, and starts downloads of individual audio URIs.
 * Loading, saving, downloading and off-screen updates are done by other services started by
 * intent. Their results come back as local broadcasts, handled by four inner receivers that are
 * registered in onCreate and unregistered in onDestroy. The receivers update item statuses, the
 * pending-download set and the active-download counter, then rebroadcast events under this
 * service's own action names. A static registry maps cache file names to maps so other components
 * can reach the same instance, and change and save timestamps decide when a save is due.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions in onStartCommand, and as a bound one,
 * since onBind wraps this instance. The receivers are registered with LocalBroadcastManager, which
 * delivers on the main thread, so they and the public methods share the fields below without
 * locking.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static, so it outlives any one service instance and is reachable through getCache. It stays
     * null until the first registerCache call with a non-empty key, which is why every reader
     * checks it for null first.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the
     * "AudioCacheService" preferences. An empty filename returns false without opening the
     * preferences. For example, after markNotFound(ctx, "a.cache") this returns true for "a.cache"
     * and still false for "b.cache".
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }
    /**
     * Name of the cache file whose map is held in cache. It starts empty and is changed only by
     * setCurrentFile. Downloader events compare their cache-file extra against it, and the save
     * and load actions fall back to it when no filename is given.
     */
    String currentFile = "";
    /**
     * Stamped on every item status change and on each merge. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * The file AudioCacheLoader was last asked to load. loadFile will not restart a load for the
     * same name. Loader CANCELLED, ERROR and non-merge FILE_NOT_FOUND broadcasts are acted on only
     * when their name matches it.
     */
    private String loadingFile;
    /**
     * The file AudioCacheSaver is writing. saveFile will not start a second save for this name.
     * Saver broadcasts for any other name are ignored, and each handled outcome resets it to "".
     */
    private String savingFile;
    /**
     * A file to load once the running save ends. Every saver outcome for savingFile loads it and
     * then clears it.
     */
    private String queuedFile = "";
    /**
     * Moves forward only when the saver reports SAVED for savingFile. A cancelled or failed save
     * therefore leaves the changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Optional second receiver of status changes. It is null-checked before each use.
     */
    private StatusListener listener;
    /**
     * URIs whose download is in flight. It is kept null rather than empty: each removal sets it
     * back to null once the last entry leaves, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads holding the service in the foreground. startDownload increments it. Each
     * end event for a download counted as foreground decrements it. At zero or below it is clamped
     * to 0, unsaved changes are saved and foreground mode is dropped.
     */
    private int activeDownloads;
    /**
     * Obtained in onCreate and used to post download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the start notification and every
     * progress update change the same notification rather than stacking new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Installed as the delete listener on every map this service takes over. On success it
     * rebroadcasts DELETED with the key and item. On failure it sends an ERROR whose message names
     * the item.
     */
    private AudioCacheMap.DeleteListener cacheListener = (key, item, successful) -> {
        if(successful) {
            broadcastDeleted(key, item);
        }
        else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, item));
        }
    };

    /**
     * Built when the instance is constructed. onCreate replaces it only if it is null or the
     * shared EMPTY map, and setCurrentFile swaps it whenever the current file changes.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * Stamps lastChangeTime first, so the next saveIfChanged writes the file. It then broadcasts
     * STATUS_CHANGE with the enum name of the status and the URI, and finally forwards the change
     * to listener when one is set.
     */
    private StatusListener statusListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
        intent.putExtra("com.example.audioplayer.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
        if(listener != null) {
            listener.onStatusChanged(uri, status);
        }
    };

    // region AudioCacheSaverReceiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles the outcome of the save started by saveFile. All three branches ignore names
         * other than savingFile, so a late broadcast from an earlier save cannot clear the one
         * running now.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save records the save time, which is what makes
                    // hasUnsavedChanges false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saved);
                    // Clearing it lets a later saveFile for the same name start a fresh save
                    // instead of being dropped.
                    savingFile = "";
                    // load queued file, if any
                    if(queuedFile != null && queuedFile.length() > 0) {
                        // loadFile also clears queuedFile when the names match, so the queue is
                        // empty either way after this block.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    // Reported under the AudioCache CANCELLED action with the file name, and
                    // lastSaveTime is left untouched, so the changes stay pending.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // load queued file, if any
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    // The error broadcast carries an empty FILE extra, so listeners cannot tell
                    // which file failed.
                    broadcastError();
                    savingFile = "";
                    // load queued file, if any
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }
    //endregion

    // region AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles the outcomes of loads started by loadFile. Each broadcast may carry
         * MERGE_AND_DELETE, which marks a load whose content is folded into the current map and
         * whose file is then removed, rather than one that becomes the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean merged = false;
                        // A merge-load of the current file itself is skipped, since it would merge
                        // the map into itself and delete its own file.
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The loaded content is looked up in the static registry under
                            // fileName. If nothing is registered, merged stays false, and neither
                            // a LOADED broadcast nor a time stamp follows.
                            final AudioCacheMap inMemory = AudioCacheService.getCache(fileName);
                            if(inMemory != null) {
                                // set listeners
                                inMemory.deleteListener = cacheListener;
                                inMemory.statusListener = statusListener;
                                // merge current in-memory cache with the one just loaded
                                if(inMemory != cache && cache != null) {
                                    inMemory.merge(cache);
                                }
                                cache = inMemory;
                                // register cache
                                registerCache(currentFile, cache);
                                // delete file
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask((result) -> {
                                        // not bothered
                                    }).execute(path);
                                }
                                // make sure we will not try to load file again
                                markNotFound(AudioCacheService.this, fileName);
                                // unregister file from in-memory registry, if it exists
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheRegistry != null) {
                                        // Dropping the merged-away file from the registry makes
                                        // getCache(fileName) return null afterwards, so the old
                                        // map is no longer handed out.
                                        cacheRegistry.remove(fileName);
                                    }
                                }
                                merged =true;
                            }
                        }
                        if(merged) {
                            // update last change time
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // switch to the in-memory cache for the filename (probably partially loaded already)
                        if (fileName.equals(currentFile)) {
                            // With merge true, setCurrentFile finds the map the loader registered
                            // under fileName and folds any different previous map into it. If that
                            // map is the one already in use, no merge happens. A LOADED for a file
                            // that is no longer current is ignored here.
                            setCurrentFile(fileName, true);

                            // clear the queued file if it is this one
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // update last change time
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after the switch, so a loadFile for the same name made
                            // during the switch is still suppressed.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFile)) {
                    // Only the load being tracked is reported, and clearing loadingFile allows the
                    // same file to be requested again.
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // For a merge-load, a missing file is only flagged through markNotFound, so it is
                // not tried again and listeners hear nothing.
                if(mergeAndDelete) {
                    // make sure we will not try to load file again
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if(fileName != null && fileName.equals(loadingFile)) {
                    // A plain load of the tracked file that finds no file is reported as a generic
                    // error.
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // Errors in merge-loads are silent. Only the tracked non-merge load raises a
                // broadcast.
                if(!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }
    //endregion

    // region FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles download events. Each one is processed when it was requested for the cache file
         * that is still current, or when the map in use already tracks the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This extra is the currentFile value that startDownload recorded at request time.
            // Comparing it with today's currentFile shows whether the cache has been switched
            // since the request.
            String audioCacheFileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentlyLoaded = audioCacheFileName != null && audioCacheFileName.equals(currentFile);
            if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                // A start event adds the URI to the pending set. If startDownload already added
                // it, the set still holds one entry.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentlyLoaded || cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    // change status to downloading
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // add to pending downloads
                    addPendingDownload(fromUri);
                    // broadcast downloading
                    broadcastDownloading(fromUri, toPath);
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrentlyLoaded || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // change status to downloaded
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean triggerAutoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                        if (triggerAutoplay) {
                            // The caller's PendingIntent fires only when the download requested
                            // autoplay. A cancelled PendingIntent is swallowed so that the
                            // bookkeeping below still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the pending entry is removed, because the removal below
                        // would make isPending false.
                        boolean wasForeground = isCurrentlyLoaded || isPending(fromUri);
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast downloaded
                        broadcastDownloaded(fromUri, toPath);
                        // if this download was in foreground, then stop foreground
                        if(wasForeground) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                // When the last foreground download ends, any unsaved changes are
                                // saved first. stopForeground(true) then also removes the progress
                                // notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download belongs to a cache file that is no longer current,
                    // AudioCacheUpdater is started to record the result in that file. This runs
                    // even if the current map also tracks the URI.
                    if(!isCurrentlyLoaded) {
                        final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // send the update to the updater service
                            final Intent updaterServiceIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied along, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The cache file name, KEY and PATH are then set
                                // explicitly.
                                updaterServiceIntent.putExtras(intent.getExtras());
                            }
                            updaterServiceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterServiceIntent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
                            updaterServiceIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
                            // Started as a foreground service, as saveFile also does for the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterServiceIntent);
                        }
                    }
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentlyLoaded || cache.contains(fromUri))) {
                    // Missing extras default to 0.
                    long deltaBytesLoaded = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                    long totalBytesLoaded = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    String title = "";
                    if(toPath != null) {
                        // The notification text is the last path segment after '/', or after '\'
                        // when there is no '/'. For example, "/sdcard/audio/track.mp3" gives
                        // "track.mp3", and a path without separators is used whole.
                        int index = toPath.lastIndexOf('/');
                        if(index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if(index >= 0) {
                            title = toPath.substring(index + 1);
                        }
                        else {
                            title = toPath;
                        }
                    }
                    // setProgress takes (max, progress, indeterminate), so TOTAL_BYTES becomes the
                    // bar's maximum and PROGRESS_BYTES its current position.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)totalBytesLoaded, (int)deltaBytesLoaded, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentlyLoaded || cache.contains(fromUri))) {
                    // change status to cancelled
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(isCurrentlyLoaded || isPending(fromUri)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentlyLoaded || cache.contains(fromUri))) {
                    // change status to error
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message text, when present, is rebroadcast in the FILE extra of the ERROR
                    // action. Otherwise the error goes out with an empty FILE.
                    String file = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    if(file != null && file.length() > 0) {
                        broadcastErrorMessage(file);
                    }
                    else {
                        broadcastError();
                    }
                    // The decrement happens once per download that was counted as foreground, and
                    // as with the other end events it triggers a save and stops foreground mode at
                    // zero.
                    if(isCurrentlyLoaded || isPending(fromUri)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }
    //endregion

    //region AudioCacheUpdaterReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles replies from AudioCacheUpdater, keyed by KEY rather than FROM_URI. These replies
         * follow up downloads whose cache file was not current when they finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    // The autoplay extras arrive here because the downloader receiver copied the
                    // original download extras into the updater request.
                    boolean triggerAutoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    if (triggerAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending already proves pendingDownloads is non-null, so the removal below
                    // cannot fail on null.
                    if(isPending(fromUri)) {
                        // remove from pending downloads
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // broadcast downloaded
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // broadcast downloaded
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation only releases pending and foreground bookkeeping. No broadcast is
                // sent to listeners.
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // remove from pending downloads
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Like CANCELLED: the pending entry and foreground counter are released, and no
                // error is broadcast.
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // remove from pending downloads
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //endregion

    public static void registerCache(final String key, final AudioCacheMap cache) {
        // A null or empty key is ignored. A null cache removes the entry, since ConcurrentHashMap
        // does not accept null values.
        if(key != null && key.length() > 0) {
            if(cacheRegistry == null) {
                // Created on first use. ConcurrentHashMap lets other components read the registry
                // while this service changes it.
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty key, for a registry that was never created, or when nothing
     * is registered under the key.
     */
    public static AudioCacheMap getCache(final String key) {
        AudioCacheMap cache = null;
        if(key != null && key.length() > 0) {
            //region get from in-memory cache, if registered
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(key);
                if(cache != null) {
                    return cache;
                }
            }
            //endregion
        }
        return null;
    }
    /**
     * Writes the flag that wasNotFound reads. apply() updates the in-memory preferences at once
     * and writes to disk in the background, so an immediate wasNotFound already returns true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always targets currentFile. Because saveFile ignores an empty name, nothing is saved before
     * a current file has been set.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveFile(currentFile);
        }
    }
    /**
     * Repeated calls for the file already being saved are dropped. Calling with a different name
     * replaces savingFile, so the saver's broadcasts for the earlier name are then ignored.
     */
    void saveFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if(cache != null) {
                if (!filename.equals(savingFile)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    // register current cache
                    registerCache(filename, cache);
                    // pass parameters
                    i.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    // remember which file is being saved
                    savingFile = filename;
                    // start service
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * For example, a change stamped at 1000 and a save at 900 give true. After a SAVED at 1200 it
     * gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built lazily against the "audio_cache" channel, which onCreate creates on Android O and
     * later. The ongoing, alert-once settings keep progress updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is recreated on demand because the removal paths null it out when it empties.
     * ArraySet keeps at most one entry per URI.
     */
    private void addPendingDownload(final String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Null-safe for both the set and the URI. A null set means nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * A load of the name already being loaded is not restarted. Unlike saving, the loader is
     * started with plain startService.
     */
    final void loadFile(final String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                // pass parameters
                i.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                // remember file that is being loaded
                loadingFile = filename;
                // start service
                startService(i);
                // A file queued behind a save no longer needs loading once its load has started
                // here.
                if(filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }
    /*package*/ final void setCurrentFile(final String filename, final boolean mergeWithPreviousCache) {
        // only change cache through here
        AudioCacheMap inMemory = AudioCacheService.getCache(filename);
        // This is where the map in use is switched to another file. If no map is registered for
        // filename, a fresh empty map is registered and the loader started. The later LOADED
        // callback comes back here with merge true to pick up what the loader produced.
        if(inMemory == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            // register cache
            registerCache(filename, cache);
            // update load file
            loadFile(filename);
        }
        else {
            inMemory.deleteListener = cacheListener;
            inMemory.statusListener = statusListener;
            // Merging only happens when asked and when the two maps are different instances. The
            // previous map's entries are folded into the registered one, which then becomes
            // current.
            if (mergeWithPreviousCache && cache != null && inMemory != cache) {
                // merge current in-memory cache with the one loaded
                inMemory.merge(cache);
            }
            cache = inMemory;
        }
        // update current file
        currentFile = filename;
    }

    // region event broadcasters
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        i.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * The LOADED broadcast tells listeners that the named cache file is now in use or has been
     * merged into the current one.
     */
    final void broadcastLoaded(final String filename) {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastCancelled(final String fromUri) {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. Listeners can tell it apart from
     * the overloads below only by those extras.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastErrorMessage(final String file) {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Used by the delete paths: FILE holds the URI or key and ERROR_MESSAGE holds the localized
     * text.
     */
    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.example.audioplayer.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        i.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        i.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }
    // endregion
    //region cache actions
    public final boolean downloadFile(final String fromUri) {
        // A plain download: it does not force a re-download and requests no autoplay.
        return startDownload(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * download was started. Returns false when there is no map, the URI is empty, or external
     * storage is unavailable.
     */
    public final boolean startDownload(final String fromUri, final boolean forceSave, boolean triggerAutoplay, PendingIntent autoplayIntent) {
        // check if the file is not already in transit.. then don't bother what we're doing
        if (isPending(fromUri)) {
            return true;
        }
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            // make sure file is not on cache
            if(!forceSave && cache.isDownloaded(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // change status to ready
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent r = new Intent();
                    r.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    r.addCategory(Intent.CATEGORY_DEFAULT);
                    r.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                    r.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(r);
                    // An item already in the cache is reported under its own action, and no
                    // download or foreground work starts.
                    return true;
                }
            }
            // make sure external storage is accessible
            if(ExternalStorage.isAvailable()) {
                // build the foreground notification
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The content text is cleared because the builder is shared and may still show the
                // title of an earlier download.
                Notification notification = builder
                        .setContentText("")
                        .build();
                // increase active downloads
                activeDownloads++;
                // run in foreground while downloading
                startForeground(R.id.audio_download_notification, notification);
                // change status to queued
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // make sure downloads destination folder exists
                new File(cache.getDirectory()).mkdirs();
                // get destination file name
                String fileName = cache.createFileName(fromUri);
                // register filename
                cache.setFileName(fromUri, fileName);
                // start service to download file
                Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", triggerAutoplay);
                // Tags the request with the cache file current now. The receivers compare this tag
                // with currentFile at completion to decide whether to update the map in use or
                // hand the result to the updater.
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadServiceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                ArrayList<String> errorMimeTypes = new ArrayList<>();
                errorMimeTypes.add("text/html");
                downloadServiceIntent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);
                startService(downloadServiceIntent);
                // add to pending downloads
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true whenever storage is available and the item is flagged downloaded, even if the
     * path is empty or the deletion later fails. The real outcome is reported by broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if(cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if(ExternalStorage.isAvailable()) {
            if(cache.isDownloaded(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if(path != null && path.length() > 0) {
                    // make sure file exists
                    File file = new File(path);
                    if(file.exists()) {
                        // The deletion runs as an async task. The flags change and DELETED is sent
                        // only in the callback, and a failure sends ERROR with the path in the
                        // message.
                        new FileDeleteTask((result) -> {
                            if(result) {
                                // unset downloaded
                                cache.setDownloaded(fromUri, false);
                                // reset status to ready
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                // broadcast deleted
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                    else {
                        // unset downloaded
                        cache.setDownloaded(fromUri, false);
                        // reset status to ready
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Quietly does nothing when there is no map, as do the other delegating accessors below.
     */
    public final void setItemState(final String fromUri, CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    public final CacheItem getItem(final String fromUri) {
        if(cache != null) {
            // get item from cache
            return cache.getItem(fromUri);
        }
        // An empty item is returned instead of null when no map exists, for example after
        // onDestroy.
        return CacheItem.empty();
    }
    public final boolean isTracked(final String fromUri) {
        if(cache != null) {
            // check tracked by cache
            return cache.contains(fromUri);
        }
        return false;
    }
    public final boolean hasCachedFile(final String file) {
        if(cache != null) {
            return cache.isDownloaded(file);
        }
        return false;
    }
    public final String getFilePath(final String fromUri) {
        if(cache != null) {
            return cache.getFilePath(fromUri);
        }
        // An empty string is returned rather than null when no map exists.
        return "";
    }
    public final void setItemProgress(final String fromUri, int percent) {
        if(cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }
    public final void setItemFlag(final String fromUri, boolean downloaded) {
        if(cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }
    // endregion

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get action
        final String action = intent.getAction();
        // check if start is required
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
        }
        // save audio cache
        else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE with no FILENAME falls back to currentFile. If both are empty, saveFile
            // ignores the request.
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. Otherwise it always runs.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            // check if not only save if changed, or has changed already
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        // load audio cache
        else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE uses the same fallback to currentFile, and loadFile ignores an empty
            // name.
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        }
        // update a file item
        else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
        }
        // download a file
        else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE is passed as startDownload's forceSave, so an already cached file is
            // downloaded again.
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            final boolean triggerAutoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, triggerAutoplay, autoplayIntent);
        }
        // delete a file
        else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            // The result of deleteCached is discarded. Callers learn the outcome from the DELETED
            // or ERROR broadcasts.
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // default return
        return START_NOT_STICKY;
    }

    /**
     * Each bind gets a new binder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // tell the framework that we want onRebind to be usable
        return true;
    }

    /**
     * Creates the broadcast manager, notification channel and map, then registers the four
     * receivers. Each receiver is registered only if it is not set yet, so a second onCreate on
     * the same instance does not register twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // create notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // add notification channels for O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used by getNotificationBuilder. Low importance
            // with no lights, vibration, badge or lock-screen display keeps the download
            // notification quiet.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // create cache
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            // Only a missing map or the shared EMPTY one is replaced, so a map set before onCreate
            // survives.
            cache = new AudioCacheMap(cacheListener);
        }
        // set current cache listener
        cache.statusListener = statusListener;
        //region registering receivers
        // create intent filter for downloader
        if(downloaderReceiver == null) {
            // The filter covers the five downloader outcomes in the default category that
            // FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // broadcast receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // create intent filter for saver
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // broadcast receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting here means no saver broadcast from before this instance started can
                // match savingFile.
                savingFile = "";
            }
        }
        // create intent filter for loader
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // broadcast receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                // register broadcast receiver
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the loader, so a stale LOADED, CANCELLED or ERROR cannot match
                // loadingFile.
                loadingFile = "";
            }
        }
        // create intent filter for updater
        if(updaterReceiver == null) {
            // The updater replies handled by AudioCacheUpdaterReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // broadcast receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
        //endregion

    }

    /**
     * The receivers are unregistered before anything else, so no broadcast arrives while the state
     * below is torn down. Clearing savingFile first lets the final save below start even if a save
     * of the same file was running.
     */
    @Override
    public void onDestroy() {
        //region unregister receivers
        // unregister receiver for downloader
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister receiver for saver
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // unregister receiver for loader
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // unregister receiver for updater
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        //endregion

        // save if it has any unsaved updates
        saveIfChanged();

        // remove listeners
        if(cache != null) {
            // The map may stay reachable through the registry, so its listeners are detached to
            // stop it from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Cleared last, after saveIfChanged has already handed the map to the saver through
        // registerCache.
        cache = null;

        super.onDestroy();
    }

    /**
     * Only defers to the base class, and no cached data is released.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only defers to the base class, so removing the task does not stop downloads or saves.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
