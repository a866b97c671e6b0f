package com.zenrelor.el.jaylani.sonlikaer;

/**
 * What Audio487432_PlaylistManager last did with the playlist. The name is kept in its preferences,
 * so other components read it through readStatus.
 */
public enum PlaylistStatus {
    /**
     * Values are stored by name, so renaming a constant no longer matches names already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
