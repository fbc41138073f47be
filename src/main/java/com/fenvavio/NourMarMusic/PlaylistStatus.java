package com.fenvavio.NourMarMusic;

/**
 * The state of PlaylistManager's work, kept in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Tests compare the EXTRA_STATUS strings with these names, so renaming a constant changes what
     * is broadcast.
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
