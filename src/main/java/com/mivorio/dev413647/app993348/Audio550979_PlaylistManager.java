/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Each step's progress is also written as a
 * status name to private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. A load reads the file header, checks its age, reads the body, passes the
 * playlist to AudioService and stores it in the static currentPlaylist. Expand and save both work
 * on that static playlist, so a load or setCurrentPlaylist has to come first. Cancel requests are
 * handled in onStartCommand on the main thread, and they flag whichever loader or builder is
 * active.
 */
package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550979_PlaylistManager extends IntentService {

  public Audio550979_PlaylistManager() {
    super("Audio550979_PlaylistManager");
  }

  /**
   * Written on the main thread by a CANCEL intent and read by the worker thread, so it is
   * volatile. Nothing in this class clears it, so it stays set for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives the service instance. Expand and save read it, while a successful load
   * or expand replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced by every load and save. onStartCommand and onDestroy mark it cancelled from the main
   * thread while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
   * broadcast copy it into their intents.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Obtained in onCreate. Every broadcast goes through it, so results stay inside the app process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // Actions or broadcasts we will receive

  private static final String ACTION_LOAD =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.action.CANCEL";

  // Broadcasts we will send

  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager"
          + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager"
          + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager"
          + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager"
          + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR =
      "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.broadcast.ERROR";

  // Extras passed into actions and broadcast with errors

  private static final String EXTRA_FILENAME =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev413647.app993348.PlaylistManager"
          + ".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The action and broadcast names above start with this prefix. The extra keys do not, because
   * they lack the Audio550979 segment.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * A max age of 0 makes loadPlaylist skip the age check, so the file loads however old it is. An
   * intent without this extra would default to one day instead.
   */
  static Intent createLoadIntent(final Context aContext, final String aFileName) {
    Intent xIntent = new Intent(ACTION_LOAD, null, aContext,
        Audio550979_PlaylistManager.class);

    xIntent.putExtra(EXTRA_FILENAME, aFileName);
    xIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return xIntent;
  }

  /**
   * Reads the value persisted by setStatus, giving UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper aContext) {
    PlaylistStatus xResult = PlaylistStatus.UNKNOWN;

    SharedPreferences xPrefs = aContext.getSharedPreferences(
        "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager", MODE_PRIVATE);
    if (xPrefs != null && xPrefs.contains("STATUS")) {
      xResult = PlaylistStatus.valueOf(xPrefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }

    return xResult;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(final ContextWrapper aContext) {
    PlaylistStatus xStatus = getStatus(aContext);
    return ((xStatus == PlaylistStatus.LOADING) || (xStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(final ContextWrapper aContext) {
    return (getStatus(aContext) == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper aContext) {
    PlaylistStatus xStatus = getStatus(aContext);
    return ((xStatus == PlaylistStatus.SAVING) || (xStatus == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns a playlist only when the header reads cleanly and its age is within the limit.
   * Otherwise it returns null, with the status saying why. For example, with a limit of 86,400,000
   * ms (one day) and a header timestamp 90,000,000 ms old, the file is STALE. A timestamp in the
   * future gives a negative age, which is also treated as stale when a limit is set.
   */
  private Playlist loadPlaylist(final String aFileName, final long maxAgeMillisecs) {
    Playlist xResult = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return xResult;
    }

    try {
      // Taken before reading the header, so the time spent reading does not count toward the age.
      long xNow = System.currentTimeMillis();
      playlistLoader.readHeader(this, aFileName);
      // On cancellation, null is returned and the status stays LOADING. onHandleIntent then sees
      // the cancelled loader and reports CANCELLED_LOADING.
      if (playlistLoader.isCancelled() || (playlistLoader.hasFailed())) {
        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return xResult;
      }
      long xAge = xNow - playlistLoader.timestamp;
      if ((maxAgeMillisecs <= 0) || ((xAge >= 0) && (xAge <= maxAgeMillisecs))) {
        // Not too old, load it
        xResult = playlistLoader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      } else { // It is too old
        setStatus(PlaylistStatus.STALE);
      }
    } catch (final FileNotFoundException xException) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException xException) {
      xException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return xResult;
  }

  /**
   * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. A
   * successful write gives SAVED and a PLAYLIST_SAVED broadcast that carries the file name.
   */
  private void savePlaylist(final Playlist aPlaylist, final String aFileName) {
    if ((aPlaylist == null) || (aFileName == null) || ("".equals(aFileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Stored in the shared field so a cancel reaches this writer. onDestroy, however, leaves it
    // alone while the status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
    if (playlistLoader == null) {
      return;
    }

    try {
      playlistLoader.writePlaylist(this, aFileName);
      setStatus(PlaylistStatus.SAVED);

      Intent xIntent = new Intent();
      xIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      xIntent.addCategory(Intent.CATEGORY_DEFAULT);
      xIntent.putExtra(EXTRA_FILENAME, aFileName);
      broadcastManager.sendBroadcast(xIntent);
    } catch (final IOException xException) {
      xException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFileName, null);
    }
  }

  /**
   * The status extra is read from the current field, so callers call setStatus before this method.
   */
  private void broadcastError(final String aFileName, final String aPlaylistId) {
    Intent xIntent = new Intent();
    xIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    xIntent.addCategory(Intent.CATEGORY_DEFAULT);
    xIntent.putExtra(EXTRA_STATUS, status.name());
    if (aFileName != null) {
      xIntent.putExtra(EXTRA_FILENAME, aFileName);
    }
    if (aPlaylistId != null) {
      xIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
    }
    broadcastManager.sendBroadcast(xIntent);
  }

  /**
   * commit writes synchronously, so getStatus called from another component sees the new value as
   * soon as this returns.
   */
  private void setStatus(final PlaylistStatus aStatus) {
    status = aStatus;

    SharedPreferences xPreferences =
        getSharedPreferences(
            "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager", MODE_PRIVATE);
    if (xPreferences == null)
      return;

    SharedPreferences.Editor xEditor = xPreferences.edit();
    if (xEditor == null)
      return;

    xEditor.putString("STATUS", aStatus.name());
    xEditor.commit();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String xAction = intent.getAction();
      if (ACTION_CANCEL.equals(xAction)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();

      }
    }
    return (super.onStartCommand(intent, flags, startId));
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled, so the file write can finish.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
        && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((playlistExpander != null)
        && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String xAction = intent.getAction();

    if (ACTION_LOAD.equals(xAction)) {
      // LOADING is persisted before the file name is checked, so isLoading reports true from this
      // point on.
      setStatus(PlaylistStatus.LOADING);
      final String xFileName = intent.getStringExtra(EXTRA_FILENAME);
      final long xMaxAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

      if (xFileName == null || "".equals(xFileName)) { // No file name supplied
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(xFileName, null);
        return;
      }

      Playlist xPlaylist = loadPlaylist(xFileName, xMaxAgeMillisecs);
      // If any of the three cancel signals is set, the result is reported as CANCELLED_LOADING
      // even when a playlist was read.
      if (!cancelled
          && ((playlistLoader == null) || !playlistLoader.isCancelled())
          && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
        if (xPlaylist != null) { // Loaded it successfully
          Intent xIntent = new Intent();
          xIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          xIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // AudioService receives the playlist before currentPlaylist is replaced and before
          // receivers are told.
          AudioService.onPlaylistLoaded(xPlaylist);
          currentPlaylist = xPlaylist;
          xIntent.putExtra(EXTRA_FILENAME, xFileName);
          xIntent.putExtra(EXTRA_PLAYLIST_ID, xPlaylist.id);
          broadcastManager.sendBroadcast(xIntent);
        } else { // Wasn't loaded
          Intent xIntent = new Intent();
          xIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          xIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          xIntent.putExtra(EXTRA_STATUS, status.name());
          xIntent.putExtra(EXTRA_FILENAME, xFileName);
          broadcastManager.sendBroadcast(xIntent);
        }
      } else { // Cancelled before file load finished
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(xFileName, null);
      }
    } else if (ACTION_EXPAND.equals(xAction)) {
      setStatus(PlaylistStatus.EXPANDING);
      // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source partway
      // through.
      final Playlist xToExpand = currentPlaylist;
      if (xToExpand == null) { // Nothing to expand
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final int xFilesResId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int xTitlesResId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int xDescriptionsResId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int xTrackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String xFileName = intent.getStringExtra(EXTRA_FILENAME);

      Playlist xExpanded =
          null;
      // Saves only when the flag is set and the name is not empty. A null name passes this test,
      // and savePlaylist then reports ERROR_SAVING.
      boolean xSaveAfterExpanding =
          (!"".equals(xFileName))
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, xToExpand.id);
        return;
      } else if (xToExpand != null) {
        Resources xResources = getResources();
        if (xResources != null) {
          // The builder copies the id, name and metadata of the current playlist, then appends
          // tracks from four parallel resource arrays: files, titles, descriptions and track
          // types.
          playlistExpander =
              new Playlist.PlaylistBuilder(xToExpand.id, xToExpand.name);
          if (playlistExpander != null) {
            playlistExpander.description = xToExpand.description;
            playlistExpander.imageUrl = xToExpand.imageUrl;
            playlistExpander.artist = xToExpand.artist;
            playlistExpander.options = xToExpand.options;
            xExpanded =
                playlistExpander
                    .addTracks(xResources.getStringArray(xFilesResId),
                        xResources.getStringArray(xTitlesResId),
                        xResources.getStringArray(xDescriptionsResId),
                        xResources.getStringArray(xTrackTypesResId))
                    .build();
          }
        }
      }

      // Builder cancellation is checked first, so a cancel during the build is reported as
      // CANCELLED_EXPANDING even if build returned a playlist.
      if ((playlistExpander != null) && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, xToExpand.id);
      } else if (xExpanded != null) {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(xExpanded);

        Intent xIntent = new Intent();
        xIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        xIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes current, so a later save or expand works on it.
        currentPlaylist = xExpanded;
        xIntent.putExtra(EXTRA_PLAYLIST_ID, xExpanded.id);
        broadcastManager.sendBroadcast(xIntent);

        if (xSaveAfterExpanding) {
          savePlaylist(xExpanded, xFileName);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, xToExpand.id);
      }
    } else if (ACTION_SAVE.equals(xAction)) {
      // With no current playlist or no file name, savePlaylist changes this to ERROR_SAVING and
      // broadcasts an error.
      setStatus(PlaylistStatus.SAVING);
      final Playlist xToSave = currentPlaylist;
      final String xFileName = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(xToSave, xFileName);
    }
  }

}
