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

/**
 * An {@link IntentService} subclass for handling playlist requests
 */
public class Audio550969_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.action.LOAD";
	/**
	 * The last playlist successfully loaded or expanded.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Fired when a playlist loads.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager."
	            + "broadcast.PLAYLIST_LOADED";
	/**
	 * Fired when a playlist was not loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager."
	            + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Fired when a playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager."
	            + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Fired when a playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager."
	            + "broadcast.PLAYLIST_SAVED";
	/**
	 * Fired when a playlist fails for some reason.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager."
	            + "broadcast.ERROR";
	/**
	 * The max age, in milliseconds, of a playlist to be used.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app993348.PlaylistManager."
	            + "extra.MAX_AGE_MILLISECS";
	/**
	 * The filename to load or save.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app993348.PlaylistManager."
	            + "extra.FILENAME";
	/**
	 * The name of the status.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev413647.app993348.PlaylistManager."
	            + "extra.STATUS";
	/**
	 * The playlist id.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app993348.PlaylistManager."
	            + "extra.PLAYLIST_ID";
	/**
	 * The name of the shared preferences holding the status.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager";
	/**
	 * Whether the playlist is saved after it has been expanded.
	 */
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This boolean is set to true when a cancel request arrives.
	 */
	private volatile boolean cancelled;
	/**
	 * The status of the last playlist operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used to expand a playlist.
	 */
	private volatile Playlist.PlaylistBuilder mExpander;
	/**
	 * Used to load a playlist.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	/**
	 * Used to fire stuff back to the activity.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * IntentService runs queued intents one at a time on a single worker thread, so load, expand
	 * and save requests never overlap within one instance.
	 */
	public Audio550969_PlaylistManager() {
		super("Audio550969_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist with the given
	 * parameters.
	 *
	 * @see IntentService
	 *
	 * @param context The application context.
	 * @param filename The filename of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550969_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved
		// playlist of any age. The 24-hour default in onHandleIntent applies only when the extra
		// is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the provided filename.
	 *
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMillisecs The max age, in milliseconds, of a playlist to be used.
	 * @return The playlist or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		mLoader = new Playlist.PlaylistLoader();

		if ( mLoader != null ) {
			try {
				// The age is measured from before the load starts, so time spent reading the file
				// does not count toward it.
				long now = System.currentTimeMillis();
				mLoader.readHeader(this, filename);
				// A cancelled or failed load returns null; a failed one is ERROR_LOADING. The caller
				// decides what to report.
				if ( mLoader.isCancelled() ||
						mLoader.hasFailed() ) {
					if ( mLoader.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// For example, with the 24-hour limit of 86,400,000 ms, a playlist saved 25 hours
				// ago has an age of 90,000,000 ms and is STALE.
				long playlistAge = now - mLoader.timestamp;

				// A negative age means the saved timestamp lies in the future. It is treated as
				// stale, but only when a limit is set.
				if ( maxAgeMillisecs > 0 &&
		                    ( playlistAge < 0 ||
		                      playlistAge > maxAgeMillisecs ) ) {
					// playlist is too old
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = mLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Error loading the playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get the status of the last playlist operation.
	 *
	 * @param context The application context.
	 * @return the status of the last attempt.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the persisted status, so it works from any component without a service
		// instance. The stored name must match a PlaylistStatus constant, or valueOf throws
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER,
					Context.MODE_PRIVATE);

		if ( prefs != null &&
				prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// The prefix of this service's action and broadcast names.
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

	/**
	 * Saves the playlist to the given file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ( playlist != null &&
				filename != null &&
                    !"".equals(filename) ) {
			// While the status is SAVING, onDestroy leaves the loader running so a save is not cut
			// short.
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if ( mLoader == null ) {
				return;
			}

			try {
				mLoader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Error saving the playlist
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status of the last playlist operation
	 * @param status the status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory and also persisted, so the static is...() checks see it
		// from other components. commit() writes synchronously on the worker thread before the
		// next step runs.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER,
					Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor prefsMod = prefs.edit();
			if ( prefsMod != null ) {
				prefsMod.putString("STATUS", status.name());
				prefsMod.commit();
			}
		}
	}

	/**
	 * Broadcast an error status
	 * @param filename the filename of the playlist. Optional.
	 * @param playlistId the playlist id of the playlist. Optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the last playlist loaded.
	 * @return The playlist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Checks if the playlist is being expanded.
	 * @param context The application context.
	 * @return true if a playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is loading.
	 * @param context The application context.
	 * @return true if a playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
		            status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is saving.
	 * @param context The application context.
	 * @return true if a playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here. Only pending or running loads and expansions
		// are stopped.
		if ( status != PlaylistStatus.SAVING &&
				mLoader != null &&
		            ( mLoader.isPending() ||
		              mLoader.isRunning() ) ) {
			// cancel load in progress
			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( mExpander != null &&
		            ( mExpander.isPending() ||
		              mExpander.isRunning() ) ) {
			// cancel expanding in progress
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This is used only when the intent has no max-age extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				            DateUtils.DAY_IN_MILLIS);

				if ( filename == null ||
						"".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// do the actual work
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation takes priority: it is reported even if a playlist was loaded.
				if ( cancelled ||
							( mLoader != null &&
			                  mLoader.isCancelled() ) ||
						( mExpander != null &&
			                  mExpander.isCancelled() ) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if ( playlist != null ) {
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// AudioService is told about a load that was not cancelled. lastPlaylist is
						// set before the broadcast, so receivers calling getLastPlaylist get it.
						AudioService.onPlaylistLoaded(playlist);
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if ("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on lastPlaylist, so a playlist must have been loaded or set
				// first.
				Playlist playlist = lastPlaylist;
				String playlistId = null;
				if ( playlist != null ) {
					playlistId = playlist.id;
				} else {
					// playlist is not ready to be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four resource ids must be supplied. A missing extra leaves 0, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypeResId = intent.getIntExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				            0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = false;

				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				if ( !"".equals(filename) ) {
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}

				Playlist newPlaylist = null;

				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if ( playlist != null ) {
					Resources resources = getResources();
					if ( resources != null ) {
						mExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if ( mExpander != null ) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);

							mExpander.artist = playlist.artist;
							mExpander.imageUrl = playlist.imageUrl;
							mExpander.album = playlist.album;
							mExpander.genre = playlist.genre;

							newPlaylist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ( mExpander != null &&
				            mExpander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if ( newPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if ( newPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces lastPlaylist before the broadcast, so
						// later SAVE and EXPAND requests use it.
						lastPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if ( saveAfterExpanding ) {
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if ("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// save the last playlist
				Playlist playlist = lastPlaylist;
				// This saves whatever lastPlaylist holds at this moment. If none is set, the
				// result is ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	public static final String ACTION_CANCEL = "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager." +
				"action.CANCEL";
	/**
	 * onStartCommand runs on the main thread before the intent is queued. This lets a cancel reach
	 * work already running on the worker thread, through the volatile fields. Once set, cancelled
	 * stays true for the life of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null &&
				ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( mLoader != null ) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( mExpander != null ) {
				mExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
