/*
 * A plain mutable record with no locking of its own; AudioCacheMap's lock guards its fields, and
 * readFrom and writeTo save and load them field by field.
 */
package com.mivorio.dev413647.app993348;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URI. fileName is the name of the
 * downloaded file inside the cache folder, cached is the flag that markDownloaded sets, progress
 * is the saved playback position.
 */
public class CacheItem {

    /** The names are sent in the STATUS_CHANGE broadcast and stored in the cache files. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Defaults to NONE, and fileName to "", so an entry never filled in still writes and reads
     * back cleanly.
     */
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    /** A fresh item for a URI the map does not hold, so callers can read its fields. */
    public static CacheItem empty() {
        // Always a new instance, so changes to the returned item never reach any map.
        return new CacheItem();
    }
}
