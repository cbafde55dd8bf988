/*
 * Renaming a constant breaks valueOf on names already kept in preferences, since valueOf throws
 * for a name it does not know.
 */
package com.mivorio.dev413647.app993348;

/**
 * The state of a playlist manager's last request. The names are the protocol: they are kept in
 * the manager's preferences and sent in its STATUS extra, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
