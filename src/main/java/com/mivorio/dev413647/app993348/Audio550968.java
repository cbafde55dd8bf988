/*
 * Shows an audio playlist with a player bar and drives playback through a bound AudioService,
 * which it starts binding in onStart and unbinds in onStop. The playlist is either built straight
 * from resource arrays or, when those arrays mark it expandable, loaded, expanded and saved by the
 * playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the seek bar, times, title and play/pause
 * buttons in step with the service, but only while the service is playing this activity's
 * playlist. A long press on a track opens a context menu for track info, setting it as a ringtone,
 * notification or alarm sound (after the write-settings and storage permission steps), sharing,
 * and cache actions. Shuffle and repeat modes are kept in shared preferences. The track-info
 * dialog's state is saved and restored across recreation.
 */
package com.mivorio.dev413647.app993348;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev413647.app993348.MivorioActivity.ParentChecker;
import com.mivorio.dev413647.app993348.AudioService.PlaybackState;
import com.mivorio.dev413647.app993348.CacheItem.CacheState;
import com.mivorio.dev413647.app993348.Playlist.AdvanceReason;
import com.mivorio.dev413647.app993348.Playlist.ExpandMode;
import com.mivorio.dev413647.app993348.Playlist.PlaybackOrder;
import com.mivorio.dev413647.app993348.Playlist.PlaylistBuilder;
import com.mivorio.dev413647.app993348.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the player-bar buttons itself, and receives the adapter's track clicks and
 * context-menu requests through the two PlaylistAdapter listener interfaces.
 */
