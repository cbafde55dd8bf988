/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, keeping the result in a static current playlist that other code reads and replaces
 * through static accessors. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll readStatus and the is-checks without
 * binding to the service. Outcomes go out as local broadcasts carrying the file name, playlist id
 * or status name. A CANCEL action arrives through onStartCommand on the main thread, sets flags
 * the worker checks after each step, and stops the service.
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

public class Audio550968_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast goes through it, and IntentService calls onCreate
	 * before any onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by CANCEL and read on the worker; volatile makes the write
	 * visible there. It is never cleared, so any later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it survives between service instances; EXPAND builds from it and SAVE writes it
	 * out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in a field so onDestroy and CANCEL, on the main thread, can mark the current read or
	 * write cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status set; setStatus mirrors it into shared preferences for readStatus.
	 */
	private volatile PlaylistStatus status;

	public Audio550968_PlaylistManager() {
		super("Audio550968_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in load, whereas an intent lacking the extra
	 * gets one day from onHandleIntent's default.
	 */
	static Intent createLoadIntent(final Context context,
			final String fileName) {
		final Intent intent = new Intent(
				"com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.LOAD",
				null, context, Audio550968_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Reads the header and checks age before reading the full playlist. Returns null on
	 * cancellation, failure, staleness or a missing file; status is set for each case except
	 * cancellation, which leaves LOADING for onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist load(final String fileName, final long maxAgeMillis) {
		this.fileHandler = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.fileHandler != null) {
			try {
				// The clock is read before the header so the age is measured from the start of
				// this load.
				final long currentTimeMillis = System.currentTimeMillis();
				this.fileHandler.readHeader(this, fileName);
				// Cancelled or failed reads return null; a failed one is ERROR_LOADING, and
				// onHandleIntent reports the outcome.
				if (this.fileHandler.isCancelled() || this.fileHandler.hasFailed()) {
					if (this.fileHandler.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// A negative age (timestamp after now) counts as stale too. E.g. with a one-day
				// max age, an age of 25 hours gives STALE.
				final long age = currentTimeMillis - this.fileHandler.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after the full read succeeds; an exception from it leaves
				// NOT_FOUND or ERROR_LOADING instead.
				playlist = this.fileHandler.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status written by setStatus through any context, giving UNKNOWN when no status was
	 * ever stored.
	 */
	static PlaylistStatus readStatus(
			final ContextWrapper contextWrapper) {
		final SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.mivorio.dev413647.app993348.Audio550968.PlaylistManager",
						Context.MODE_PRIVATE);
		PlaylistStatus status;
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			final String name = sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.";
	}

	static void setCurrentPlaylist(
			final Playlist currentPlaylist) {
		Audio550968_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes only with a playlist and a non-empty file name; otherwise, or on IOException, it ends
	 * with ERROR_SAVING and an error broadcast. Success returns early to skip that path.
	 */
	private void save(final Playlist playlist,
			final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.fileHandler = new Playlist.PlaylistLoader(playlist);
			if (this.fileHandler == null) {
				return;
			}
			try {
				this.fileHandler.writePlaylist(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent
						.setAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent
						.putExtra(
								"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
								fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so the stored status is current before the next step runs and
	 * other components polling readStatus see it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this
				.getSharedPreferences(
						"com.mivorio.dev413647.app993348.Audio550968.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {
		final Intent intent = new Intent();
		intent
				.setAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent
				.putExtra(
						"com.mivorio.dev413647.app993348.PlaylistManager.extra.STATUS",
						this.status.name());
		if (fileName != null) {
			intent
					.putExtra(
							"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
							fileName);
		}
		if (playlistId != null) {
			intent
					.putExtra(
							"com.mivorio.dev413647.app993348.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so either check reports busy
		// during an expand.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled; any other pending or running loader is, as
		// is a pending or running builder.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileHandler != null) {
				if (this.fileHandler.isPending() || this.fileHandler.isRunning()) {
					this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.LOAD"
				.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(
					"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent sets 0 to turn the
			// check off.
			final long maxAgeMillis = intent
					.getLongExtra(
							"com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);
			// An empty or missing file name fails before any file access.
			if (fileName == null || "".equals(fileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = this.load(fileName, maxAgeMillis);
			// Checked after load so a CANCEL that arrived during the read wins over whatever load
			// returned, even a loaded playlist.
			if (this.cancelled
					|| (this.fileHandler != null && this.fileHandler.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// AudioService is notified first, then the static playlist is replaced, so
					// broadcast receivers already see the new current playlist.
					AudioService.onPlaylistLoaded(playlist);
					Audio550968_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent
							.putExtra(
									"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
									fileName);
					broadcastIntent
							.putExtra(
									"com.mivorio.dev413647.app993348.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Reached only with null from load, so the status extra holds STALE, NOT_FOUND or
			// ERROR_LOADING as set there.
			final Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent
					.putExtra(
							"com.mivorio.dev413647.app993348.PlaylistManager.extra.STATUS",
							this.status.name());
			broadcastIntent
					.putExtra(
							"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
							fileName);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			if ("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.EXPAND"
					.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Snapshot taken once so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expand.
				final Playlist currentPlaylist = Audio550968_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				final int filesResId = intent
						.getIntExtra(
								"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.mivorio.dev413647.app993348.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String fileName = intent
						.getStringExtra(
								"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME");
				// Saving happens only when requested and the file name is not empty.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				Playlist playlist2 = null;
				// Any break leaves the block with playlist2 possibly null, handled below as
				// ERROR_EXPANDING; only reaching the block's end, when cancelled is set, reports
				// CANCELLED_EXPANDING.
				expand: {
					if (!this.cancelled) {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The builder keeps the current playlist's id, name, artist,
								// image, album and genre, and takes its tracks from four parallel
								// string-array resources.
								this.expander = new Playlist.PlaylistBuilder(
										currentPlaylist.id, currentPlaylist.name);
								if (this.expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									this.expander.artist = currentPlaylist.artist;
									this.expander.imageUrl = currentPlaylist.imageUrl;
									this.expander.album = currentPlaylist.album;
									this.expander.genre = currentPlaylist.genre;
									playlist2 = this.expander.addTracks(files,
											titles, descriptions,
											trackTypes).build();
								}
								break expand;
							}
						}
						break expand;
					}
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				}
				// Checked after building so a CANCEL that arrived while tracks were added is
				// reported instead of the result.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				// Order: status EXPANDED, AudioService notified, current playlist replaced,
				// broadcast sent, then the optional save moves status on to SAVED or ERROR_SAVING.
				if (playlist2 != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist2);
					if (playlist2 != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio550968_PlaylistManager.currentPlaylist = playlist2;
						broadcastIntent
								.putExtra(
										"com.mivorio.dev413647.app993348.PlaylistManager.extra.PLAYLIST_ID",
										playlist2.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						this.save(playlist2, fileName);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				return;
			}
			if ("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever the static playlist holds now; a null one ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this
						.save(
								Audio550968_PlaylistManager.currentPlaylist,
								intent
										.getStringExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME"));
				return;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null
				&& "com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.fileHandler != null) {
				this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping leads to onDestroy, which again cancels any pending or running loader or
			// builder.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
