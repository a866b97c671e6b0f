package com.zenrelor.el.jaylani.sonlikaer;

/**
 * One uri tracked by the audio cache: the file it is kept in and the state shown for it.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * NONE means no state yet, the state of every item from empty().
     */
    public Status status = Status.NONE;
    // Read from the cache file: the sync task only ever demotes a manually cached item.
    public boolean manual;
    // A bare name inside AudioCacheMap.getDirectory(); "" until a download is set up.
    public String filename = "";
    // Kept apart from status, which also follows playback (PLAYING, PAUSED...) of a cached file.
    public boolean downloaded;
    // Progress through the track in percent; the screen resets it to 0 when it rewinds the track.
    public int progress;

    /** A new item in no state, handed out for a uri the cache does not track. */
    static CacheItem empty() {
        // A new instance on each call, so a caller may change it without touching any other item.
        return new CacheItem();
    }
}
