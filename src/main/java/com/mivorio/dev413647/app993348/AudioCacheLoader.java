/*
 * Each request is handled on the IntentService's single worker thread, and the outcome is reported
 * only through the action suffix of a local broadcast. The map is built fresh and filled from the
 * stream, and only then handed to AudioCacheService, so a failed or partial read never registers a
 * half-filled map.
 */
package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers
 * it with AudioCacheService under that name and replies LOADED, FILE_NOT_FOUND or ERROR, echoing
 * the request's extras (FILENAME, MERGE_AND_DELETE). Loads run one after another.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
        String reply = "ERROR";
        // A missing or empty FILENAME touches no file and replies ERROR.
        if (filename != null && filename.length() > 0) {
            // Built without a Listener, so deletions made by a later merge on this map reach
            // nobody until its public listener field is set.
            final AudioCacheMap cacheMap = new AudioCacheMap(null);
            try {
                final InputStream in = openFileInput(filename);
                try {
                    cacheMap.readFrom(in);
                } finally {
                    in.close();
                }
                // Reached only when readFrom returned normally; a wrong version, an unknown state
                // name or a truncated stream throws and leaves the reply at ERROR.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                reply = "LOADED";
            } catch (FileNotFoundException e) {
                reply = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent intent = new Intent("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast." + reply);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can match this reply to the load it
        // asked for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
