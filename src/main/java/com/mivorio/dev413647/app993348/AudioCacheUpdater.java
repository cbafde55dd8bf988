/*
 * Applies one finished download to a named cache file so the change survives even when that file
 * is not loaded. It uses, in order, the registered map, the file's content, or an empty map. It
 * then updates the entry, registers the map and writes it at once on the IntentService worker
 * thread. Like the saver, it runs in the foreground under the shared notification.
 */
package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED records a finished download (KEY = URI, PATH = file) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: the map registered under that name,
 * else the file's content, else a new map. The map is saved to the file and registered, and the
 * reply SAVED or ERROR echoes the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra("com.mivorio.dev413647.app993348.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.mivorio.dev413647.app993348.extra.KEY");
        final String path = request.getStringExtra("com.mivorio.dev413647.app993348.extra.PATH");
        boolean saved = false;
        // Any other action, an empty filename or a missing KEY or PATH skips all work and replies
        // ERROR.
        if ("com.mivorio.dev413647.app993348.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())
            && filename != null && filename.length() > 0 && key != null && path != null) {
            // A registered map is updated in place, so its holders see the change without
            // reloading.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            try {
                if (cacheMap == null) {
                    // Assigned before opening, so when the file does not exist the catch below
                    // leaves this empty map in place and the update goes ahead.
                    cacheMap = new AudioCacheMap(null);
                    final InputStream in = openFileInput(filename);
                    try {
                        cacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (FileNotFoundException e) {
                // a cache file not written yet starts empty
            } catch (IOException e) {
                e.printStackTrace();
                // A corrupt file is not overwritten: with no map, nothing is registered or written
                // and the reply is ERROR.
                cacheMap = null;
            }
            if (cacheMap != null) {
                // setFilePath keeps only the last segment of PATH. setState last, so its callback
                // sees the entry's file name and flag already set.
                cacheMap.setFilePath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The map is registered before the write, so it is registered even when saving
                // fails and the reply says ERROR.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                saved = AudioCacheSaver.write(this, filename, cacheMap);
            }
        }
        final Intent intent = new Intent("com.mivorio.dev413647.app993348.AudioCacheUpdater.broadcast."
            + (saved ? "SAVED" : "ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
