package com.zenrelor.el.jaylani.sonlikaer;

/**
 * Only the type of the activity's loadTask field, which is never set: caches are loaded by the
 * AudioCacheLoader service instead.
 */
final class AudioCacheLoadTask {
}
