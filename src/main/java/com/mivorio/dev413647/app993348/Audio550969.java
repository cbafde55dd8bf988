/*
 * Shows one fixed playlist of audio tracks with a player bar, and drives playback through a bound
 * AudioService. Playlists are loaded, expanded and saved by Audio550969_PlaylistManager, which
 * runs as a started service; results come back as local broadcasts to PlaylistManagerReceiver, and
 * the playlist object itself is passed through that manager's static last-playlist slot. onStart
 * binds the audio service and registers the three receivers, and onStop undoes both;
 * onServiceConnected then syncs this activity's playlist with the service's and starts any pending
 * autoplay. Repeat and shuffle modes live in named shared preferences, while list scroll and
 * player state go to the activity's own preferences. Row context menus start ringtone setting
 * behind a write-settings and storage permission chain, sharing, cache downloads and a track-info
 * lookup shown through dialogs 3 (progress) and 2 (result).
 */
package com.mivorio.dev413647.app993348;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Handles the player-bar buttons through onClick, and row taps and row context menus through the
 * PlaylistAdapter callbacks that onCreate and refreshAdapter wire up by passing this activity to
 * the adapter.
 */
public class Audio550969
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, using the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by cacheServiceConnection and null before it connects; callers that need it either
     * skip their work or send an equivalent intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found; several
     * checks compare it with the no_track string, and it is saved under "StatusText" so a
     * recreated activity shows the same title.
     */
    private String statusText;
    /**
     * Set when audioServiceConnection connects and cleared only in onDestroy, so it can outlive a
     * disconnect; most uses null-check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; reset to 0 whenever new info arrives and restored
     * after a recreation so the user returns to the same spot.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 shows; setTrackInfo fills them, the instance
     * bundle keeps them across recreation, and an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; set from the context menu before showDialog(3), read by
     * startTrackInfoLookup, and saved as "GettingTrackInfo" so a recreated activity restarts the
     * lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * null when no lookup is running.
     */
    TrackInfoHolder pendingTask;
    /**
     * Stream uri compared by isNotLastBadHtml; a live stream whose uri equals it skips the
     * metadata fetch and shows empty info. Declared volatile, so a write from any thread is
     * visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need expanding; it decides whether
     * onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service exist; onCreate clears
     * it, and refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean cacheBound;
    private boolean configChangeInProgress;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; cleared by its OK button or cancel, and saved so a
     * recreation reopens the dialog state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener connectedCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index into AppLabels used for the fallback share text; -1 until onCreate asks AppLabels for
     * its default.
     */
    int shareAppIndex = -1;
    /**
     * Remembers which sound to set while the permission dialogs and the write-settings screen are
     * open: 1 ringtone, 2 notification, 3 alarm, matching the context-menu group ids and the
     * permission request codes; -1 means nothing pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to; -1 means nothing
     * pending. Both pending fields are reset together on every denial, cancel or completion.
     */
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int themeColorPrimary = 0xdfffffff;
    private int themeColorAccent = 0xdfffffff;
    /**
     * serviceBound is true only after onServiceConnected; serviceBinding is true from bindService
     * until onStop, so onStart never binds twice and onStop unbinds even a connection that never
     * completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share context-menu entries and
     * their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied on the next blink step; flipped after each step so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    // Track to start playing once the audio service is connected.
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; the service is reached through the binder's serviceRef rather
     * than through a method on the binder.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder binder) {
            // audioService can still be null after this cast, which is why the steps below test it
            // before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and play/pause buttons first, so the bar
            // reflects the service before any playlist is swapped.
            updatePlayerUi();

            // Resumes the blinking time display when the service is paused on our own playlist,
            // matching what the Paused broadcast does.
            if (audioService != null &&
                    isPlayingOurPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (seekTitleBlinker != null) {
                    seekTitleBlinker.start();
                }
            }

            // When the service already holds a non-empty playlist that isSameAs ours, this
            // activity adopts the service's instance so both share one object and one current
            // index; when the service has no tracks, ours is handed to it instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Synchronize playlists in this activity and the service.
                        playlist = servicePlaylist;
                        // The same two resets, resumePosition to 0 and autostart off, are applied
                        // everywhere this activity hands a playlist to the service.
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent wins over the generic pending flag,
                // which starts track 0; both are cleared afterwards so autoplay fires only once
                // per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateRepeatAndShuffleIndicators();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // calls still reach the old object.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once connected, cacheService replaces the intent-based
     * fallbacks used by the download and delete menu actions.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchTo runs before loadIfUncached, so the second file name is loaded against the
            // store selected by the first.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfUncached("Audio550969_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name) {
            cacheBound = false;
            // Dropping connectedCache on disconnect keeps a stale cache listener from being reused
            // after the service goes away.
            connectedCache = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController seekTitleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar once a second while playing.
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekProgressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Retrieves a ringtone type name
     * @param type The ringtone type
     * @return The ringtone type name
     */
    private String getRingtoneTypeName(int type) {
        int ringtoneTypeNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeNameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeNameResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeNameResId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(ringtoneTypeNameResId);
    }

    /**
     * Produces "audio_event" by lower-casing the fixed prefix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone network; callers use this to hide the ringtone
     * entry and to refuse phone ringtones.
     */
    private boolean hasPhoneNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text for one item. A titled item gives its title plus any of artist, album
     * and year in parentheses, comma-separated in that order: title "Song", artist "Ann", album
     * "Live" gives "Song (Ann, Live)". The uri is appended after a space only when hasShareableUrl
     * is true. An untitled item gives its uri alone, and a null item or an item with neither title
     * nor uri gives "".
     */
    private String buildShareTitle(AudioItem selected) {
        String shareTitle = "";
        if (selected != null) {
            String trackTitle = selected.title;
            // An empty or null title falls back to the uri, without checking hasShareableUrl,
            // since there is nothing else to name the track by.
            if (trackTitle == null || trackTitle.length() <= 0) {
                String url = selected.uri;
                if (url != null && url.length() > 0) {
                    shareTitle = selected.uri;
                }
            } else {
                String trackArtist = selected.artist;
                String trackAlbum = selected.album;
                String trackYear = selected.year;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                shareTitle = trackTitle;

                // The parenthesis is added only when at least one of artist, album or year is
                // present; with only a year it becomes "Song (year)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareTitle += " (";

                    if (hasArtist) {
                        shareTitle += trackArtist;
                        if (hasAlbum) {
                            shareTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            shareTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        shareTitle += trackAlbum;
                        if (hasYear) {
                            shareTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        shareTitle += trackYear;
                    }

                    shareTitle += ")";
                }

                if (selected.hasShareableUrl()) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += selected.uri;
                }
            }
        }

        // Nothing to name stays empty, so the caller falls back to the app label.
        return shareTitle.length() > 0 ? getString(R.string.listening_to, shareTitle) : shareTitle;
    }

    /**
     * Remembers the target, then asks for WRITE_EXTERNAL_STORAGE. The request code is the target
     * type 1 to 3, so onRequestPermissionsResult can tell which sound to set. When the permission
     * is already granted, the sound is set at once and the pending target is cleared.
     */
    private void requestStoragePermission(int targetType, int targetTrack) {
        pendingPermissionType = targetType;
        pendingPermissionTrack = targetTrack;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains first,
            // and only its OK button requests the permission, using the remembered type as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The same listener serves both buttons, so the button id decides; Cancel
                        // drops the pending request just like dismissing the dialog with back.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio550969.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale needed: the system permission prompt appears directly, with
                // targetType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        targetType);
            }
        } else {
            // Already have permission.
            switch (targetType) {
                case 1: {
                    setAsRingtoneOrSound(targetTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(targetTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(targetTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. After the user confirms, this opens the system screen
     * for changing settings for this package with request code 50; onActivityResult picks up from
     * the pending type and track when the user returns.
     */
    private void requestWriteSettingsPermission(int targetType, int targetTrack) {
        pendingPermissionType = targetType;
        pendingPermissionTrack = targetTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent changeSettingsIntent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app's package only, so
                        // the string must match the application id.
                        changeSettingsIntent.setData(Uri.parse(
                                "package:com.mivorio.dev413647.app993348"));
                        startActivityForResult(changeSettingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Wires one click listener to both OK and Cancel, so the listener tells them apart by button
     * id; dismissing with back goes only to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast is created once with empty
     * text and then reused for every message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 no write-settings grant exists, so it is always allowed; from API 23 on the
     * platform's canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records
     * refreshSpinning so onCreateOptionsMenu can start it later, for example while onCreate runs
     * before the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a later
     * menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the PlaylistAdapter on first use with this activity as click and context listener,
     * or swaps the playlist into the existing one. It then scrolls to the row saved by
     * savePlaylistState and runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio550969));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is read from the activity's own preferences, the same file savePlaylistState
        // writes, defaulting to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check play flags
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playingOurPlaylist = playlist.isSameAs(serviceList);
                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // if it is already playing or paused on ours, the flags are cleared without
                // interrupting playback.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingOurPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playingOurPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingOurPlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the track current in our playlist, then asks the service to play it. The item comes
     * from the adapter, so with no adapter or no item at that position nothing is sent. A
     * started-service intent carries the index, so the service keeps running independently of the
     * binding.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = (adapter != null)
                ? adapter.getItem(trackPosition)
                : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);

            // The play action and the class come from the service object itself, so the intent
            // targets the service instance that is actually bound.
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            // Force a refresh by nulling this.
            trackTitleView = null;

            // When no binding exists yet, the play intent itself is used to bind, and
            // onServiceConnected refreshes the UI later; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The named preferences hold REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
     * preferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev413647.app993348.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null and throws on an unknown
     * name, so the fallback through playlist, service and OFF is reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode answer = null;

        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            answer = Playlist.RepeatMode.valueOf(modeName);
        }

        if (answer == null) {
            if (playlist != null) {
                answer = playlist.repeatMode;
            } else if (audioService != null) {
                answer = audioService.getRepeatMode();
            } else {
                answer = Playlist.RepeatMode.OFF;
            }
        }

        return answer;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as the default; the fallback
     * chain runs only when getPrefs returns null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder answer = null;

        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name());
            answer = Playlist.PlaybackOrder.valueOf(modeName);
        }

        if (answer == null) {
            if (playlist != null) {
                answer = playlist.playbackOrder;
            } else if (audioService != null) {
                answer = audioService.getPlaybackOrder();
            } else {
                answer = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return answer;
    }

    /**
     * True only when the service exists, this activity has a playlist, and isSameAs matches it
     * with the service's playlist; many UI updates and every AudioServiceReceiver broadcast are
     * gated on it.
     */
    private boolean isPlayingOurPlaylist() {
        // Does the audio service really exist?
        if (audioService == null) {
            return false;
        }

        // Do we have our own playlist?
        Playlist current = playlist;
        if (current == null) {
            return false;
        }

        // Check whether the audio service is playing it.
        Playlist servicePlaylist = audioService.getPlaylist();
        return current.isSameAs(servicePlaylist);
    }

    /**
     * A null uri counts as bad, so a live stream without a uri skips the metadata fetch and shows
     * empty info.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields. With real info the title gains the stream's song title after a
     * blank line, so item "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
     * The details list online or offline status, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always blanked, which hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String details;
        // The value from TrackInfo.empty() is recognised by identity, so only that exact
        // instance counts as "no info".
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            details = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup at once, then on the UI thread removes the progress dialog, loads
     * the fields, resets the scroll, and shows dialog 2. removeDialog discards dialog 3, so the
     * next showDialog(3) builds a fresh one.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A lookup's result; null (the lookup failed) ends in the unable_to_get_track_info toast.
     */
    static void showTrackInfo(Audio550969 activity, AudioItem item, TrackInfo info) {
        // A non-null result goes to the instance method; a null result clears the pending lookup
        // and posts the dismiss runnable instead.
        if (info != null) {
            activity.showTrackInfo(item, info);
            return;
        }
        clearTrackInfoState(activity);
        activity.uiHandler.post(new Audio550969TrackInfoDismiss(activity));
    }

    /**
     * No lookup is pending any more.
     */
    static void clearTrackInfoState(Audio550969 activity) {
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio550969 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Static entry point that forwards to the private instance method, for code outside this class
     * that holds the activity.
     */
    static void updateTrackInfoViews(Audio550969 activity) {
        activity.updateTrackInfoViews();
    }

    /**
     * Hands newPlaylist to the service, keeping the service's current track. Callers assign
     * newPlaylist to the playlist field first, so both comparisons test the service's playlist
     * against the new one. A service playlist that isSameAs fails on returns early and stays with
     * the service. Otherwise the index is looked up and the player state copied before the
     * handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live playback state, so a saved or reloaded playlist records whether
                // it was playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Refreshes both button tints from the stored modes, so the indicators match preferences
     * rather than whatever the playlist object holds.
     */
    private void updateRepeatAndShuffleIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, to the activity's preferences. commit writes synchronously,
     * so the values are on disk before onPause returns or before a refresh starts.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndexToSave = 0;
            if (listIndex != RecyclerView.NO_POSITION) {
                listIndexToSave = listIndex;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndexToSave);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint and SHUFFLE keeps the icon in the
     * primary tint; an unexpected mode falls back to the accent look and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder orderMode) {
        ImageButton indicatorButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int colorToUse;
            switch (orderMode) {
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = themeColorAccent;
                    break;
                }
                case SHUFFLE: {
                    colorToUse = themeColorPrimary;
                    break;
                }
                default: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(
                            themeColorAccent, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorButton.setColorFilter(colorToUse, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on our playlist and on the service's playlist, reshuffling ours when shuffle
     * is turned on. The service's playlist is reshuffled only when it lacks the same tracks as
     * ours, or when we have none, so a shared track set is shuffled just once. The mode is then
     * stored and an optional toast shown; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder orderMode, String message) {
        Playlist current = playlist;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (current != null) {
            current.playbackOrder = orderMode;
            if (orderMode == Playlist.PlaybackOrder.SHUFFLE) {
                current.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = orderMode;
            if ((orderMode == Playlist.PlaybackOrder.SHUFFLE)
                    && ((current == null) || !servicePlaylist.hasSameTracks(current)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(orderMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the accent tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the primary tint; any other value falls back to the accent look and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int colorToUse;
            switch (repeatMode) {
                case OFF: {
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = themeColorAccent;
                    break;
                }
                case ONE_TRACK: {
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = themeColorPrimary;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToUse = themeColorPrimary;
                    break;
                }
                default: {
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(
                            themeColorAccent, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorImage.setColorFilter(colorToUse, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and our playlist, updates the indicator, stores REPEAT_MODE
     * so getRepeatMode returns it next time, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * trackIndex is the track index carried by the context menu. External storage must be mounted,
     * the track must exist and must not be a live stream. A phone ringtone also needs telephony.
     * The actual work runs in SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and telephony for phone ringtones. Each failure shows its own long toast and stops the
        // request.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Confirm that the selected item exists
                AudioItem selected = null;
                // An out-of-range index leaves selected null, which ends in the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }
                // If the selected item was found, go ahead and set the ringtone.
                if (selected != null) {
                    // Is the selected item an internet stream?
                    boolean isLiveStream = selected.trackType.isLiveStream();

                    if (isLiveStream) {
                        // Live streams cannot become ringtones.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Phone ringtones cannot be set on a device without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Tell the SetRingtoneService to set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras, so the service works from its own copy of what the user chose.
                        intent.putExtra("com.mivorio.dev413647.app993348.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.mivorio.dev413647.app993348.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * maximum age. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.action.LOAD",
                null,
                this,
                Audio550969_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
                "Audio550969_playlist.json");
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static setLastPlaylist slot instead of the intent
     * and is placed there before the service is started; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.action.SAVE",
                null,
                this,
                Audio550969_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
                "Audio550969_playlist.json");
        Audio550969_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the same name and id that onCreate uses, puts it in the
     * manager's static slot, and passes the four track resource arrays plus a save-after flag. The
     * spinner then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio550969_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550969" + "/playlist_993348_413647_550969";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio550969_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550969_track_files);
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550969_track_titles);
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550969_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550969_track_types);
        intent.putExtra(
                "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
                "Audio550969_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. When the service is
     * playing our playlist it sets the range, position, times and title, starts the once-a-second
     * updater while playing, and installs a listener that seeks on user drags. Otherwise it resets
     * the bar to an idle, disabled, "no track" state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackTime = audioService.getCurrentPosition();
                    String timeStr = "0:00";
                    // A position of -1 shows "0:00" with progress 0; the duration gets the same
                    // fallback for the total time.
                    if (trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        timeStr = TimeFormatter.format(trackTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);
                    trackTime = audioService.getDuration();
                    if (trackTime != -1) {
                        timeStr = TimeFormatter.format(trackTime);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays our playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(
                            SeekBar seekBar) {
                        // Nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(
                            SeekBar seekBar) {
                        // Nothing
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Idle state: both times read "0:00", blinking stops, and the rows redraw so none
                // still looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopSeekTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing and the service is on our
     * playlist, play in every other case. Both views are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Is the service state something we should display?
        boolean isPlayState = (isPlaying && isPlayingOurPlaylist());

        // Set the play button:
        // Normally visible, but hide if playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set the pause button:
        // Normally hidden, but show if playing.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the view on first use; onStop does not clear this one, so later calls reuse the same
     * view.
     */
    private void setCurrentTimeText(String currentTimeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }

    private void setTotalTimeText(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the status is kept even when the
     * title view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Does nothing when the time view has not been looked up yet; otherwise it stops blinking and
     * leaves the time visible, so it never stays hidden.
     */
    private void stopSeekTitleBlink() {
        if (seekTitleBlinker != null && currentTimeView != null) {
            seekTitleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550969_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent check uses the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Setup runs in this order: player bar inflation and button listeners, the list, restore of
     * saved state, the autoplay extra, then either a playlist load or a direct build, and finally
     * volume stream, banner and theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio550969_activity_title);

        // The player bar lives in a ViewStub; if inflation yields no view the stub is hidden, and
        // later lookups of the buttons simply return null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id given in R.layout.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up with a null check and wired to onClick, so a layout missing a
        // control still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (shareAppIndex == -1) {
            shareAppIndex = AppLabels.getDefaultIndex(this);
        }
        boolean configChangeRefresh = false;
        // Restores the track-info dialog state, status text and refresh flags written by
        // onSaveInstanceState; a saved pending lookup marks configChangeRefresh so the playlist is
        // reloaded with a zero maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                configChangeRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; refreshAdapter or onServiceConnected start the track once both
            // the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and the
        // refresh action is offered; otherwise the playlist is built straight from the resource
        // arrays and shown at once.
        if (!Audio550969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio550969_track_types, R.array.Audio550969_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when restoring a shown track-info dialog or an
                // unfinished info fetch.
                startPlaylistLoad((showingTrackInfo || configChangeRefresh) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot expand is built straight from the resource arrays. Its
                // name and id must stay identical to those in expandPlaylist, because playlists
                // are compared with isSameAs.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550969" + "/playlist_993348_413647_550969";
                builder = builder.addTracks(this,
                            R.array.Audio550969_track_files,
                            R.array.Audio550969_track_titles,
                            R.array.Audio550969_track_descriptions,
                            R.array.Audio550969_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is already busy no new load starts; a fresh launch works out
            // expandability itself, a recreation keeps the restored flags, and an expansion in
            // progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio550969_track_types,
                                R.array.Audio550969_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio550969_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, linearLayout);

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing 0xffffffff, the int -1 in applyThemeColors' own terms, takes the control color
        // from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Applies the given color to the player controls. For -1 the color is
     * taken from the toolbar theme, if there is one.
     *
     * @param themePrimaryColor The control color, or -1.
     */
    private void applyThemeColors(final int themePrimaryColor) {
        int toolbarThemeId;

        // For -1 the primary color is the toolbar theme's text color when that theme exists;
        // otherwise the earlier value is kept.
        if (themePrimaryColor == 0xffffffff) {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColorPrimary
                        = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            themeColorPrimary = themePrimaryColor;
        }
        // The accent starts equal to the primary and becomes the toolbar theme's secondary text
        // color when a theme exists, with the primary as that lookup's fallback; shuffle and
        // repeat use the accent, all other controls the primary.
        themeColorAccent = themeColorPrimary;
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeColorAccent
                    = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    themeColorPrimary);
        }

        ImageView playButton1 = (ImageView) findViewById(R.id.play);
        if (playButton1 != null) {
            playButton1.setColorFilter(themeColorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton1 = (ImageView) findViewById(R.id.pause);
        if (pauseButton1 != null) {
            pauseButton1.setColorFilter(themeColorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView1 = (TextView) findViewById(R.id.track_title);
        if (trackTitleView1 != null) {
            trackTitleView1.setTextColor(themeColorPrimary);
        }
        TextView currentTimeView1 = (TextView) findViewById(R.id.time_current);
        if (currentTimeView1 != null) {
            currentTimeView1.setTextColor(themeColorPrimary);
        }
        ImageView prevButton1 = (ImageView) findViewById(R.id.prev);
        if (prevButton1 != null) {
            prevButton1.setColorFilter(themeColorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton1 = (ImageView) findViewById(R.id.next);
        if (nextButton1 != null) {
            nextButton1.setColorFilter(themeColorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton1 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton1 != null) {
            shuffleButton1.setColorFilter(themeColorAccent, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton1 = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton1 != null) {
            repeatButton1.setColorFilter(themeColorAccent, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView1 = (TextView) findViewById(R.id.time_total);
        if (totalTimeView1 != null) {
            totalTimeView1.setTextColor(themeColorPrimary);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position and player state each time the activity leaves the foreground, so
        // refreshAdapter can restore them on the next creation.
        savePlaylistState();

        configChangeInProgress = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears the flag.
        configChangeInProgress = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track item is stored only when a lookup is running, so onCreate can tell
        // whether to restart one.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last known trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed and a target is pending, the flow continues with the storage
        // permission; otherwise the pending target is dropped.
        if (requestCode == 50) {
            // Result of Write Settings request.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the pending type, so the granted result sets that kind of sound
     * for the remembered track. Denied or empty results set nothing, and the pending target is
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public final void onTrackClicked(final int trackIndex) {
        // A negative index, such as a row without an adapter position, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and the item id carries the row position, which
     * onContextItemSelected reads back with getItemId. The track-info entry appears only for an
     * existing item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneNetwork()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so it goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                // Track info.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        selected.trackType.isLiveStream();
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog starts the lookup from it.
                        pendingTrackItem = selected;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Groups 1 to 3 first need the write-settings grant, then storage; the group id
            // doubles as the pending type and the permission request code.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // Shares a plain-text intent for the row; an empty title falls back to the
            // listening_to text with the app label.
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String shareText = buildShareTitle(selected);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppLabels.getLabel(this, shareAppIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            // Prepares a play intent for the row, wrapped in a PendingIntent, and lets the cache
            // service start it once the download finishes. A PendingIntent that reloads the
            // playlist travels inside it. With the cache service bound the download is requested
            // directly; otherwise an AUTOPLAY download intent carries the play PendingIntent.
            case 11: {
                // Download, then play.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // The play request code is taken before the load intent's, so the two
                        // PendingIntents never share a code.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev413647.app993348.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550969_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev413647.app993348.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio550969_PlaylistManager.createLoadIntent(this,
                                "Audio550969_playlist.json");
                        playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // Each play PendingIntent gets its own request code from
                        // RequestCodeGenerator.next(). PendingIntent identity ignores extras, and with
                        // flags 0 an existing match is returned unchanged, so a reused code could
                        // carry another track's TRACK_INDEX or TITLE.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev413647.app993348.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Queues a plain download without autoplay, directly when the cache service is bound
            // and by intent otherwise; live streams and non-downloadable items are skipped.
            case 12: {
                // Download only.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev413647.app993348.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13: {
                // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a row for another track cannot pause or stop unrelated
            // playback.
            case 16: {
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // For the row the service is currently playing, this seeks to 0 and resets its stored
            // progress; for any other row it resets only the stored progress, which needs the
            // cache service. Rows redraw only when something changed.
            case 18: {
                // Restart from the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getTrackId(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getTrackId(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes through the bound cache service, or sends a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev413647.app993348.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Dialog 2 shows track info in the inflated trackInfoView, and either closing path clears
     * showingTrackInfo so a recreation does not reopen it. Dialog 3 is an indeterminate progress
     * dialog; cancelling it stops the running lookup and removes the dialog, so the next
     * showDialog(3) creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no running task, cancel only dismisses, and pendingTrackItem is
                        // kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog call, not just the first, so each showing of dialog 2 refreshes its
     * text and each showing of dialog 3 starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            startTrackInfoLookup();
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo fields.
     */
    private void updateTrackInfoViews() {
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Chooses one of three lookups for pendingTrackItem. A live stream gets MetadataTask on its
     * uri unless the uri matches lastBadHtml, in which case empty info is shown at once. A bundled
     * asset gets AssetInfoTask on an opened file descriptor, and anything else gets StreamInfoTask
     * on its uri. With no pending item the dismiss runnable is posted.
     */
    private void startTrackInfoLookup() {
        {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {
                    if (isNotLastBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Audio550969StreamInfoListener listener = new Audio550969StreamInfoListener(this, trackItem);
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                Audio550969TrackInfoListener listener = new Audio550969TrackInfoListener(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder "music" and url "a.mp3" give "music/a.mp3". A null or empty
                        // folder, or a playlist still loading, leaves the url as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio550969TrackInfoError(this, trackItem));
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(trackItem.uri);
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Audio550969TrackInfoDismiss(this));
            }
        }
    }

    /**
     * The share item is pinned to the action bar with its icon or removed entirely; the refresh
     * item is kept only when needRefreshAction is set, and a deferred spinner is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;

        if (shareMenuVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio items from the stored modes each time the menu opens, so they follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play hands our playlist to the service and starts its current index, or 0 without a
     * playlist. Pause and stop send service actions. Previous and next command the service only
     * when it plays our playlist; otherwise they just move the selection in our playlist. The
     * indicators cycle the stored modes.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int vId = v.getId();
        if (vId == R.id.play) {
            // Play button.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev413647.app993348.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev413647.app993348.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            // Pause button.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.stop) {
            // Stop button.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            // Previous button.
            if (isPlayingOurPlaylist()) {
                // Service is playing our playlist.
                // Send the service direct command to play the previous track.
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Service is either stopped or playing a different
                // playlist; just move the selection in our playlist.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.next) {
            // Next button.
            if (isPlayingOurPlaylist()) {
                // Service is playing our playlist.
                // Send the service's direct command to play the next track.
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Service is either stopped or playing a different
                // playlist; just move the selection in our playlist.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Shuffle button.
            Playlist.PlaybackOrder mode = getShuffleMode();
            if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Repeat button.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Menu items change modes without toasts. Repeat choices need a playlist, share and refresh
     * start their actions, and anything not marked performed falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean actionPerformed = false;
        switch (item.getItemId()) {
            default: {
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionPerformed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionPerformed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionPerformed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                actionPerformed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Prefers the service's now-playing text, unless it is the no_track text, plus a
            // shareable uri. Without a current service track it uses our playlist's current item
            // through buildShareTitle. If both give nothing, the listening_to text with the app
            // label is shared.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Include the URL for items that share it.
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildShareTitle(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            AppLabels.getLabel(this, shareAppIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                actionPerformed = true;
                break;
            }
            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // it.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                actionPerformed = true;
                break;
            }
            case R.id.stop: {
                // Stop button.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                actionPerformed = true;
                break;
            }
        }
        if (!actionPerformed) {
            return super.onOptionsItemSelected(item);
        }
        return true;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        // Reads the player type from PodcastPreferences each time the activity becomes visible.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only once per start; the START action with player type 0 creates
        // the service if needed, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service, creating it if needed.
            Intent intent = new Intent(
                    "com.mivorio.dev413647.app993348.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev413647.app993348.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with the local broadcast manager only when none
        // exists; onStop unregisters them and clears the fields, so each start registers exactly
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.mivorio.dev413647.app993348.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev413647.app993348.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the player bar from whatever service state is known now; onServiceConnected
        // redraws it once the binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio550969_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding requested but not connected, or lost, is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these views makes the lazy lookups find fresh views later, and a null seekBar
        // ends the progress updater chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info lookup and drops the service reference, which
        // onServiceDisconnected leaves in place.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED manager state triggers another
        // expansion, and a SAVED one a reload from the file.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio550969_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reloads with the same one-day maximum age that onCreate uses.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColorPrimary) {
        // -1 primary means no swatch color, so the player bar background is left as it is; the
        // text color goes to applyThemeColors, where -1 falls back to the toolbar theme.
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColorPrimary);
    }

    /**
     * Reconciles the cache service's per-track states with the files on disk and with current
     * playback, off the UI thread. It returns a Boolean telling whether any state changed, and
     * onPostExecute then redraws the list; onStop cancels it, and every loop checks for
     * cancellation between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Runnable, Object> {
        Audio550969 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean cacheChanged = false;
            Playlist playlistRef = activity.playlist;
            if (playlistRef != null && activity.cacheService != null) {
                boolean allowCache = CachePolicy.isCachingEnabled();
                boolean canDownloadNow = CachePolicy.canDownloadNow();
                if (activity.audioService != null) {
                    // When the service is not on our playlist, the current track is
                    // AudioItem.empty(), so no row counts as current.
                    boolean ourPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = ourPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int t = 0; t < trackCount; ++t) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistTrack = activity.playlist.getItem(t);
                        if (playlistTrack != null) {
                            String trackUrl = playlistTrack.uri;
                            boolean trackIsCurrent = playlistTrack.matches(currentTrack);

                            // If the track is downloaded, check the status.
                            if (activity.cacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                boolean markUncached = false;
                                // A cached entry whose file is gone, or whose caching is disabled,
                                // is marked not downloaded; an entry stuck in DOWNLOADED becomes
                                // cached when its file is usable and NONE otherwise.
                                if (cacheItem.cached) {
                                    // Is the cached file still usable?
                                    markUncached = !(allowCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Is it stuck in Downloaded status? Mark Cached if
                                    // it's valid.
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.markDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                if (markUncached) {
                                    activity.cacheService.markDownloaded(trackUrl, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloadable, non-live tracks start downloading only when
                                // CachePolicy allows it right now.
                                if (canDownloadNow && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued tracks.
                                    if (playlistTrack.isDownloadable() && !playlistTrack.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistTrack.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A track marked as playing or streaming that is not the
                                    // current track of our playlist is set to "stopped".
                                    if (!ourPlaylist || !trackIsCurrent) {
                                        activity.cacheService.setItemState(
                                                trackUrl, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // Update the state of the current track, cached or not.
                            if (ourPlaylist && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(
                                                trackUrl, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setItemState(
                                                trackUrl, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(
                                            trackUrl, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int t = 0; t < trackCount; ++t) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistTrack = activity.playlist.getItem(t);
                        if (playlistTrack != null) {
                            String trackUrl = playlistTrack.uri;
                            // If the track is downloaded, check the status.
                            if (activity.cacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    // Is the cached file still usable?
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.markDownloaded(trackUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Is it stuck in Downloaded status? Mark Cached if
                                    // it's valid.
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.markDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the Boolean returned by doInBackground, and rows are redrawn only when
            // something changed and the task was not cancelled.
            boolean cacheChanged = (Boolean) result;
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; neither action
     * changes any state here.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            String actionName = intent.getAction();
            if ("com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev413647.app993348.SetRingtoneService.ERROR".equals(actionName)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts; LOADED and EXPANDED both install the manager's
     * last playlist with the stored repeat and shuffle modes.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            String actionName = intent.getAction();
            if ("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(actionName)) {
                // Whether the service was on our playlist is decided before the field is replaced;
                // a service with no playlist counts as ours, so it receives the new one.
                boolean wasPlayingCurrentPlaylist
                        = (audioService != null
                            && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newPlaylist = Audio550969_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateRepeatAndShuffleIndicators();
                    // Only a loaded playlist is saved right away and gets a full player-bar
                    // refresh and blink check; an expanded one relies on the manager's
                    // save-after-expanding flag.
                    savePlaylist();
                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (seekTitleBlinker != null) {
                            seekTitleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionName)) {
                // A missing or too old saved file leads to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionName)) {
                boolean wasPlayingCurrentPlaylist
                        = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newPlaylist = Audio550969_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateRepeatAndShuffleIndicators();
                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(actionName)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev413647.app993348.Audio550969.PlaylistManager.broadcast.ERROR"
                    .equals(actionName)) {
                // valueOf throws on a status name it does not know; of the known statuses only
                // ERROR_EXPANDING stops the refresh spinner.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing our playlist, so another playlist's
     * playback never changes this screen. STATE_CHANGED sets the buttons, blinking and seek bar
     * per state and then redraws all rows.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            String actionName = intent.getAction();

            // Ignore if we're not the playing activity.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev413647.app993348.broadcast.STATE_CHANGED".equals(actionName)) {
                String playbackStateStr =
                        intent.getStringExtra("com.mivorio.dev413647.app993348.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (state) {
                    // Preparing shows the pause button early and zeroes the bar while the new
                    // track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopSeekTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped zeroes the bar, shows play, stops blinking and blanks the title
                    // unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopSeekTitleBlink();
                        // Blank the title unless it shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopSeekTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (seekTitleBlinker != null) {
                            seekTitleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app993348.broadcast.POSITION_CHANGED".equals(actionName)) {
                // The position extra defaults to 0, and nothing happens while the seek bar is not
                // looked up.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.mivorio.dev413647.app993348.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev413647.app993348.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String playingText = intent.getStringExtra(
                        "com.mivorio.dev413647.app993348.extra.NOW_PLAYING_TEXT");
                // Blank text shows the "no track" text.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    // While stopped, blank the title unless it shows the "no track" text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                setTrackTitle(playingText);
            } else if ("com.mivorio.dev413647.app993348.broadcast.TRACK_CHANGED".equals(actionName)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev413647.app993348.broadcast.ERROR".equals(actionName)) {
                String errorFromService =
                        intent.getStringExtra("com.mivorio.dev413647.app993348.extra.ERROR_MESSAGE");
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                if (errorFromService != null) {
                    setTrackTitle(errorFromService);
                }
            }
        }
    }

}
