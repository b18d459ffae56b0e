package com.miritix.tatiana;

/**
 * The last thing a playlist manager did, as it stores it in its preferences. The names are
 * stored, so renaming a constant makes an older stored value unreadable.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