public class Audio550968 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

	// Preference keys
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * REPEAT_MODE stores a RepeatMode name and PLAYLIST_MODE a PlaybackOrder name, both in the
	 * file returned by getPrefs. They are read back with valueOf, so a stored string that matches
	 * no constant throws.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Passed to showDialog. Id 3 is the indeterminate progress dialog shown while a track-info
	 * lookup runs, and id 2 is the dialog that shows the result. onCreateDialog and
	 * onPrepareDialog switch on these values.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean debugEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Audio UI
	
	private SeekBar seekBar;
	/**
	 * The views from here to the buttons are looked up lazily and cached. onStop clears
	 * trackTitleView and seekBar so they are found again after the activity returns.
	 */
	private	TextView currentTimeView;
	private TextView totalTimeView;
	private	TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * Placeholder until applyThemeColors runs at the end of onCreate. That method replaces both
	 * colours from the toolbar theme or from the swatch text colour.
	 */
	private int normalIconColor = -536870913;
	private int activeIconColor = -536870913;

	// Audio
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * Obtained at the start of onCreate, because onStart registers all three receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either one is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in onServiceConnected and kept through onServiceDisconnected. It is cleared only in
	 * onDestroy, so any call on it after a disconnect uses the last bound instance.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list this activity shows. onServiceConnected can replace it with the service's own
	 * instance when both are the same playlist, and the playlist manager's broadcasts replace it
	 * with the manager's current playlist.
	 */
	private Playlist playlist;
	/**
	 * The last text passed to setTrackTitle. It is saved in onSaveInstanceState and put back into
	 * the title view in onCreate.
	 */
	private String statusText;
	
	// Audio cache
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set by cacheConnection. Each cache action in onContextItemSelected calls it directly when it
	 * is set, and otherwise starts AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheListener bindingCallback;

	// The following variables allow the track info dialog to
	// show again when the Activity is recreated.
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog's scroll view. It is written to the saved state only
	 * while the dialog shows, and reapplied after the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up while dialog 3 shows. A non-null value restored in
	 * onCreate counts as restoring track info, which makes the playlist load pass an age limit of
	 * 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Held so the running lookup can be cancelled when dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoHolder trackInfoTask;
	/**
	 * differsFromLastBadHtml compares against this value. A live-stream uri equal to it skips the
	 * metadata lookup and shows empty info instead. It is saved under the "LastBad7Html" key,
	 * which onCreate reads back.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog for dialog 2. updateTrackInfoViews and onSaveInstanceState read
	 * the child views through it.
	 */
	private View trackInfoView;

	/**
	 * True when the resource arrays describe an expandable playlist. In that case the list comes
	 * from the playlist manager, is saved in onStop, and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked by refreshTrackList and onServiceConnected, which then play track 0 when no specific
	 * auto-play index is waiting.
	 */
	private boolean autoPlayPending;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
	 */
	private boolean retainingInstance;
	
	// Help keep the progress action alive
	private boolean progressPending;
	/**
	 * progressPending records that the refresh progress was requested before the menu item
	 * existed, so onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
	 * item stays in the menu at all.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	
	/**
	 * Created once by showToast and reused, so a new mode message replaces the text of the one
	 * already showing instead of queueing behind it.
	 */
	private Toast toast = null;

	// Settings context menu
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
	 * shareMenuEnabled controls the options-menu share action.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Index passed to AppLabels for the share fallback text. -1 means not yet chosen; onCreate
	 * then fills it with the default index.
	 */
	int appNameId = -1; 

	/**
	 * Created on the thread that constructs the activity, the main thread. Dialog and toast work
	 * from the lookup callbacks is posted through it.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flipped after each tick so that the next tick applies the opposite visibility.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Permission request constants and data
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Permission request data
	private int pendingRequestCode = -1;
	/**
	 * Remember which sound type and which track are waiting while a permission dialog or the
	 * settings screen is open. -1 in either field means nothing is pending. Every outcome resets
	 * both.
	 */
	private int pendingTrackIndex = -1;

	// Handle display rotation changes
	private int displayRotation = -1;

	/**
	 * Read from the "AutoPlayTrack" intent extra, with -1 meaning none. It is consumed once, by
	 * refreshTrackList or onServiceConnected, which set it back to -1.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550968_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before onStart, where the receivers are registered through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio550968_activity_title);

		// The player controls come from a ViewStub. NO_ID makes the inflated view keep the id from
		// its own layout instead of one taken from the stub. If inflation yields nothing, the stub
		// is hidden.
		ViewStub myStub = (ViewStub) findViewById(R.id.music_controls);
		if (myStub != null) {
			myStub.setLayoutResource(R.layout.music_controls);
			myStub.setInflatedId(ViewStub.NO_ID);
			if (myStub.inflate() == null)
				myStub.setVisibility(View.GONE);
		}

		// Both buttons are cached in fields because updatePlayButtons switches their visibility on
		// every state change.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// trackList is used without a null check here and in several handlers, so the layout must
		// contain R.id.recycler. Fixed size tells RecyclerView that adapter changes do not resize
		// the view.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (appNameId == -1)
			appNameId = AppLabels.getDefaultIndex(this);
		
		boolean restoringTrackInfo;
		// On recreation, restoringTrackInfo is true when the info dialog was showing or a lookup
		// was pending. The playlist load below then passes 0 instead of one day (86,400,000 ms) as
		// its age limit.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(
				"LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
				.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState
				.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
				.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);

			// The restored status text goes straight into the title view, so the bar shows the
			// last title before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
				.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
				.getBoolean("PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}

		// Look for an auto-play instruction
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra(
				"AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the playlist manager is not already loading, an expandable list is requested from
		// the manager. Any other list is built here from the files, titles, descriptions and
		// track-types arrays.
		if (!Audio550968_PlaylistManager.isLoading(this)) {

			// Check if an expandable playlist was specified 
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio550968_track_types, R.array.Audio550968_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				// Accept a saved playlist up to one day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {

				// The name and id set here match the ones expandPlaylist uses, so a list built
				// either way carries the same identity fields. Order and repeat mode come from the
				// stored preferences.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audio550968/playlist_993348_413647_550968";
				builder = builder.addTracks(this, R.array.Audio550968_track_files, R.array.Audio550968_track_titles, R.array.Audio550968_track_descriptions, R.array.Audio550968_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.playbackOrder = getPlaybackOrder();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				// Attaches the adapter, restores the saved scroll position, and may start
				// auto-play once the service is bound.
				refreshTrackList();
			}

		} else {

			// A load is already in flight, for example after a rotation, so its result arrives
			// through PlaylistManagerReceiver. Only a fresh start needs to compute expandability
			// here, because a recreated activity restored it from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio550968_track_types, R.array.Audio550968_track_files);
			}
			// If expansion is running, the refresh progress is shown. When the menu does not exist
			// yet, this only sets progressPending for onCreateOptionsMenu.
			if (Audio550968_PlaylistManager.isExpanding(this))
				updateProgressAction();
		}
		
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 means no swatch text colour is known yet, so applyThemeColors takes the icon colour
		// from the toolbar theme.
		applyThemeColors(-1);
		
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	/**
	 * Before API 23 (M) the permission is granted at install time. From API 23 on, the user must
	 * allow it on the system screen, which Settings.System.canWrite reports.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE hides the
	 * ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The result code is ignored; permission is checked again with canWriteSettings. If it was
	 * granted, the remembered request moves on to the storage-permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    Intent data) {
		
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					handleWritePermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound, taken once settings can be written. It records the pending
	 * request, then either asks for WRITE_EXTERNAL_STORAGE (with a rationale dialog when Android
	 * advises one) or, if storage is already granted, calls setAsSound at once.
	 */
	private void handleWritePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK and Cancel share one listener, so `which` tells them apart. The request reads
                // pendingRequestCode from the field because the listener runs later, after this
                // method has returned.
                showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
                				ActivityCompat.requestPermissions(Audio550968.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

        } else {

			// The request code picks the sound type. For example, code 2 sets the track at
			// trackIndex as the notification sound.
			switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
        }
	}

	/**
	 * Uses the track index recorded before the request. A denied or cancelled request (empty
	 * results) does nothing. The pending fields are reset afterwards for every code, including
	 * codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	    String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case PERMISSIONS_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				}

				break;
			}
	
			case PERMISSIONS_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				}

				break;
			}

			case PERMISSIONS_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step on API 23 and later when settings cannot be written. After confirmation it opens
	 * the system write-settings screen for this package, and the answer returns to
	 * onActivityResult under code 50.
	 */
	private void requestSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI selects which app's toggle the screen shows. It is a
						// literal, so it must match this app's package.
						intent.setData(Uri.parse("package:com.mivorio.dev413647.app993348"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Reloads the player type, binds the audio service unless a bind is done or under way, and
	 * registers the three local receivers. The null checks prevent a second registration; onStop
	 * unregisters the receivers and nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent si = new Intent(
			   "com.mivorio.dev413647.app993348.audio.action.START", null,
			   this, AudioService.class);
			// Player type 0 is passed both when binding and on every play intent this activity
			// sends.
			si.putExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
			bindService(si, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter f1 = new IntentFilter(
				"com.mivorio.dev413647.app993348.broadcast.STATE_CHANGED");
			f1.addAction("com.mivorio.dev413647.app993348.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f1.addAction("com.mivorio.dev413647.app993348.broadcast.POSITION_CHANGED");
			f1.addAction("com.mivorio.dev413647.app993348.broadcast.TRACK_CHANGED");
			f1.addAction("com.mivorio.dev413647.app993348.broadcast.ERROR");
			f1.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, f1);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter f2 = new IntentFilter(
				"com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_SET");
			f2.addAction("com.mivorio.dev413647.app993348.SetRingtoneService.ERROR");
			f2.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, f2);
		}
	
		if (playlistManagerReceiver == null) {
			IntentFilter f3 = new IntentFilter(
				"com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f3.addAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f3.addAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f3.addAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f3.addAction("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.ERROR");
			f3.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, f3);
		}

		// Runs before the connection arrives, so the bar first shows the disabled state.
		// onServiceConnected refreshes it again with real values.
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running. It then cancels the cache
	 * sync, unbinds the service, unregisters the receivers, forgets the cached title and seek-bar
	 * views, and collapses the refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio550968_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding requested but not connected, or lost, is undone too. serviceBinding is cleared
		// together with serviceBound, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {			
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {			
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so the views are looked up afresh. progressUpdater and the position broadcast
		// check seekBar for null, so both stop touching it while the activity is stopped.
		trackTitleView = null;
		seekBar = null;

		stopProgressAction();
	}

	/**
	 * Only for expandable lists: when the manager reports EXPANDED, the list is rebuilt from
	 * resources (and saved afterwards). When it reports SAVED, the list is loaded again with a
	 * one-day age limit. Any other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio550968_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; the next onPause
		// clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means the swatch gave no colour, which keeps the controls' existing background. The
		// text colour is passed on either way, and -1 there falls back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}
		
	/**
	 * Sets the normal colour from the argument or from the toolbar theme's text colour. The active
	 * colour is the theme's secondary text colour derived from the normal one, or equal to it when
	 * there is no toolbar theme. Transport buttons and texts take the normal colour; the shuffle
	 * and repeat indicators start with the active colour.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbThemeId != 0)
				normalIconColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, tbThemeId));
		} else {
			normalIconColor = textColor;		
		}

		// Falls back to the normal colour when no toolbar theme resolves, so the two tints then
		// look the same.
		activeIconColor = normalIconColor;
		int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbThemeId != 0)
			activeIconColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, tbThemeId), normalIconColor);

		ImageView v1 = (ImageView) findViewById(R.id.play);
		if (v1 != null)
    		v1.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		v1 = (ImageView) findViewById(R.id.pause);
		if (v1 != null)
    		v1.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null)
			t.setTextColor(normalIconColor);
		t = (TextView) findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(normalIconColor);

		v1 = (ImageView) findViewById(R.id.prev);
		if (v1 != null)
    		v1.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		v1 = (ImageView) findViewById(R.id.next);
		if (v1 != null)
    		v1.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		v1 = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v1 != null)
    		v1.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		v1 = (ImageView) findViewById(R.id.indicator_repeat);
		if (v1 != null)
    		v1.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		t = (TextView) findViewById(R.id.time_total);
		if (t != null)
			t.setTextColor(normalIconColor);
		
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any running lookup and drops the pending item and the service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * The keys written here mirror the ones onCreate reads. A pending item is stored only when it
	 * is set, because its presence alone makes onCreate treat the dialog as being restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Hold track info for future dialog restoration
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read from the open dialog's view; when the dialog is not
			// showing it is not written, and onCreate then defaults it to 0.
			View scrollView = trackInfoView.findViewById(
				R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
			trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		
		super.onPause();

		// Saves the list scroll position, player state and current track index to the activity's
		// own preferences, which refreshTrackList reads back.
		savePlaylistState();

		retainingInstance = false;
	}

    /**
     * Negative indices are ignored. Any other index goes to playTrack, which also sets the
     * playlist's current index.
     */
    @Override
    public void onTrackClicked(int index) {
    	
        if (index < 0)
            return;
    	
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected switches on the group. Track info is offered only when the item
     * exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    	
    	if (playlist == null)
    		return;
    	
    	if(playlist.isValidIndex(index)) {

    		AudioItem ai = playlist.getItem(index);
    		if (ai != null) {
	    		menu.setHeaderTitle(ai.title);
	    		menu.add(6, index, Menu.NONE, 
	    				R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

    		if (ringtoneEnabled && hasTelephony()) {
	    		menu.add(1, index, Menu.NONE, 
	    				R.string.audio_context_menu_ringtone);
    		}
    		if (notificationEnabled) {
	    		menu.add(2, index, Menu.NONE, 
	    				R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmEnabled) {
	    		menu.add(3, index, Menu.NONE, 
	    				R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
	    		menu.add(4, index, Menu.NONE, 
	    				R.string.audio_context_menu_share);
    		}
		}
    }
    
    /**
     * An item id of -1 goes to super. Any case that ends in `break` still returns true at the
     * bottom, so a disabled or failed action counts as consumed. Groups 11 to 19 handle download,
     * cancel, play, pause, stop, progress-reset and delete for the track at the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	int id = item.getItemId();
    	if (id == -1)
    		return super.onContextItemSelected(item);
    	
    	Intent intent = null;
    	switch(item.getGroupId()) {
    	case 6:

        	if (playlist != null) {

	    		AudioItem ai = playlist.getItem(id);
	    		if (ai != null) {
	    			ai.trackType.isLiveStream();
	    			// Setting the pending item before showDialog matters: onPrepareDialog for
	    			// dialog 3 starts the lookup from this field.
	    			pendingTrackInfoItem = ai;
	    			showDialog(DIALOG_GET_TRACK_INFO);
	    		}
    		}
    		
    		return true;

	    case 1:
			// Typical flow on API 23 and later without write access: settings screen, then
			// onActivityResult, then handleWritePermission, then the storage permission request,
			// then onRequestPermissionsResult, then setAsSound.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					handleWritePermission(PERMISSIONS_REQUEST_RINGTONE, id);
				else
					requestSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, id);
				return true;
			}
			break;
	    case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					handleWritePermission(PERMISSIONS_REQUEST_NOTIFICATION, id);
				else
					requestSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, id);
				return true;
			}
			break;
	    case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					handleWritePermission(PERMISSIONS_REQUEST_ALARM, id);
				else
					requestSettingsPermission(PERMISSIONS_REQUEST_ALARM, id);
				return true;
			}
			break;
	    case 4:
			if (shareEnabled) {
				if (playlist != null) {

					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						// describeNowPlaying returns "" when the item has neither title nor uri.
						// That case falls back to the listening_to text with the app label.
						String s = describeNowPlaying(ai);
						if (s.length() == 0)
							s = getString(R.string.listening_to,
								AppLabels.getLabel(this, appNameId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, s);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
						intent = null;
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
					intent = null;
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
    	// Download, then play. A PLAY intent for this track is wrapped in a PendingIntent,
    	// together with a second PendingIntent that lets the service reload the saved playlist.
    	// The pair goes to the bound cache service or, failing that, rides on a DOWNLOAD intent.
    	case 11:
	    	if (playlist != null) {
	    		AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Each PendingIntent gets a fresh request code, so the two do not match each
					// other or ones created earlier with the same intent.
					int requestCode = RequestCodeGenerator.next();
	    			Playlist list = playlist;
	    			String title = audioItem.title;

					Intent playIntent = new Intent(
						"com.mivorio.dev413647.app993348.audio.action.PLAY", null,
						this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
					if (list != null)
						playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_ID", list.id);
					playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_MANAGER_PREFIX",
						Audio550968_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev413647.app993348.extra.TITLE", title);

					Intent loadIntent = Audio550968_PlaylistManager.createLoadIntent(this, "Audio550968_playlist.json");
					playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// A null PendingIntent means the service could not be addressed; the user is
					// told and the item still counts as handled.
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}

					if (audioCacheService != null)
						audioCacheService.download(audioItem.uri, false, true, pendingIntent);
					else {
			            intent = new Intent("com.mivorio.dev413647.app993348.AudioCache.action.DOWNLOAD", null,
			                    getApplicationContext(), AudioCacheService.class);
			            intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", audioItem.uri);
			            intent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY", true);
			            intent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}

					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
	            }
	        }
	        break;
    		
        // Plain download with no auto-play. The bound service is called directly; otherwise the
        // DOWNLOAD intent sets AUTOPLAY to false.
        case 12:
        	if (playlist != null) {
	    		AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
						return true;
					}

		            intent = new Intent("com.mivorio.dev413647.app993348.AudioCache.action.DOWNLOAD", null,
		                    getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", audioItem.uri);
		            intent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY", false);
					startService(intent);

		            return true;
	            }
	        }
	        break;

        // Cancelling needs the bound cache service; when it is absent, the case falls through to
        // the final return true.
        case 13:
        	if (playlist != null && audioCacheService != null) {
	    		AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
    		
        case 14:
        case 15:
            playTrack(id);
            analyticsEventName();
            getActivityTitleForAnalytics();
			return true;

        case 16:
            // Pause, like stop below, applies only when the service holds this playlist and the
            // chosen track is its current one. resumePosition and auto-start are reset before the
            // action is sent.
            if (audioService != null && playlist != null
            		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	            audioService.resumePosition = 0;
	            audioService.setAutoStart(false);
	            intent = new Intent(
	               audioService.getPauseAction(), null,
	               this, audioService.getClass());
	            startService(intent);
		    	
				return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null
            		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	            audioService.resumePosition = 0;
	            audioService.setAutoStart(false);
	            intent = new Intent(
	               audioService.getStopAction(), null,
	               this, audioService.getClass());
	            startService(intent);
		    	
				return true;
            }
            break;

        // Resets the listening progress. For the current track the service also seeks to 0. For
        // any other track only the cache service's stored progress is set to 0. The list is then
        // redrawn so rows show the change.
        case 18:
            if (audioService != null && playlist != null) {

	            boolean needsUpdate = false;

	    		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
		            audioService.resumePosition = 0;
		            audioService.setAutoStart(false);
		            audioService.seekTo(0);
			        if (audioCacheService != null)
			        	audioCacheService.updateProgress(
			        		playlist.getTrackId(id), 0);
		            needsUpdate = true;
	    		} else if (audioCacheService != null) {
					audioCacheService.updateProgress(
						playlist.getTrackId(id), 0);
					needsUpdate = true;
				}

	           	if (needsUpdate) {
	                RecyclerView.Adapter adapter = trackList.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	    				return true;
	                }
				}
            }
            break;

    	case 19:
        	if (playlist != null) {
	    		AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
		        	if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}

		            intent = new Intent("com.mivorio.dev413647.app993348.AudioCache.action.DELETE", null,
		                    getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI",
		            	audioItem.uri);
		    		startService(intent);
		    		
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
    	}

    	return true;
    }
	
	/**
	 * Create data and views.
	 * @param menu Menu in which to place controls
	 * @return Whether menu was created successfully
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	    		if (item != null) {
	        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
			}
	    } else
	    	menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				updateProgressAction();
		} else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}
	    
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Handle options menu selections
	 * @param item The selected menu item
	 * @return Whether selection was handled
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.refresh:

        	savePlaylistState();
        	expandPlaylist();
        	
			analyticsEventName();
			getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            
        	Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:

        	setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
        	handled = false;
        	break;

        case R.id.shuffle_mode_on:

        	setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
        	handled = false;
        	break;

        case R.id.repeat_mode_off:

        	if (playlist != null)
        		setRepeatMode(RepeatMode.OFF, null);
        	else
                handled = false;
        	break;

        case R.id.repeat_mode_single:

        	if (playlist != null)
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        	else
                handled = false;
        	break;

        case R.id.repeat_mode_all:

        	if (playlist != null)
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        	else
                handled = false;
        	break;

		case R.id.share:

			String s = "";
			// Prefers the service's now-playing text when it has a current track and the text is
			// not the no_track placeholder, then appends the item's shareable uri after a space.
			// Without a current service track, the playlist's current item is described instead.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, title); 
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUrl()) {
					if (s.length() > 0)
						s += " ";
					s += audioItem.uri;
				}
		    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem ai = playlist.getCurrentItem();
				s = describeNowPlaying(ai);
		    }
			if (s.length() == 0)
				s = getString(R.string.listening_to,
					AppLabels.getLabel(this, appNameId));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(intent);

            break;

        case R.id.stop:
            
            if (audioService != null) {
	            intent = new Intent(
	               audioService.getStopAction(), null,
	               this, audioService.getClass());
	            startService(intent);
            }
            break;
        
        default:
            handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
	}
    
	/**
	 * This builds "title (album, artist, year)" from whichever parts are present. With title
	 * "Song", no album, artist "Band" and year "1999" it gives "Song (Band, 1999)". A non-empty
	 * result passes through listening_to; an empty one stays empty for the app-label fallback.
	 */
	private String describeNowPlaying(AudioItem ai) {
		
		String description = "";
		if (ai != null) {

			String title = ai.title;
			String album = ai.album;
			String artist = ai.artist;
			String year = ai.year;

			if (title != null && title.length() > 0) {

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				description = title;
				if (hasAlbum || hasArtist || hasYear) {

					description = title + " (";

					// With an album, the parts follow in the order album, artist, year. Without
					// one, artist then year. A year alone gives "Song (1999)".
					if (hasAlbum) {

						description += album;
						if (hasArtist) {

							description += ", " + artist;
							if (hasYear) {
								description += ", " + year; }
						} else {

							if (hasYear) {
								description += ", " + year; }
						}
					} else {

						if (hasArtist) {

							description += artist;
							if (hasYear) {
								description += ", " + year; }
						} else {

							if (hasYear) {
								description += year; }
						}
					}

					description += ")";
				}

				// Display associated link URL, if any
				if (ai.hasShareableUrl()) {
					if (description.length() > 0)
						description += " ";
					description += ai.uri;
				}

			} else {

				// If no title, display associated link URL, if any
				String link = ai.uri;
				// With no title, the uri alone is the description; an empty or null uri leaves it
				// "".
				if (link != null && link.length() > 0) {
					description = ai.uri;
				}
			}
		}

		return description.length() > 0
				? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Writes to the activity's own preferences file, which differs from the file getPrefs returns.
	 * listIndex is the first fully visible row, or 0 when none is (the call returns -1). commit
	 * writes synchronously before onPause returns.
	 */
	private void savePlaylistState() {
    	
		if (trackLayoutManager != null) {
	
	    	// Track position even if first time
	    	int listIndex = 0;
	    	int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisible != -1)
	    		listIndex = firstVisible;

    		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
    		if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                    	ed.putString("playerState", 
                    		playlist.playerState.name());
                    	ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause is shown only when the service is playing this activity's playlist; exactly one of
		// the two buttons is visible afterwards.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView)
				findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * Used when the service stops; it also looks up the seek bar if onStop had cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * SHUFFLE tints the indicator with the normal colour and keeps its drawable. Every other order
	 * resets the drawable and uses the active colour.
	 */
	private void updateShuffleIcon(PlaybackOrder order) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch(order) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            	break;
			case SHUFFLE:
        		shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
            	break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            	break;
			}
        }
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the normal
	 * tint, while OFF and any other value end with the active tint.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch(mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	            break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		repeatButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
	            break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	    		repeatButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
	            break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	            break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getPlaybackOrder());
		updateRepeatIcon(getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_SET".equals(
					action)) {
			}
			else if ("com.mivorio.dev413647.app993348.SetRingtoneService.ERROR".equals(
					action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist, apply the stored modes and hand it to the service. NOT_LOADED starts an expansion
	 * from resources. For ERROR, only an expansion error does anything: it stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, because afterwards isSameAs
				// would compare against the new list. A service with no playlist also counts as
				// playing this one.
				boolean wasPlayingCurrentPlaylist =
					audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				
				// The modes come from the stored preferences, so the user's choice overrides
				// whatever the loaded file carried.
				RepeatMode rm = getRepeatMode();
				PlaybackOrder po = getPlaybackOrder();
				Playlist list = Audio550968_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = rm;
					playlist.playbackOrder = po;
					syncServicePlaylist(playlist);
					refreshTrackList();
					
					updateModeIcons();

					// A freshly loaded list is saved again at once.
					savePlaylist();

		            if (wasPlayingCurrentPlaylist) {
						// audioService is non-null here, since wasPlayingCurrentPlaylist requires
						// it.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == PlaybackState.Paused)
						startBlinking();
				}
			
			} else if("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();

			} else if("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean wasPlayingCurrentPlaylist =
					audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				
    			RepeatMode rm = getRepeatMode();
				PlaybackOrder po = getPlaybackOrder();
				Playlist list = Audio550968_PlaylistManager.getCurrentPlaylist();
				if (list != null) {

					playlist = list;
					playlist.repeatMode = rm;
					playlist.playbackOrder = po;
					syncServicePlaylist(playlist);
					refreshTrackList();

					updateModeIcons();

		            if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
    			
	            // Expansion finished, whether or not a list came back, so the refresh progress is
	            // collapsed. The EXPANDED path does not save, because expandPlaylist already asked
	            // the manager to save after expanding.
	            stopProgressAction();
	    		
			} else if("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
			} else if("com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.broadcast.ERROR".equals(action)) {
    			
    			String statusName = intent.getStringExtra(
    				"com.mivorio.dev413647.app993348.PlaylistManager.extra.STATUS");
    			if (statusName != null) {
    				// valueOf throws on a name that is not a PlaylistStatus constant.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
    				switch (status) {
					
					case ERROR_EXPANDING:
						stopProgressAction();
						break;
						
					case ERROR_SAVING:
						break;
						
					case ERROR_LOADING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the audio service's broadcasts to the bar. Every action is ignored unless the
	 * service is playing this activity's playlist, so another list's progress never moves this
	 * seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
            	return;
            }

			if ("com.mivorio.dev413647.app993348.broadcast.STATE_CHANGED".equals(action)) {

				String newState = intent.getStringExtra(
					"com.mivorio.dev413647.app993348.extra.STATE");

				intent.getIntExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is missing or unknown. After any state, the
				// rows are redrawn so the adapter can mark the current track.
				switch(PlaybackState.valueOf(newState)) {

			        case Preparing:

						// Preparing resets the progress display and shows the pause button before
						// playback actually starts.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
			        	updatePlayButtons(true);
			            stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
			        	break;

			        case Stopped:

						resetProgress();
		
			            updatePlayButtons(false);
			            stopBlinking();

			            // On stop, the title is cleared only when it holds a real title. The
			            // no_track placeholder stays.
			            if (statusText != null
				    			&& !statusText.equals(getString(R.string.no_track))) {
			                setTrackTitle("");
			    		}

			        	break;

			        case Playing:
		
						// refreshPlaybackUi sets the duration and position and restarts the
						// one-second progressUpdater.
						refreshPlaybackUi();
			        	updatePlayButtons(true);
			            stopBlinking();
			        	break;

			        case Paused:

				        updatePlayButtons(false);
				        startBlinking();
				        break;
				        
					default:
						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev413647.app993348.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int position = intent.getIntExtra(
						"com.mivorio.dev413647.app993348.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev413647.app993348.broadcast.TRACK_CHANGED"
			        		.equals(action)) {

			} else if ("com.mivorio.dev413647.app993348.broadcast.NOW_PLAYING_TEXT_CHANGED"
			        		.equals(action)) {

				String s = intent.getStringExtra(
					"com.mivorio.dev413647.app993348.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A real text is blanked when the
				// service is already stopped while a real title is showing, matching the Stopped
				// branch.
				if (s == null || s.length() == 0)
					s = getString(R.string.no_track);
		        else if (audioService != null
		        			&& audioService.getState() == PlaybackState.Stopped
		        			&& statusText != null
		        			&& !statusText.equals(getString(R.string.no_track))) {
		            s = "";
				}

		        setTrackTitle(s);

			} else if ("com.mivorio.dev413647.app993348.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra(
					"com.mivorio.dev413647.app993348.extra.ERROR_MESSAGE");
                if(errorMessage != null)
            		setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the saved state still carries
	 * the latest title.
	 */
	private void setTrackTitle(String s) {

		statusText = s;

        if (trackTitleView == null)
            trackTitleView = (TextView)
            	findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView)
				findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		if (v == null)
			return;

		Intent si;
        int id = v.getId();
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) { 
        	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
	            si = new Intent(
	               audioService.getPlayAction(), null,
	               this, audioService.getClass());
		    	si.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX",
		        	playlist != null ? playlist.getCurrentIndex() : 0); 
		    	si.putExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
	            startService(si);
	            
	            analyticsEventName();
	            getActivityTitleForAnalytics();
        	}
            
        } else if (id == R.id.pause) { 
        	if (audioService != null) {
	            si = new Intent(
	               audioService.getPauseAction(), null,
	               this, audioService.getClass());
	            startService(si);
        	}
        	
        } else if (id == R.id.stop) { 
        	if (audioService != null) {
	            si = new Intent(
	               audioService.getStopAction(), null,
	               this, audioService.getClass());
	            startService(si);
        	}

        } else if (id == R.id.prev) { 
        	// While the service plays this list, previous and next go to the service. Otherwise
        	// only the playlist's own current index moves and the rows are redrawn; without a
        	// playlist, a toast is shown.
        	if (isPlayingCurrentPlaylist()) {
	            si = new Intent(
	               audioService.getPreviousAction(), null,
		            this, audioService.getClass());
		        startService(si);
	        } else if(playlist != null) {
	        	playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        } else {
	        	Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
	        }
        	
        } else if (id == R.id.next) { 
        	if (isPlayingCurrentPlaylist()) {
		        si = new Intent(
		           audioService.getNextAction(), null,
		           this, audioService.getClass());
		        startService(si);
	        } else if(playlist != null) {
	        	playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        } else {
	        	Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
	        }
        	
        } else if (id == R.id.indicator_shuffle) {
        	
            // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
            // new state.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
            	setPlaybackOrder(
            	   Playlist.PlaybackOrder.SHUFFLE,
            	   getString(R.string.audio_shuffle_is_on));
            else
            	setPlaybackOrder(
            	   Playlist.PlaybackOrder.SEQUENTIAL,
            	   getString(R.string.audio_shuffle_is_off));
        	
        } else if (id == R.id.indicator_repeat) {
        	
            RepeatMode repeatMode = getRepeatMode();

            // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new
            // mode and naming it in a toast.
            switch (repeatMode) {
            case OFF:
                repeatMode = RepeatMode.ONE_TRACK;
            	setRepeatMode(repeatMode,
            	   getString(R.string.repeating_current_song));
                break;
                
            case ONE_TRACK:
                repeatMode = RepeatMode.ALL_TRACKS;
            	setRepeatMode(repeatMode,
             	   getString(R.string.repeating_all_songs));
                break;
                
            case ALL_TRACKS:
                repeatMode = RepeatMode.OFF;
            	setRepeatMode(repeatMode,
               	   getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
	}

	/**
	 * The same listener serves OK and Cancel, so callers switch on `which`. The cancel listener
	 * covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
        	new android.support.v7.app.AlertDialog.Builder(this);
        
        android.support.v7.app.AlertDialog alert =
        	builder
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, listener)
        	.setNegativeButton(android.R.string.cancel, listener)
        	.setOnCancelListener(cancelListener)
        	.create();
        alert.show();	
			
	}	

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int rId = 0;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			rId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			rId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			rId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(rId);
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index is valid, that the track is not a live stream, and that a ringtone has telephony. It
	 * then hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type) {
		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
				: null;
		if (item != null) {
			if (item.trackType.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					soundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
           "com.mivorio.dev413647.app993348.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(
           "com.mivorio.dev413647.app993348.SetRingtoneService.AUDIO_FOLDER",
           playlist.folder);
        intent.putExtra(
           "com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It scrolls to the
	 * listIndex saved by savePlaylistState, then may start auto-play once both a playlist and the
	 * service are present.
	 */
	private void refreshTrackList() {
		
		if (trackList == null)
			return;
		
        if (trackList.getAdapter() == null) {
            PlaylistAdapter playlistAdapter =
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio550968);
            trackList.setAdapter(playlistAdapter);
        } else {                
            PlaylistAdapter playlistAdapter = 
            	(PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
	    	int listIndex = prefs.getInt("listIndex", 0);
    		if(trackLayoutManager != null)
    			trackLayoutManager.scrollToPosition(listIndex);
		}
			
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Reads as isStopped() || (isPaused() && !samePlaylist). For example, a service
				// paused on this same playlist is not restarted, but a stopped one plays the
				// requested track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrackIndex);
				// The index is consumed even when nothing was played, so auto-play happens at most
				// once.
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
		        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
		        	playTrack(0);
			}

	        autoPlayPending = false;
		}
	}

	/**
	 * Asks the playlist manager to load the saved file if it is no older than maxAgeMillisecs. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		
		Intent intent = new Intent(
			"com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.LOAD", null,
			this, Audio550968_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
			"Audio550968_playlist.json");
    	intent.putExtra(
    		"com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

        startService(intent);
	}

	/**
	 * Publishes an empty playlist with this activity's name, modes and id as the manager's current
	 * playlist, then asks the manager to fill it from the four resource arrays and save it
	 * afterwards. The progress action is shown until PLAYLIST_EXPANDED or an expansion error
	 * arrives.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
			"com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio550968_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio550968/playlist_993348_413647_550968";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio550968_PlaylistManager.setCurrentPlaylist(builder.build());
    	intent.putExtra(
	    	"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio550968_track_files);
    	intent.putExtra(
	    	"com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio550968_track_titles);
    	intent.putExtra(
    		"com.mivorio.dev413647.app993348.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio550968_track_descriptions);
    	intent.putExtra(
        	"com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio550968_track_types);

    	intent.putExtra(
    		"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
			"Audio550968_playlist.json");
    	intent.putExtra(
    		"com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

        startService(intent);
		
		updateProgressAction();
	}

	private void savePlaylist() {

		Intent intent = new Intent(
			"com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.SAVE", null,
			this, Audio550968_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
			"Audio550968_playlist.json");

		// The playlist must be published before the SAVE intent goes out, because the manager
		// saves its current playlist rather than anything carried in the intent.
		Audio550968_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the current track
	private void syncServicePlaylist(Playlist list) {

		// Both callers assign the field to the list first, so the field and the argument are the
		// same object at this point. Without a service playlist, the list is handed over as it is.
		if (audioService != null && list != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureLoaded();
				// When the service's list passes isEqualTo against this activity's playlist
				// field, no index remapping is done. Otherwise the service list must be the same
				// playlist as list, or the service is left untouched.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(list))
						return;

					// Keeps the service on its track. For example, if the service's current item
					// sits at index 5 in the new list, that list's current index becomes 5. The
					// item is matched first by equality, then by uri. If neither matches, the
					// index is invalid and the list's own index stays as it was.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = list.indexOf(item);
							if (index == -1)
								index = list.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				// The service's state is copied into the list before the service receives it.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.resumePosition = 0;
		}
	}
	
	// Help keep the progress action alive
	private void updateProgressAction() {

		boolean pending = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}

		progressPending = pending;
	}

	private void stopProgressAction() {

		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressPending = false;
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * False for null content; otherwise true whenever the text differs from the stored
	 * lastBadHtml.
	 */
	private boolean differsFromLastBadHtml(String content) {
		return content != null && !content.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the path the cache service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Gate used across the receivers and controls: true only when the service is bound and holds a
	 * playlist that isSameAs this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	// Sync the seek bar, times, title and buttons with the audio service
	private void refreshPlaybackUi() {

		seekBar = (SeekBar)
			findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService == null || !isPlayingCurrentPlaylist()) {

	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);
		        updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

	            stopBlinking();

	            RecyclerView.Adapter adapter = trackList.getAdapter();
	            if (adapter != null)
	        		adapter.notifyDataSetChanged();

	        	return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasCurrentTrack()) {

				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the text only when no real status is shown, so an
				// error message or other status text set earlier stays visible.
				if(trackTitleView == null ||
						statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getCurrentPosition();
	        	if (position != -1) {
		            seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
	        	} else {
		            seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	        	}
	        	int duration = audioService.getDuration();
	        	setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
	        	
	        	if (audioService.isPlaying())
	        		seekBar.postDelayed(progressUpdater, 1000);
	        } else
	        	seekBar.setProgress(0);

			// A new listener replaces the previous one on each refresh. Drags reach the service
			// only while it plays this list, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(
            	new SeekBar.OnSeekBarChangeListener() {
        		@Override
        		public void onProgressChanged(
        			SeekBar seekBar, int progress, boolean fromUser) {
        			if (fromUser) {
        				if (audioService != null) {
        			   		if (isPlayingCurrentPlaylist())
        			   			audioService.seekTo(progress);
		        			setCurrentTimeText(TimeFormatter.format(progress));
        				}
        			}
        		}
        		
        		@Override
        		public void onStartTrackingTouch(SeekBar seekBar) { }
        		
        		@Override
        		public void onStopTrackingTouch(SeekBar seekBar) { }
            });

	        updatePlayButtons(
	        	audioService.isPlaying());
		}
	}

	/**
	 * Update the seek slider
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
	    public void run() {
			if (audioService == null)
	    		return;

			if (seekBar != null) {

				int position = audioService.getCurrentPosition();
	        	if (position != -1) {
		            seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
	        	} else {
		            seekBar.setProgress(position);
					setCurrentTimeText("0:00");
	        	}

				// Repeat
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * On connect, the service is taken from the binder's weak reference, the bar is refreshed, and
	 * blinking resumes if this list is paused. Then the playlists are reconciled and any auto-play
	 * request is served.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService =
            	(AudioService) ((ServiceBinder)service).serviceRef.get();
            
            serviceBound = true;
            
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                	&& audioService.getState() == PlaybackState.Paused)
            	startBlinking();
           
            if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty service gets this activity's playlist. When the service already holds
            	// the same playlist, its instance is adopted so the current index and state are
            	// shared. A different non-empty service list is left alone.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
        			audioService.resumePosition = 0;
        			audioService.setAutoStart(false);
            	} else if (playlist.isSameAs(servicePlaylist)) {
            		playlist = servicePlaylist;

        			audioService.resumePosition = 0;
        			audioService.setAutoStart(false);
        			
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(servicePlaylist);
            	}

            	// Auto-play runs here when the connection arrives after the list was built;
            	// refreshTrackList covers the opposite order.
            	if (autoPlayTrackIndex >= 0) {
    	        	playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
            	} else if (autoPlayPending) {
    	        	playTrack(0);
                    autoPlayPending = false;
    			}
            }
            
            // Sync shuffle/repeat controls
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept. Only serviceBound is cleared, so playTrack binds again.
            serviceBound = false;
        }
    };
	
	/**
	 * On connect it switches the cache service to "audio_cache.dat" and then asks it to load
	 * "Audio550968_cache.dat" if that is not cached. A disconnect clears cacheBound and the
	 * binding callback.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
            	(AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            
            cacheBound = true;
            
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfUncached("Audio550968_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

    		bindingCallback = null;
        }
    };

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event"; 
	}

	/**
	 * Sets the playlist's current index first so the adapter can mark the row, then fetches the
	 * item through the adapter. No item or no service means nothing is sent. Otherwise the service
	 * receives this playlist and a PLAY intent, and the same intent rebinds when serviceBound has
	 * been cleared.
	 */
	private void playTrack(int trackIndex) {

		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
    	AudioItem item = null;
        PlaylistAdapter playlistAdapter = 
        	(PlaylistAdapter) trackList.getAdapter();
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
		        audioService.setPlaylist(playlist);
		        audioService.resumePosition = 0;
				audioService.setAutoStart(false);

        		Intent intent = new Intent(
				   audioService.getPlayAction(), null,
				   this, audioService.getClass());
				intent.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX", trackIndex);
				
				startService(intent);

				// Cleared so the next setTrackTitle finds the title view again.
				trackTitleView = null;

				if(!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
					
				} else {
					refreshPlaybackUi();
				}
          	}
		}
	}

	// Handle repeat mode
	private RepeatMode getRepeatMode() {

		RepeatMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
            mode = RepeatMode.valueOf(
    			preferences.getString(REPEAT_MODE,
        			RepeatMode.OFF.name()));
            
		if (mode == null) {

			if (playlist != null)
				mode = playlist.repeatMode;
            
			else if (audioService != null)
				mode = audioService.getRepeatMode();
	
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	// Handle repeat mode
	private void setRepeatMode(RepeatMode repeatMode, String message) {

        if (audioService != null)
        	audioService.setRepeatMode(repeatMode);

		if (playlist != null)
    		playlist.repeatMode = repeatMode;
        
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

	            editor.putString(
	        	    REPEAT_MODE, repeatMode.name());
	            editor.commit();
			}
        }

        if (message != null && message.length() > 0)
			showToast(message);
    }

	// Handle playback order
	private PlaybackOrder getPlaybackOrder() {

		PlaybackOrder order = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
			order = PlaybackOrder.valueOf(
				preferences.getString(PLAYLIST_MODE,
					PlaybackOrder.SEQUENTIAL.name()));
	    
    	if (order == null) {

			if (playlist != null)
				order = playlist.playbackOrder;
	        
			else if (audioService != null)
				order = audioService.getPlaybackOrder();
		
			else
				order = PlaybackOrder.SEQUENTIAL;
		}

		return order;
	}

	// Handle playback order
	private void setPlaybackOrder(PlaybackOrder order, String message) {

        if (playlist != null) {
        	playlist.playbackOrder = order;
        	if (order == PlaybackOrder.SHUFFLE)
        		playlist.shuffle();
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
        	list.playbackOrder = order;
        	if (order == PlaybackOrder.SHUFFLE)
        		if (playlist == null || !(list.hasSameTracks(playlist)))
            		list.shuffle();
        }
        
        updateShuffleIcon(order);

        SharedPreferences preferences = getPrefs();
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

	            editor.putString(
	        	    PLAYLIST_MODE, order.name());
	            editor.commit();
			}
        }

        if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * A named file separate from the activity's getPreferences file. It holds only the shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences(
			"com.mivorio.dev413647.app993348.AudioActivity",
			Activity.MODE_PRIVATE);
	}

	/**
	 * Show a toast
	 * @param message toast message
	 */
	private void showToast(String message) {

		// Empty or null messages are skipped.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
		        toast.setText(message);
		        toast.show();
			}
		}
	}

	/**
	 * Dialog 2 inflates the info layout into trackInfoView. Its OK button and cancel clear
	 * showingTrackInfo, so the dialog is no longer restored after recreation. Dialog 3 is the
	 * lookup progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch(id) {

		case DIALOG_TRACK_INFO:

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder =
            	new android.support.v7.app.AlertDialog.Builder(this);
            Dialog trackInfoDialog = trackInfoDialogBuilder
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int whichButton) {
            			showingTrackInfo = false;
            		}
            	})
            	.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		@Override
    	 			public void onCancel(DialogInterface dialog) {
    	 				showingTrackInfo = false;
    	 			}
            	 })
            	.create();
            return trackInfoDialog;

		case DIALOG_GET_TRACK_INFO:

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(
				R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
	 		// Cancelling stops the running lookup and removes the dialog, so a later showDialog
	 		// creates it afresh.
	 		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 			@Override
	 			public void onCancel(DialogInterface dialog) {
	 				if (trackInfoTask != null) {
	 					trackInfoTask.cancel(true);
	 			    	trackInfoTask = null;
	 			    	pendingTrackInfoItem = null;
	 			    	removeDialog(DIALOG_GET_TRACK_INFO);	 			    	
	 				}
	 			}
	 		 });
	 		return progressDialog;

		}

        return super.onCreateDialog(id);
    }

	/**
	 * Android calls this on every showDialog, so showing dialog 3 starts a lookup each time,
	 * including when it is restored after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
			updateTrackInfoViews();
		else if (id == DIALOG_GET_TRACK_INFO)
			startTrackInfoLookup();
	}

	/** Fills dialog 2's views from the trackInfo fields. */
	private void updateTrackInfoViews() {
		TextView tv;

		{
			
			// Runs only while the dialog is meant to show and its view exists. Each section's
			// heading, divider and text are shown only when the matching field is non-empty; an
			// empty title shows the track_has_no_title text instead.
			if (showingTrackInfo && trackInfoView != null) {
				
				tv = (TextView) trackInfoView.findViewById(
					R.id.title_text);
				if (tv != null)
					tv.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				
				View heading = trackInfoView.findViewById(
					R.id.artist_heading);
				View line = trackInfoView.findViewById(
					R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(
					R.id.artist_text);
    			if (trackInfoArtist != null 
    					&& trackInfoArtist.length() > 0) {
    				if (heading != null)
    					heading.setVisibility(View.VISIBLE);
    				if (line != null)
    					line.setVisibility(View.VISIBLE);
    				if (tv != null) {
    					tv.setText(trackInfoArtist);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null)
    					heading.setVisibility(View.GONE);
    				if (line != null)
    					line.setVisibility(View.GONE);
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}

				heading = trackInfoView.findViewById(
					R.id.album_heading);
    			line = trackInfoView.findViewById(
					R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(
					R.id.album_text);
    			if (trackInfoAlbum != null 
    					&& trackInfoAlbum.length() > 0) {
    				if (heading != null)
    					heading.setVisibility(View.VISIBLE);
    				if (line != null)
    					line.setVisibility(View.VISIBLE);
    				if (tv != null) {
    					tv.setText(trackInfoAlbum);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null)
    					heading.setVisibility(View.GONE);
    				if (line != null)
    					line.setVisibility(View.GONE);
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}

				heading = trackInfoView.findViewById(
					R.id.year_heading);
    			line = trackInfoView.findViewById(
					R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(
					R.id.year_text);
    			if (trackInfoYear != null 
    					&& trackInfoYear.length() > 0) {
    				if (heading != null)
    					heading.setVisibility(View.VISIBLE);
    				if (line != null)
    					line.setVisibility(View.VISIBLE);
    				if (tv != null) {
    					tv.setText(trackInfoYear);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null)
    					heading.setVisibility(View.GONE);
    				if (line != null)
    					line.setVisibility(View.GONE);
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}

				heading = trackInfoView.findViewById(
					R.id.shoutcast_heading);
    			line = trackInfoView.findViewById(
					R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(
					R.id.shoutcast_text);
    			if (trackInfoShoutcast != null 
    					&& trackInfoShoutcast.length() > 0) {
    				if (heading != null)
    					heading.setVisibility(View.VISIBLE);
    				if (line != null)
    					line.setVisibility(View.VISIBLE);
    				if (tv != null) {

    					tv.setText(trackInfoShoutcast);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null)
    					heading.setVisibility(View.GONE);
    				if (line != null)
    					line.setVisibility(View.GONE);
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}

				heading = trackInfoView.findViewById(
					R.id.description_heading);
    			line = trackInfoView.findViewById(
					R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(
					R.id.description_text);
    			if (trackInfoDescription != null 
    					&& trackInfoDescription.length() > 0) {
    				if (heading != null)
    					heading.setVisibility(View.VISIBLE);
    				if (line != null)
    					line.setVisibility(View.VISIBLE);
    				if (tv != null) {

    					tv.setText(trackInfoDescription);
    					tv.setVisibility(View.VISIBLE);
  				
    					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
    						R.id.scrollview);
    					if (scroll != null) {
    				 		// Posted so the saved offset is applied after the new text has been
    				 		// laid out; scrolling earlier would be clamped to the old content
    				 		// height.
    				 		scroll.post(new Runnable() {
    				 			@Override
    				 			public void run() {
    				 				scroll.scrollTo(0, trackInfoScrollY);
    				 			}
    				 		});
    					}
    				}
    			} else {
    				if (heading != null)
    					heading.setVisibility(View.GONE);
    				if (line != null)
    					line.setVisibility(View.GONE);
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
				}
				
			}

		}
	}

	/** Starts the lookup of pendingTrackInfoItem while dialog 3 shows. */
	private void startTrackInfoLookup() {
		{
    		// A live stream gets a metadata lookup unless its uri equals lastBadHtml, in which
    		// case empty info is shown. An asset is read through its file descriptor, and any
    		// other item through StreamInfoTask on its uri. With no pending item, a toast is shown
    		// and the progress dialog is removed.
    		if (pendingTrackInfoItem != null) {
    			final AudioItem audioItem = pendingTrackInfoItem;
    			if (audioItem.trackType.isLiveStream()) {

					if (differsFromLastBadHtml(audioItem.uri)) {
    			        MetadataTask metadataTask = new MetadataTask(
        						new Audio550968StreamInfoListener(this, audioItem));
        				trackInfoTask = metadataTask;
		    			metadataTask.execute(audioItem.uri);
		    			return;
					}

					showTrackInfo(audioItem, TrackInfo.empty());
					return;
    			}

		        Audio550968TrackInfoListener callback =
		        	new Audio550968TrackInfoListener(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;

					try {
						String uri = audioItem.uri;
						// A playlist still loading (as after a rotation) has no folder yet.
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
						// or empty folder opens the uri as it is.
						String name = folder != null && !"".equals(folder)
								? folder + "/" +  uri : uri;
						assetTask.execute(getAssets().openFd(name));
						return;
					} catch (IOException e) {
						e.printStackTrace();

			    		trackInfoTask = null;
				    	pendingTrackInfoItem = null;
             			if (handler != null)
		        			handler.post(new Runnable() {
		        				@Override
		                        public void run() {
    								removeDialog(DIALOG_GET_TRACK_INFO);
    								Toast.makeText(Audio550968.this, R.string.error_getting_track_info,
    									Toast.LENGTH_LONG).show();
    		        			}
		        			});

             			return;
					}
				}

				StreamInfoTask streamTask = new StreamInfoTask(callback);
				trackInfoTask = streamTask;
		        streamTask.execute(audioItem.uri);
		        return;
    		}

			if (handler != null)
    			handler.post(new Runnable() {
    				@Override
                    public void run() {
						Toast.makeText(Audio550968.this, R.string.error_getting_selected_item_info,
							Toast.LENGTH_LONG).show();
	 			    	
		 			    removeDialog(DIALOG_GET_TRACK_INFO);	 			    	
        			}
    			});
		}
	}
	
	/**
	 * Clears the lookup state at once, then on the main thread replaces the progress dialog with
	 * the info dialog. showingTrackInfo is set before showDialog so that onPrepareDialog fills the
	 * views.
	 */
	private void showTrackInfo(final AudioItem audioItem,
		final TrackInfo info) {
		
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable() {
	            @Override
	            public void run() {
			 		
			 		removeDialog(DIALOG_GET_TRACK_INFO);	 			    	
			 		
					String shoutcast = "";

			        // Compared by reference, so only the instance TrackInfo.empty() returns counts
			        // as no info. In that case the title is the item's own title and the status
			        // section stays "".
			        if (info != null && info != TrackInfo.empty()) {

			        	String lineSeparator =
			            	System.getProperty("line.separator");
			        	
			        	String title = info.getSongTitle();
			        	// With a song title, the item title is followed by two line separators and
			        	// then the song title. Otherwise only the item title is used.
			        	trackInfoTitle =
			        		title.length() > 0 ? audioItem.title
		        				+ lineSeparator + lineSeparator + title
		        			: audioItem.title;

			        	String status = "";
			        	// A non-zero status reads as online. Listener counts and bitrate follow on
			        	// separate lines.
			        	if (info.status != 0)
			        		status += getString(R.string.metadata_status_online);
			        	else
			        		status += getString(R.string.metadata_status_offline);
		        		status += lineSeparator + getString(R.string.metadata_current_listeners,
		        			info.currentListeners, info.uniqueListeners);
		        		status += lineSeparator + getString(R.string.metadata_peak_listeners,
		        			info.peakListeners);
		        		status += lineSeparator + getString(R.string.metadata_max_listeners,
		        			info.maxListeners);
		        		status += lineSeparator + getString(R.string.metadata_bitrate,
		        			info.bitrate);
		        		
	        			shoutcast += status;					

			        } else {
			        	
			        	trackInfoTitle = audioItem.title;
			        }
	        	
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

	        		trackInfoDescription = audioItem.description;

					trackInfoShoutcast = shoutcast;
					trackInfoScrollY = 0;
			        showingTrackInfo = true;
		        	
			        showDialog(DIALOG_TRACK_INFO);

					differsFromLastBadHtml(audioItem.uri);
	            }
			});
	}

	/** A lookup's result; null (the lookup failed) ends in the unable_to_get_track_info toast. */
	static void showTrackInfo(Audio550968 activity, AudioItem audioItem, TrackInfo info) {
		if (info != null) {
			activity.showTrackInfo(audioItem, info);
			return;
		}
		clearTrackInfoState(activity);
		activity.handler.post(new Audio550968TrackInfoDismiss(activity));
	}

	/** No lookup is pending any more. */
	static void clearTrackInfoState(Audio550968 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/** New info opens scrolled to the top. */
	static void resetTrackInfoScroll(Audio550968 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Lets the listener classes refresh the open dialog through the private instance method.
	 */
	static void updateTrackInfoViews(Audio550968 activity) {
		activity.updateTrackInfoViews();
	}

	// Check the current shuffle and repeat modes in the options menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared.
        if(shuffleItem != null) {
            SubMenu subMenu =  shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem currentMode;
                PlaybackOrder mode = getPlaybackOrder();
                currentMode = subMenu.findItem(mode == PlaybackOrder.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(currentMode != null)
                    currentMode.setChecked(true);
            }
        }

		// Repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu =  repeatItem.getSubMenu();
            if(subMenu != null) {
            	RepeatMode mode = getRepeatMode();
                int selectedItemId;
                switch(mode) {
                // Any mode not listed falls through to the OFF entry.
                default:
                case OFF:
                    selectedItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;
               }
                MenuItem currentMode = subMenu.findItem(selectedItemId);
                if(currentMode != null)
                    currentMode.setChecked(true);
            }
        }
			
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Brings the cache states of the playlist's tracks up to date
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio550968 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist list = activity.playlist;
		    boolean changed = false;

			if (list != null && activity.audioCacheService != null) {

				boolean cachingEnabled =
			    	CachePolicy.isCachingEnabled();
			    boolean canDownloadNow =
			    	CachePolicy.canDownloadNow();

				if (activity.audioService != null) {

					// Outside this playlist, the current track is compared against
					// AudioItem.empty() rather than the service's item.
					boolean playingThisPlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem initialItem = playingThisPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				    int count = activity.playlist.size();
				    // The loop checks isCancelled on each step, so the cancel(true) from onStop
				    // ends it between tracks.
				    for (int i = 0; i < count && !isCancelled(); i++) {
				    	AudioItem audioItem =
				    		activity.playlist.getItem(i);
				        if (audioItem != null) {
				        	String uri = audioItem.uri;
				        	boolean current = audioItem.matches(initialItem);
				        	
				            if(activity.audioCacheService.isDownloaded(uri)) {
				            	CacheItem ci =
				            		activity.audioCacheService.getCacheItem(uri);
			
				            	// Clear old stopped downloads if cache file no longer exists 
				            	if (ci.cached) {
				                	// A resumable entry stays resumable only with caching
				                	// and an existing cache file; otherwise the flag is
				                	// dropped.
				                	if (!(cachingEnabled
				                		&& activity.cacheFileExists(ci.fileName))) {

				                		activity.audioCacheService.markDownloaded(uri, false);
						                changed = true;
				                	}
				                } else if (ci.state == CacheState.DOWNLOADED) {
				                	// A finished download becomes resumable when its file exists
				                	// under caching; otherwise its state resets to
				                	// NONE.
				                	if (cachingEnabled
				                		&& activity.cacheFileExists(ci.fileName)) {

				                		activity.audioCacheService.markDownloaded(uri, true);

				                	} else {

				                		activity.audioCacheService.setItemState(uri,
				                			CacheState.NONE);
						            }
						            changed = true;
				                }

								CacheState state = ci.state;
				                // Queued entries start downloading when the policy allows it now,
				                // unless the track is not downloadable or is a live stream.
				                // Playing or streaming marks left on a track that is no longer
				                // current become STOPPED.
				                if (canDownloadNow && state == CacheState.QUEUED) { 
				                	if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
				                    	activity.audioCacheService.downloadFile(audioItem.uri);
							    } else if ((state == CacheState.PLAYING
							    	|| state == CacheState.STREAMING)
							    	&& (!playingThisPlaylist
							   			|| !current)) {

							        	activity.audioCacheService.setItemState(uri,
							        		CacheState.STOPPED);
							        	changed = true;
					            }
						    }

				            // The current track of this playlist gets STREAMING or PLAYING while
				            // the service plays, or PAUSED while it is paused.
				            if(playingThisPlaylist && current) {

								if (activity.audioService.isPlaying()) {
									CacheState state =
										activity.audioService.isStreaming()
											? CacheState.STREAMING
													: CacheState.PLAYING;
								    activity.audioCacheService.setItemState(uri, state);
									changed = true;
								} else if(activity.audioService.isPaused()) {
								    activity.audioCacheService.setItemState(uri,
								    	CacheState.PAUSED);
									changed = true;
								}
				            }
					    }
				    }

				} else {

				    int count = activity.playlist.size();
				    for (int i = 0; i < count && !isCancelled(); i++) {
				    	AudioItem audioItem =
				    		activity.playlist.getItem(i);
				        if (audioItem != null) {
				        	String uri = audioItem.uri;
				            if(activity.audioCacheService.isDownloaded(uri)) {
				            	CacheItem ci =
				            		activity.audioCacheService.getCacheItem(uri);
				            	// This loop applies the same rules as above, using continue where
				            	// the first loop leaves entries unchanged.
				            	if (ci.cached) {
				            		if (cachingEnabled
				            			&& activity.cacheFileExists(ci.fileName))
				            			continue;
				            		activity.audioCacheService.markDownloaded(uri, false);
				            	} else {
				            		if (ci.state != CacheState.DOWNLOADED)
				            			continue;
				            		if (cachingEnabled
				            			&& activity.cacheFileExists(ci.fileName))
				            			activity.audioCacheService.markDownloaded(uri, true);
				            		else
				            			activity.audioCacheService.setItemState(uri, CacheState.NONE);
				            	}
				            	changed = true;
				            }
				        }
				    }
				}
			}

		    return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {

	        // Results of a cancelled run are dropped. Otherwise the rows are redrawn only when
	        // something changed.
	        if (isCancelled())
	            return;
	                       
            if (changed && activity.trackList != null) {
  	        	RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            	if (adapter != null)
            		adapter.notifyDataSetChanged();
            }
		}

		@Override
		protected void onCancelled() {

		}
	}

}
