/*
 * Persists a registered map to disk on a worker thread and announces the outcome by local
 * broadcast. It shares its notification id and builder with AudioCacheUpdater, so whichever of the
 * two is running shows a single notification. The static write helper is also used by the updater,
 * so both services write files the same way.
 */
package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files and replies SAVED, CANCELLED (no map registered) or ERROR with FILENAME. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * One id for both services, so they replace each other's foreground notification instead of
     * adding a second one.
     */
    static final int NOTIFICATION_ID = 0x7ac5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on the cache service's channel. */
    static Notification buildNotification(Context context) {
        // Uses the "audio_cache" channel id; the notification shows only once that channel exists.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the intent is queued, on every start, so the service is in the foreground
        // before onHandleIntent runs.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
        // A filename with no registered map, including a null one, makes the reply CANCELLED
        // without touching any file.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String reply = "CANCELLED";
        if (cacheMap != null) {
            // A failed write yields ERROR.
            reply = write(this, filename, cacheMap) ? "SAVED" : "ERROR";
        }
        final Intent intent = new Intent("com.mivorio.dev413647.app993348.AudioCacheSaver.broadcast." + reply);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Writes the map to the private file; false on an I/O error. */
    static boolean write(Context context, String filename, AudioCacheMap cacheMap) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                cacheMap.writeTo(out);
            } finally {
                // The stream is closed even when writeTo throws, and the exception still reaches
                // the catch below.
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
