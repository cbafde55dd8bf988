/*
 * Separates the cache's contract from its implementation: bound clients call these methods by
 * track URI, and the nested Callback carries per-URI state changes back out. AudioCacheMap keeps a
 * Callback in its stateListener field and calls it from setState once the map's lock is released.
 */
package com.mivorio.dev413647.app993348;

/**
 * The calls a bound client makes on the audio cache; AudioCacheService implements them on its
 * current cache map. Every key is a track URI.
 */
public interface AudioCacheListener {

    /** Told of every state change of a cache entry. */
    interface Callback {
        void onStateChanged(String uri, CacheItem.CacheState state);
    }

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String uri);

    boolean isInCache(String uri);

    void markDownloaded(String uri, boolean downloaded);

    String getFilePath(String uri);

    void setItemState(String uri, CacheItem.CacheState state);

    void updateProgress(String uri, int progress);

    void loadIfUncached(String filename);

    void switchTo(String newCache);
}
