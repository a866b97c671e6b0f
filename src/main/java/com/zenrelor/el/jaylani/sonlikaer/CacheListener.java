package com.zenrelor.el.jaylani.sonlikaer;

/**
 * Implemented by whoever follows a cache; holds the listener types an AudioCacheMap calls.
 */
public interface CacheListener {
    interface StatusListener {
        /**
         * Gets the uri whose item changed, with its new status.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
