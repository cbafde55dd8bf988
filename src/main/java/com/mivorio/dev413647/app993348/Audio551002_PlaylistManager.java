/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through in-process local broadcasts. Each job step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static getStatus, isLoading, isExpanding
 * and isSavingOrExpanding helpers can read progress from any component without a service instance.
 * A successful load or expansion replaces the static currentPlaylist, which later EXPAND and SAVE
 * intents use as their input, so a LOAD or a setCurrentPlaylist call has to supply one first.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, which flags the current loader
 * or builder while the worker is still busy.
 */
package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551002_PlaylistManager extends IntentService {

    /**
     * The loader and builder are written by the worker thread and read or cancelled from
     * onStartCommand and onDestroy on the main thread; volatile makes each newly assigned
     * reference visible across those threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and not cleared anywhere in this class, so it
     * affects the job running now and any later LOAD or EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the latest status; broadcastError and the NOT_LOADED broadcast send its
     * name, so it has to be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each short-lived service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app993348.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app993348.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev413647.app993348.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file holding the persisted status under PREFS_STATUS, stored as the enum
     * constant's name.
     */
    private static final String PREFS = "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The intent names this class explicitly, so starting a service with it routes it to
     * onHandleIntent here.
     */
    static Intent createLoadIntent(Context ctx, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio551002_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 disables the staleness check, so the file is always loaded
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }


    /**
     * IntentService uses this name for its worker thread; UNKNOWN is set only in memory and the
     * stored preference is untouched, so getStatus still reports the last status a previous
     * instance wrote.
     */
    public Audio551002_PlaylistManager() {
        super("Audio551002_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string, as does PREFS without the
     * trailing dot; the EXTRA_ keys use a shorter prefix and do not.
     */
    public static String getPrefix() {
        return "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader writing the file, so it is not flagged
        // and the write can finish; the builder is cancelled in any state where it is pending or
        // running.
        if (status != PlaylistStatus.SAVING) {
            // If the loader status is anything that suggests the PlaylistLoader may be doing something,
            // suggest it bails out
            if (loader != null) {
                if (loader.isPending() ||
                        loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isRunning() ||
                    builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the header opens, the loader is neither cancelled nor failed,
     * and the file passes the age check; otherwise it returns null with status ERROR_LOADING,
     * STALE or NOT_FOUND, or leaves LOADING in place when the loader was cancelled.
     */
    private Playlist loadFromFile(String filename, long maxAgeMillisecs) {

        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before the header is read, so the age is measured against the moment the
                // load started.
                long now = System.currentTimeMillis();

                loader.readHeader(this, filename);

                // A cancelled or failed open returns null; a failed one is ERROR_LOADING. The caller
                // then reports cancellation or sends NOT_LOADED with the current status.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {

                    // Example: with maxAgeMillisecs of DAY_IN_MILLIS (86,400,000) and a header
                    // timestamp two days old, age is 172,800,000, which exceeds the limit, so
                    // status becomes STALE and null is returned before the body is read; a
                    // timestamp ahead of now gives a negative age and also counts as stale.
                    long ageMillisecs = now - loader.timestamp;

                    if (maxAgeMillisecs > 0) {
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            // Playlist file is too old
                            setStatus(PlaylistStatus.STALE);
                            return pl;
                        }
                    }

                    pl = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                }

            } catch (FileNotFoundException e) {

                // If the file was not found, set the status accordingly
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // Something else went wrong
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return pl;

    }

    /**
     * Reads the status persisted by setStatus, so it works from any ContextWrapper; with nothing
     * stored it returns UNKNOWN, and a stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);


        if (settings != null) {

            if (settings.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(
                        settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    /**
     * Lets other components install the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Updates the field first, then writes the name with commit, which writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
     * null or empty, or writing throws IOException; on success status becomes SAVED and
     * PLAYLIST_SAVED carries the filename. The loader field is replaced by one wrapping pl, which
     * onDestroy then leaves alone because status is SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {

        boolean failed = false;

        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send a broadcast
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        } else {
            failed = true;
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Sends the current status name, so callers set the error status first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send an error broadcast
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * EXPANDING also counts as loading here, so a caller that checks isLoading waits for an
     * expansion as well.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time in arrival order,
     * so LOAD, EXPAND and SAVE jobs never overlap within the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist pl = null;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, files older than one day are treated as
                // stale. createLoadIntent always passes 0, which turns the check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // An empty or absent filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                pl = loadFromFile(filename, maxAgeMillisecs);

                // The cancel check comes after loading, so a playlist that did load is discarded
                // and currentPlaylist stays unchanged when a cancel arrived meanwhile; a builder
                // cancelled during an earlier EXPAND also makes this load report cancellation.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (pl != null) {

                    if (pl != null) {

                        // Send a broadcast
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService is told only about a load that was not cancelled.
                        AudioService.onPlaylistLoaded(pl);
                        currentPlaylist = pl;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(bcast);

                    }

                } else {

                    // Send a broadcast
                    Intent errIntent = new Intent();
                    // The status sent here tells the receiver why nothing loaded, for example
                    // STALE, NOT_FOUND or ERROR_LOADING as set by loadFromFile.
                    errIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errIntent.putExtra(EXTRA_STATUS, status.name());
                    errIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errIntent);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by an earlier successful LOAD or EXPAND,
                // or by setCurrentPlaylist; with none, it fails with ERROR_EXPANDING and an error
                // broadcast that has no filename or id.
                Playlist initialPlaylist = currentPlaylist;

                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Expand the entire playlist
                Playlist pl = null;

                // Get references to the res arrays containing data required for expansion
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Retrieve the filename to use if saving is required after expanding
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Flag indicating whether playlist should be saved after expanding
                boolean saveRequested = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                } else if (initialPlaylist != null) {

                    Resources res = getResources();

                    if (res != null) {

                        // The new builder keeps the id and name and copies subtitle, artist,
                        // description and image URL, so only the track list is rebuilt from the
                        // resource arrays.
                        builder = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.name);

                        if (builder != null) {

                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            // Playlist properties
                            builder.subtitle = initialPlaylist.subtitle;
                            builder.artist = initialPlaylist.artist;
                            builder.description = initialPlaylist.description;
                            builder.imageUrl = initialPlaylist.imageUrl;

                            pl = builder.addTracks(files, titles, descriptions, trackTypes).build();

                        }

                    }

                }

                // Checked after building, so a cancel that arrives during addTracks or build
                // discards the result instead of replacing currentPlaylist.
                if ((builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                }

                if (pl != null) {

                    // Expansion completed successfully
                    setStatus(PlaylistStatus.EXPANDED);

                    // This receives the expanded playlist before it replaces currentPlaylist below.
                    AudioService.onPlaylistExpanded(pl);

                    if (pl != null) {

                        // Send a broadcast
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(bcast);

                    }

                    // Saving runs after the expanded broadcast, so the final stored status is
                    // SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveRequested) {
                        savePlaylist(pl, filename);
                    }

                    return;

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylist.id);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand

            }

        }

    }


    /**
     * Runs on the main thread before the intent is queued for the worker, so a cancel reaches the
     * loader and builder while the worker is still inside a job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf asks the system to destroy the service, which leads to onDestroy and
                // its own check of the loader and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

}
