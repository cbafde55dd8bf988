/*
 * Keeps the in-memory map of cached audio downloads for one named cache file, and exposes it
 * through AudioCacheListener calls and through intent actions handled in onStartCommand. Loading,
 * saving, downloading and cross-file updates are all started as separate services by intent, and
 * their replies come back as local broadcasts to four inner receivers that update this service's
 * state. A static registry keyed by file name passes map objects to and from the loader and saver,
 * whose intents carry only the name. Unsaved work is tracked by comparing lastChangeTime with
 * lastSaveTime. Each download sent raises activeCount and puts the service in the foreground; each
 * finished, cancelled or failed download lowers it, and at zero the map is saved if it changed and
 * the foreground notification is removed.
 */
package com.mivorio.dev413647.app993348;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder, and other components reach it through
 * start intents. Apart from the static cacheMaps registry, every field belongs to one service
 * instance, and the inner receivers change those fields directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Static registry of maps by cache file name, created lazily by registerCacheMap. startSaver
     * registers a map before sending only its name, and the LOADED handlers read the filled map
     * back by name, so an entry must exist before its saver or loader reply is handled.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to, or "" before the first switch. It is
     * stamped on download and cancel intents as AUDIO_CACHE_FILENAME, which lets
     * FileDownloaderReceiver tell whether an event still belongs to the current file.
     */
    private String currentFilename = "";

    // File name of the cache map that is being loaded, or "" if none.
    private String loadingFilename;

    // File name of the cache map that is being saved, or "" if none.
    private String savingFilename;

    // Number of active downloads.
    private int activeCount;

    // URIs of downloads in progress.
    private Set<String> pendingFiles;

    // Cache file to load once the current save has finished, or "" if none.
    private String pendingFilename = "";

    /**
     * Set in onCreate; every send and receiver registration in this class goes through it, so none
     * of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * This receiver and the three below are created and registered in onCreate and unregistered
     * and nulled in onDestroy; the null checks keep a repeated onCreate from registering twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional outside callback; statusListener passes every state change on to it when it is
     * non-null.
     */
    private AudioCacheListener.Callback listener;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so download() and the PROGRESS handler
     * change the same notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped by statusListener on every item state change and by the LOADED handlers after a load
     * or merge. Both times start at 0, so isChanged stays false until something changes.
     */
    private long lastChangeTime;
    /**
     * Copied from savingTime only when the saver reports SAVED for the file in savingFilename; a
     * cancelled or failed save leaves it as it was, so isChanged stays true and the next
     * saveCurrent tries again.
     */
    private long lastSaveTime;
    /** When the save in savingFilename started; its SAVED reply makes this lastSaveTime. */
    private long savingTime;

    /**
     * Every map this service adopts gets this listener, so delete results reported by the map turn
     * into DELETED or ERROR broadcasts from this service.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean ok) {
            // A failed delete is reported as a localized error that includes the path which could
            // not be removed.
            if (ok) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Cache map of the current cache file.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as stateListener to the current map. Each change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the state's enum name and the uri, and then calls the outside listener.
     */
    private AudioCacheListener.Callback statusListener = new AudioCacheListener.Callback() {
        @Override
        public void onStateChanged(String uri, CacheItem.CacheState state) {
            // Stamping before broadcasting means any receiver that asks for a save in response
            // already sees isChanged as true.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev413647.app993348.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev413647.app993348.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStateChanged(uri, state);
            }
        }
    };

    /**
     * Static and shared by all instances. Null or empty names are ignored, a null map removes the
     * entry, and a non-null map replaces any map already stored under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and for any name before
     * the registry exists; callers treat null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Saves only when something changed since the last confirmed save. It runs when the active
     * download count falls to zero and in onDestroy.
     */
    private void saveCurrent() {
        if (isChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_" + filename into the private "AudioCacheService" preferences, for
     * example "notfound_old.cache" for "old.cache". loadIfUncached reads this flag and skips any
     * file that has it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a read that follows in loadIfUncached already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running, so a
     * second save request for that file is dropped, not queued. The map is registered before the
     * intent goes out so that the saver can find it by name.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
            !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev413647.app993348.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // On Android O and later, a service started this way must itself call startForeground
            // within a short time.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under newCache, this starts from an empty map (the previous one
     * when keepCurrent is true), registers it and loads the file asynchronously; the loaded content
     * arrives later through the LOADED reply. If a map is registered, it is adopted with this
     * service's listeners reattached. Only when keepCurrent is true is the previous map merged into it.
     */
    private void switchCache(String newCache, boolean keepCurrent) {
        // Looking the name up first decides between starting a fresh load and adopting a map that
        // a loader or an earlier switch already registered.
        AudioCacheMap newCacheMap = getCacheMap(newCache);
        if (newCacheMap == null) {
            // With keepCurrent false, the new file starts from an empty map, and the old map
            // object stays wherever it was registered before.
            if (!keepCurrent || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.stateListener = statusListener;
            registerCacheMap(newCache, cacheMap);
            loadFile(newCache);
        } else {
            newCacheMap.listener = mapListener;
            newCacheMap.stateListener = statusListener;
            // The identity check stops a map from being merged into itself when the registry
            // already holds the current map under the new name.
            if (keepCurrent && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // currentFilename changes only after cacheMap points at the new map, so the name and the
        // map match once this method returns.
        currentFilename = newCache;
    }

    //--- Overrides

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set before the receivers below are registered through it.
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one in getNotificationBuilder; the channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map equal to AudioCacheMap.INERT is treated like no map and replaced, so stateListener
        // is never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.INERT) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.stateListener = statusListener;
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev413647.app993348.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app993348.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app993348.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app993348.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993348.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting to "" lets startSaver's equals check start from "no save running".
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFilename starts as null; setting it to "" here gives loadFile and the
                // loader replies a definite "nothing loading" value.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993348.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can arrive after cacheMap is cleared below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveCurrent means the final save is not skipped
            // because an earlier save of the same file is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must come before the map is detached, since startSaver registers the map object
        // and passes its name.
        saveCurrent();
        // Detaching both listeners stops a map that stays in the static registry from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY asks the system not to restart the service
     * with a null intent after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev413647.app993348.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.mivorio.dev413647.app993348.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache or loadFile gets an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                currentFilename.length() > 0) {
                filename = currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(
                "com.mivorio.dev413647.app993348.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a request is ignored when nothing changed since the last
            // confirmed save; without it, the save runs even with no changes.
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev413647.app993348.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // currentFilename is left unchanged here, so the LOADED reply is acted on only if this
            // name is the current file.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev413647.app993348.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.mivorio.dev413647.app993348.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                "com.mivorio.dev413647.app993348.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                "com.mivorio.dev413647.app993348.extra.AUTOPLAY", false);
            // The PendingIntent is passed through so it can fire once the file is available,
            // either at once or after the download.
            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.mivorio.dev413647.app993348.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev413647.app993348.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * True when a change was stamped after the last confirmed save. For example, with a change at
     * 1000 and a save at 900 it is true; after a SAVED reply whose save started at 1200 it is
     * false until the next change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the builder once, on the "audio_cache" channel, as an ongoing service notification
     * with a download icon. Alert-once means later progress updates do not alert the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
                    android.R.drawable.stat_sys_download).setTicker("")
                        .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The map saved is always the current cacheMap, under whatever name is given, so a SAVE_CACHE
     * with another name writes the current entries to that file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Context context = getApplicationContext();
                final Intent intent = new Intent(
                    "com.mivorio.dev413647.app993348.FileDownloader.action.CANCEL", null, context,
                    FileDownloader.class);
                intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev413647.app993348.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes along so the cancel reply can be matched to this
                // cache file like any other download event.
                intent.putExtra("com.mivorio.dev413647.app993348.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CachePolicy.isStorageWritable()) {
                if (cacheMap.isInCache(fromUri)) {
                    final String toPath = cacheMap.getFilePath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        if (new File(toPath).exists()) {
                            // On success the entry is kept but reset to not downloaded and READY,
                            // so a later download() fetches the file again.
                            new FileDeleter(new FileDeleter.Callback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setState(fromUri,
                                            CacheItem.CacheState.READY);
                                        sendDeleted(fromUri, toPath);
                                    } else {
                                        sendErrorMessage(fromUri, getString(
                                            R.string.unable_to_delete_file,
                                            toPath));
                                    }
                                }
                            }).execute(toPath);
                        } else {
                            // The file is already missing, so the entry is just reset and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // After onDestroy cacheMap is null, and lookups return CacheItem.empty() so callers never
        // get null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return (cacheMap != null) ? cacheMap.isDownloaded(uri) : false;
    }

    @Override
    public final boolean isInCache(String uri) {
        return (cacheMap != null) ? cacheMap.isInCache(uri) : false;
    }

    @Override
    public final void markDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final String getFilePath(String uri) {
        // Returns "" when there is no map, the same empty result callers get when a path is not
        // set.
        return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    @Override
    public final void updateProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    // Loads the given cache file to merge it into the current one, unless it is known to be missing.
    @Override
    public final void loadIfUncached(String filename) {
        // The length check rejects only an empty name.
        if (filename.length() > 0) {
            boolean notExists = false;
            final int len = filename.length();
            if (len > 0) {
                final SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is set by markNotFound after a merge or after a merge load finds no
                    // file, so once a file has been merged or found missing, this method never
                    // asks for it again.
                    notExists = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is skipped because its entries are already in cacheMap.
            if (!notExists && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev413647.app993348.extra.FILENAME", filename);
                // The loader reply carries this flag back, and AudioCacheLoaderReceiver reads it
                // to take the merge-and-delete branch instead of the normal load branch.
                intent.putExtra("com.mivorio.dev413647.app993348.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current name does nothing. With no current name, the map is kept and reused
     * for the new file. Otherwise, for example going from "a" to "b", the map is registered and
     * saved as "a", and "b" then starts from its registered map or from a fresh one.
     */
    @Override
    public final void switchTo(String newCache) {
        if (newCache.length() > 0) {
            if (cacheMap != null) {
                if (newCache.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(newCache, true);
                    return;
                }
                // The old map must be registered and its save started before switchCache replaces
                // cacheMap, because saveCache always saves whatever cacheMap holds at that moment.
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCache(newCache, false);
        }
    }

    /**
     * The set is created lazily, and because it is a set, adding a uri twice keeps one copy; the
     * receivers set it back to null once it is empty.
     */
    private void addPending(String fromUri) {
        if (pendingFiles == null) {
            pendingFiles = new android.support.v4.util.ArraySet<String>();
        }
        pendingFiles.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // A null uri or an empty or missing set counts as not pending.
        return (pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri));
    }

    /**
     * Returns true when the uri is already pending, when a cached copy exists and overwrite is
     * false, or when a request was sent; returns false for an empty uri, a missing map or storage
     * that cannot be written.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
        PendingIntent autoplayIntent) {
        boolean result = false;
        // A pending uri is not sent again and does not raise activeCount a second time.
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                boolean download = true;
                if (!overwrite && cacheMap.isInCache(fromUri)) {
                    final String toPath = cacheMap.getFilePath(fromUri);
                    // An entry whose file has disappeared falls through and is downloaded again.
                    if (new File(toPath).exists()) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        if (autoplay && autoplayIntent != null) {
                            // If the PendingIntent was cancelled by its owner, autoplay is just
                            // skipped.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        result = true;
                        download = false;
                    }
                }
                if (download) {
                    if (CachePolicy.isStorageWritable()) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                        // The cache directory is created before the target path is chosen, so the
                        // downloader has a place to write to.
                        final File file = new File(cacheMap.getDirectory());
                        file.mkdirs();
                        // The path is created and stored first, so the TO_PATH extra matches the
                        // path the map records for this uri.
                        final String toPath = cacheMap.createFilePath(fromUri);
                        cacheMap.setFilePath(fromUri, toPath);
                        final Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.TO_PATH",
                            cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY", autoplay);
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.TIMESTAMP",
                            System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                        }
                        intent.putExtra("com.mivorio.dev413647.app993348.extra.OVERWRITE", false);
                        final ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra(
                            "com.mivorio.dev413647.app993348.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(intent);
                        // The content text is reset because the builder is shared and may still
                        // show the file name from an earlier PROGRESS update.
                        final Notification n = getNotificationBuilder().setContentText("").build();
                        // Raised once for each request sent; each terminal broadcast for a current
                        // or pending download lowers it again.
                        this.activeCount++;
                        // The service goes foreground for the download, and only once a request
                        // is sent. The receivers call stopForeground once activeCount is back at 0.
                        startForeground(R.id.audio_download_notification, n);
                        // Marking the uri pending after the request is sent means a repeated
                        // download() call for the same uri returns early.
                        addPending(fromUri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    final void loadFile(String filename) {
        // A second request for the file already loading is dropped. A successful start also clears
        // pendingFilename when it names the same file, so a saver reply does not load it again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev413647.app993348.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Broadcasts ERROR with a readable message and the uri or file it concerns.
     */
    final void sendErrorMessage(String from, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that fromUri is now stored at toPath; both receivers that handle finished
     * downloads use it.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save by cache file name.
     */
    final void sendCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE extra means the failure concerns no particular download.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge; in the merge case the name is that of the file
     * merged in, not the current file.
     */
    final void sendLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    //--- Inner classes
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader replies. Merge loads started by loadIfUncached fold another file into the
         * current map, and normal loads started by loadFile complete a switch to the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev413647.app993348.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file into itself is ignored.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            final AudioCacheMap loadedMap = getCacheMap(filename);
                            // The merge needs the map the loader registered under this name;
                            // without it, nothing is merged.
                            if (loadedMap == null) {
                                return;
                            }
                            loadedMap.listener = mapListener;
                            loadedMap.stateListener = statusListener;
                            // The current map's entries are merged into the loaded map, and the
                            // loaded map becomes current and is registered under currentFilename.
                            // For example, with current "b" holding X and loaded "a" holding Y,
                            // "b" afterwards holds Y with X merged in.
                            if (loadedMap != AudioCacheService.this.cacheMap &&
                                AudioCacheService.this.cacheMap != null) {
                                loadedMap.merge(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = loadedMap;
                            registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                            // The merged cache file is no longer needed.
                            final File file = getFileStreamPath(filename);
                            final String absPath = file.getAbsolutePath();
                            if (file.exists()) {
                                // The deletion result is not used; the not-found flag below
                                // already stops any further load of this name.
                                new FileDeleter(new FileDeleter.Callback() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                }).execute(absPath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            // Removing the registry entry drops the last reference this class kept
                            // to the merged file's map.
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamping a change makes the next saveCurrent write the combined map
                            // under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // By now the registry holds the map the loader filled. Passing keepCurrent=true
                        // merges in whatever the interim map collected while the load was running.
                        switchCache(filename, true);
                        // A load that finishes for the pending name is not started again by a
                        // saver reply.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
                // Replies for a name other than the one loading are stale and ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
                // A merge load that finds no file marks the name as not found and reports nothing;
                // a normal load of the loading file reports an error instead.
                if (intent.getBooleanExtra("com.mivorio.dev413647.app993348.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev413647.app993348.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
                // Errors from merge loads are not reported; only a normal load of the file in
                // loadingFilename produces an error broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev413647.app993348.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. Only keys that are still pending change activeCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app993348.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                        "com.mivorio.dev413647.app993348.extra.AUTOPLAY", false);
                    // Autoplay fires here because the download finished for another cache file and
                    // the file is only now recorded.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.mivorio.dev413647.app993348.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a pending key is removed and lowers
                    // activeCount.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeCount--;
                        // The clamp keeps extra replies from pushing the count below zero. At zero
                        // the changed map is saved and stopForeground(true) removes the download
                        // notification.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases a pending key; no broadcast is sent.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update is handled like a cancelled one: a pending key is released
                    // and nothing is broadcast.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies, matched by name against savingFilename. Every outcome clears
     * savingFilename so startSaver accepts that name again, and then starts the load waiting in
     * pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app993348.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
                // Replies for a file other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran stay unsaved.
                    lastSaveTime = savingTime;
                    final Intent outIntent = new Intent();
                    outIntent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.mivorio.dev413647.app993348.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                    savingFilename = "";
                    // The waiting load starts only after the save has finished, so the loader
                    // never reads a file that is still being written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FILENAME");
                // After a failed save, isChanged stays true, so the next saveCurrent tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event counts for this service when its
     * AUDIO_CACHE_FILENAME matches the current file, or when the current map already reports the
     * uri as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String eventFilename = intent.getStringExtra(
                "com.mivorio.dev413647.app993348.extra.AUDIO_CACHE_FILENAME");
            // For example, if a download started under "a" and the service has since switched to
            // "b", the event carries "a" and isCurrent is false.
            final boolean isCurrent = eventFilename != null && eventFilename.equals(currentFilename);
            if ("com.mivorio.dev413647.app993348.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra(
                            "com.mivorio.dev413647.app993348.extra.TO_PATH");
                        // Adding the uri to the set again keeps one copy; a uri that arrives here
                        // without a download() call also becomes pending.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        final Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.DOWNLOADING");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", fromUri);
                        cacheIntent.putExtra("com.mivorio.dev413647.app993348.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(cacheIntent);
                    }
                }
            }
            if ("com.mivorio.dev413647.app993348.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only a download for the current file or a pending uri lowers activeCount;
                    // other events update the map without touching the count.
                    boolean activeDownload = false;
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra(
                            "com.mivorio.dev413647.app993348.extra.TO_PATH");
                        // The downloaded flag is set before the state, so listeners told about
                        // DOWNLOADED already see isDownloaded true.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev413647.app993348.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev413647.app993348.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (isCurrent || isPending(fromUri)) {
                            activeDownload = true;
                        }
                        // The uri leaves the pending set even when activeCount is not lowered.
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (activeDownload) {
                            activeCount--;
                            // For example, with two downloads running the count goes from 2 to 1
                            // with no save; the second one takes it to 0, saves the changed map
                            // and removes the notification.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra(
                           "com.mivorio.dev413647.app993348.extra.TO_PATH");
                        // All three names must be present, or the updater is not asked to record
                        // the download.
                        if (eventFilename != null && !eventFilename.isEmpty() && fromUri != null &&
                            !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Context appContext = getApplicationContext();
                            final Intent updaterIntent = new Intent(
                                "com.mivorio.dev413647.app993348.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, appContext, AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, go
                                // along; AudioCacheUpdaterReceiver reads them from the updater's
                                // SAVED reply.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev413647.app993348.extra.AUDIO_CACHE_FILENAME",
                                eventFilename);
                            updaterIntent.putExtra("com.mivorio.dev413647.app993348.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev413647.app993348.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||cacheMap.isDownloaded(fromUri)) {
                        final long progress = intent.getLongExtra(
                            "com.mivorio.dev413647.app993348.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra(
                            "com.mivorio.dev413647.app993348.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra(
                            "com.mivorio.dev413647.app993348.extra.TO_PATH");
                        final String status;
                        // The notification shows only the last part of the path after '/', falling
                        // back to '\\'. For example, "/data/cache/song.mp3" shows "song.mp3", and
                        // a path with no separator is shown as is.
                        if (toPath != null) {
                            String filename = toPath;
                            int slashIndex = filename.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = filename.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                filename = filename.substring(slashIndex + 1);
                            }
                            status = filename;
                        } else {
                            status = "";
                        }
                        // setProgress takes ints, so the byte counts are cast; determinate mode is
                        // used, with the total as the maximum.
                        final Notification n = getNotificationBuilder().setContentText(status)
                            .setProgress((int)total, (int)progress, false).build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean activeDownload = false;
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // A cancelled download is marked CANCELLED; no broadcast is sent, and only
                        // an active download lowers the count.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            activeDownload = true;
                        }
                        if (activeDownload) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean activeDownload = false;
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev413647.app993348.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the uri; otherwise the
                        // generic sendError is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev413647.app993348.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev413647.app993348.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev413647.app993348.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            activeDownload = true;
                        }
                        // As with a cancelled download, only an active one releases its pending
                        // entry and lowers activeCount, saving at zero.
                        if (activeDownload) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
