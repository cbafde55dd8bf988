/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, previous, next, shuffle and repeat choices to a bound AudioService
 * by starting it with action intents. Local broadcasts carry state back: the player reports state,
 * position, now-playing text and errors, and a playlist manager service reports when a list has
 * been loaded, expanded or saved, after which the activity adopts the staged list and hands it to
 * the player. Shuffle and repeat modes are kept in shared preferences and copied onto every list
 * the screen builds or adopts. Row context menus set a track as ringtone, notification or alarm
 * sound through a write-settings and storage permission chain, share it, show its info in a dialog
 * filled by background tasks, or drive the audio cache. onStart binds the player and registers
 * receivers, and onStop undoes each of those steps, so the two must stay paired.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * The class is its own click listener for the control bar and the adapter's row-click and
 * row-context-menu listener, so all button and row events arrive here.
 */
public class Audio551002
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
  private static boolean enabled = true;
  /**
   * One checker is shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
   * the player's now-playing text may replace it, and it is saved and restored across recreation.
   */
  private String statusText;
  /**
   * Set when the player connection arrives and cleared in onDestroy. Nearly every control path
   * checks it for null, because taps can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is read from the live view in
   * onSaveInstanceState and applied again after the description is set, so a rotation keeps the
   * reader's place.
   */
  int trackInfoScrollY;
  /**
   * The track-info fields hold what dialog 2 displays and are saved in the bundle.
   * populateTrackInfo sets artist, album and year to empty strings, so after it runs those three
   * sections are hidden.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info is being looked up, or null when no lookup is pending. It is saved under
   * GettingTrackInfo, so a recreated screen knows a lookup was under way.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoHolder pendingInfoTask;
  /**
   * volatile makes a write from any thread visible to the others. A live-stream URI equal to this
   * value skips the metadata lookup and shows empty info at once.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources can be expanded by the playlist manager. The list is then loaded
   * from and saved to the JSON file through that service instead of being built directly from
   * resources.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the list and the player exist. Whichever of
   * onServiceConnected or refreshPlaylistView acts on it resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Set when the system retains state for a configuration change and cleared again in the next
   * onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item; null before the options menu exists or when the refresh action was removed
   * from it.
   */
  private MenuItem refreshItem;
  /**
   * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
   * replay it.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh action; it is set true for expandable lists.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheListener cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means no app label index has been chosen yet; onCreate then takes the default index from
   * AppLabels.
   */
  int appNameId = -1;
  /**
   * Sound request waiting on a permission, with -1 meaning none. The codes are the context menu
   * groups: 1 ringtone, 2 notification, 3 alarm. Both fields carry the choice across the system
   * settings screen and the runtime permission dialog, and each end of that chain resets them to
   * -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Colour filters for the control bar. Both start equal and applyThemeColors replaces them:
   * normalTint goes to play, pause, prev, next and the labels, and activeTint to the shuffle and
   * repeat indicators.
   */
  private int normalTint = -536870913;
  private int activeTint = -536870913;
  /**
   * serviceBound is true from connection until unbind or disconnect. bindRequested marks a
   * bindService call whose connection may not have arrived yet; onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate the context menu entries; each is checked both when the menu is built and
   * again when an entry is handled.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotificationSound = true;
  private boolean canSetAlarmSound = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  /**
   * The no-argument Handler uses the looper of the thread that creates the activity, the main
   * thread, so runnables posted to it touch views safely.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 when absent. It is reset after the first
   * attempt to use it, so it is tried at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the player service and reconciles this screen's list with the one the service already
   * holds, then runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service object is taken from the binder's reference. If that reference yields null,
      // audioService stays null and the guarded steps below are skipped.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshControls();
      // A service already paused on this list makes the time label blink, the same cue the Paused
      // broadcast gives.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist current = audioService.getPlaylist();
        // A non-empty service list that matches this one is adopted, so screen and service share
        // one list object with its current index. A non-empty list that does not match is left
        // untouched and keeps playing.
        if (current != null && current.size() != 0)
        {
          if (playlist.isSameAs(current))
          {
            playlist = current;
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(current);
            }
          }
        }
        else
        {
          // An empty or missing service list is replaced by this screen's list; the resume
          // position is zeroed and autostart turned off, so binding alone starts nothing.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoStart(false);
        }
        // autoPlayTrack takes priority over autoPlayPending; when it runs, both requests are
        // consumed.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Runs even without a list or service, so the indicators reflect the stored preferences
      // after every connection.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // cacheBound follows the connection; on disconnect cacheListener is dropped as well, since
      // it belongs to the lost service.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // switchTo runs before loadIfUncached, so the load request reaches the service after it has
      // switched files.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.loadIfUncached("Audio551002_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheListener = null;
    }
  };

  // Toggles the current time label to make it blink while paused.
  private BlinkController progressBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // The label is looked up lazily elsewhere, so the blinker does nothing until it exists.
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          // INVISIBLE keeps the label's space, so the
          // neighbouring controls don't shift while it blinks.
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag flips on each run, so successive runs alternate between hidden and shown.
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the player once a second while it plays: it sets the seek bar and time label, then
   * re-posts itself on the seek bar. The chain ends by itself when playback stops, and
   * refreshControls starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getCurrentPosition();
        // A position of -1 means the player has none; the label then shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // Re-posting only while playing keeps a paused or stopped player from being polled.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text for one track. Example: title Song, artist A, no album, year 1999 gives Song
   * (A, 1999); with a shareable URI u it becomes Song (A, 1999) u, which is then put into the
   * listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details follow artist, album, year order, separated by commas, using only those present.
        // Album and year alone give Title (Album, 1999); year alone gives Title (1999).
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        // When the item has a URI it follows the title after one space. With an empty title the
        // text is the URI alone, and with neither the result is empty.
        text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // Without a title only a non-empty URI is used, whether or not it counts as shareable.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // Nothing to name stays empty, so the caller falls back to the app label.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Last step before setting a sound. It records the request, then either asks for
   * WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the system says one is due, or,
   * if the grant is already held, sets the sound at once. When it asks, onRequestPermissionsResult
   * completes the request with the same code.
   */
  private void ensureStoragePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any other button drops the pending request.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              // The dialog answers later, so the code is read from pendingRequestCode, which still
              // holds this request unless a newer one replaced it.
              ActivityCompat.requestPermissions(Audio551002.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
              return;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Request codes map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
    // (alarm), the values getSoundTypeLabel accepts. Example: the alarm entry, code 3, calls
    // setItemAsSound(index, 4).
    switch (requestCode)
    {
    case 1:
      setItemAsSound(trackIndex, 1);
      break;
    case 2:
      setItemAsSound(trackIndex, 2);
      break;
    case 3:
      setItemAsSound(trackIndex, 4);
      break;
    default:
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, passing maxAge in the
   * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts
   * that answer it.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.action.LOAD", null, this, Audio551002_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME", "Audio551002_playlist.json");
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the dialog fields from a lookup. Info with data puts the stream's current song two line
   * breaks below the item title and lists status, current and unique listeners, peak, maximum and
   * bitrate on separate lines. The empty-info object, compared by identity, gives the item title
   * alone. Example: item Radio with song Tune gives Radio, a blank line, then Tune.
   */
  private void populateTrackInfo(AudioItem item, TrackInfo info)
  {
    String shoutcast;
    if (info != null && info != TrackInfo.empty())
    {
      String separator = System.getProperty("line.separator");
      // An empty song title leaves the item title alone, without the line breaks.
      trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    }
    else
    {
      trackTitle = item.title;
      shoutcast = "";
    }
    trackShoutcast = shoutcast;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Clears the pending lookup first, so saved state no longer records one, then on the handler
   * closes progress dialog 3, fills the fields, resets the scroll and opens info dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo info)
  {
    pendingInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards the progress dialog, so the next showDialog(3) builds a new one
          // and runs onPrepareDialog again.
          removeDialog(3);
          populateTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNotLastBadHtml(item.uri);
        }
      });
    }
  }

  /** A lookup's result; null (the lookup failed) ends in the unable_to_get_track_info toast. */
  static void showTrackInfo(Audio551002 activity, AudioItem item, TrackInfo info)
  {
    if (info != null)
    {
      activity.showTrackInfo(item, info);
      return;
    }
    // Failure path: the pending state is cleared at once, and the follow-up runs later on the
    // handler.
    clearTrackInfoState(activity);
    activity.handler.post(new PendingClearRunnable(activity));
  }

  /** No lookup is pending any more. */
  static void clearTrackInfoState(Audio551002 activity)
  {
    activity.pendingInfoTask = null;
    activity.pendingItem = null;
  }

  /** New info opens scrolled to the top. */
  static void resetTrackInfoScroll(Audio551002 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  /**
   * Gives static code access to the private updateTrackInfoViews.
   */
  static void updateTrackInfoViews(Audio551002 activity)
  {
    activity.updateTrackInfoViews();
  }

  /**
   * SEQUENTIAL shows the shuffle icon in activeTint and SHUFFLE uses normalTint, the main control
   * colour, while keeping whatever drawable the button already shows. Any other order falls back
   * to the icon in activeTint.
   */
  private void updateShuffleIndicator(Playlist.PlaybackOrder order)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button == null) {
      return;
    }
    int color;
    switch (order)
    {
    case SEQUENTIAL:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = activeTint;
      break;
    case SHUFFLE:
      color = normalTint;
      break;
    default:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies an order to this screen's list and to the player's list, saves it under PLAYLIST_MODE
   * and toasts the message when there is one.
   */
  private void setShuffleMode(Playlist.PlaybackOrder order, String message)
  {
    if (playlist != null)
    {
      playlist.playbackOrder = order;
      // Turning shuffle on reshuffles the list each time.
      if (order == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist current;
    if (audioService != null) {
      current = audioService.getPlaylist();
    } else {
      current = null;
    }
    if (current != null)
    {
      current.playbackOrder = order;
      // The player's list is shuffled on its own only when there is no screen list or the two
      // lists hold different tracks.
      if (order == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !current.hasSameTracks(playlist))) {
        current.shuffle();
      }
    }
    updateShuffleIndicator(order);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", order.name());
        // commit writes synchronously and returns only after the value is stored.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon in activeTint, ONE_TRACK the repeat-one icon in normalTint, and
   * ALL_TRACKS the repeat icon in normalTint. Any other mode falls back to the repeat icon in
   * activeTint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view == null) {
      return;
    }
    int color;
    switch (mode)
    {
    case OFF:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = activeTint;
      break;
    case ONE_TRACK:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = normalTint;
      break;
    case ALL_TRACKS:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      color = normalTint;
      break;
    default:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      return;
    }
    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * The player gets the mode first, then this screen's list, then the indicator, and the mode is
   * saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // OK and Cancel share one listener, which tells them apart by its which argument. Back or a
    // touch outside the dialog goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only when the service is playing this screen's playlist. Exactly one of play and
    // pause is visible.
    boolean showPause = playing && isPlayingCurrentPlaylist();
    // Buttons are looked up lazily and cached in fields, so the method works before and after
    // onCreate has found them.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isFileCached(String fileName)
  {
    // A file counts as cached only when the cache service is bound, the name is non-empty and a
    // file exists at the service's path for that name; any missing piece gives false.
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isNotLastBadHtml(String url)
  {
    // True when url is non-null and differs from lastBadHtml. A null lastBadHtml therefore matches
    // no URI.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Used when writing system settings is not yet allowed. After confirmation the user goes to the
   * system MANAGE_WRITE_SETTINGS screen for this package; request code 50 returns control through
   * onActivityResult, which continues with the storage step using the pending fields.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev413647.app993348"));
          startActivityForResult(intent, 50);
          return;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded list to the player while keeping its place. If the player's
   * list differs from the screen's but matches the new one, the new list's current index is moved
   * to the track the player reports. A player list that matches neither returns early and keeps
   * playing. In every other case the player gets the new list, marked with the player's state.
   */
  private void syncPlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.ensureLoaded();
        if (!current.isEqualTo(playlist))
        {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The player list's own index is trusted unless it is -1 or no longer points at the
          // track the player reports as current; then the track is searched in the new list by
          // item, then by URI.
          if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one outside the new list leaves the new list's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
        // One Toast is reused, so rapid messages replace each other instead of queueing.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void applyThemeColors(int color)
  {
    // -1 means no colour was supplied, so the toolbar theme's text colour is used when that theme
    // resolves; otherwise normalTint keeps its earlier value.
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        normalTint = color;
      }
    }
    else
    {
      normalTint = color;
    }
    // activeTint starts equal to normalTint and becomes the theme's secondary text colour derived
    // from it when the toolbar theme resolves.
    activeTint = normalTint;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalTint);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(normalTint);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(normalTint);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(normalTint);
    }
  }

  /**
   * Checks run in order: external storage mounted, a list present, a valid index, not a live
   * stream, and for ringtones a phone. Each failure shows a long toast and stops. Success starts
   * SetRingtoneService with the item, the list's folder and the sound type.
   */
  private void setItemAsSound(int trackIndex, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone, type 1, needs telephony; notification and alarm sounds are allowed
          // without it.
          if (!hasPhoneService() && soundType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev413647.app993348.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev413647.app993348.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Makes index current. If the adapter has a row there and the player exists, the player gets
   * this list and is started with its play action and TRACK_INDEX; otherwise only the current
   * index changes.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes the next refreshControls take the player's now-playing text for
      // the title.
      titleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        // bindRequested stops onStart from issuing a second bind
        // before the connection arrives.
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // When already bound, the controls are redrawn now; otherwise the connection callback
      // redraws them.
      refreshControls();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Valid sound types are 1 ringtone, 2 notification and 4 alarm. Any other value throws
   * IllegalArgumentException, so every caller must pass one of those three.
   */
  private String getSoundTypeLabel(int soundType)
  {
    int label;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        label = R.string.ringtone;
        break;
      case 2:
        label = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      label = R.string.alarm_sound;
    }
    return getString(label);
  }

  private void setTrackTitle(String text)
  {
    // statusText is updated even when the label is missing, so the saved state and the no_track
    // checks follow the intended title.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Stages a new list built with the stored shuffle and repeat modes with the manager, then asks
   * the manager service to expand it from the four track resource arrays and save it to the JSON
   * file. The refresh progress starts now; PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED
   * or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551002_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio551002/playlist_993348_413647_551002";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playbackOrder = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio551002_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551002_track_files);
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551002_track_titles);
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551002_track_descriptions);
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551002_track_types);
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME", "Audio551002_playlist.json");
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current list, then scrolls to the
   * row savePlaylistState stored under listIndex. With both list and player present, a pending
   * autoplay is tried once.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551002));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        // Autoplay runs when the service is stopped, or when it is paused on a different
        // playlist. With && binding tighter, a paused service on this same list never restarts.
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrack);
        }
        // autoPlayTrack is cleared even when the condition declined to play, so it is attempted
        // only once.
        autoPlayTrack = -1;
      }
      else
      {
        // Without a pending request the method ends here, leaving autoPlayPending false.
        if (!autoPlayPending) {
          return;
        }
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // A named preference file that any screen opening it by this name shares, unlike
    // getPreferences, whose file belongs to this activity class alone.
    return getSharedPreferences("com.mivorio.dev413647.app993348.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
   * stored name that is not a RepeatMode constant. Since the read yields OFF when nothing is
   * stored, the fallbacks to the list, the player and OFF run only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default; the list and
   * player fallbacks run only without a preferences object.
   */
  private Playlist.PlaybackOrder getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.PlaybackOrder order;
    if (preferences != null) {
      order = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    } else {
      order = null;
    }
    if (order == null)
    {
      if (playlist != null) {
        return playlist.playbackOrder;
      }
      if (audioService != null) {
        return audioService.getPlaybackOrder();
      }
      order = Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Stores the first fully visible row under listIndex, plus the list's player state and current
   * index, in this activity's own preferences. It runs on pause and before a refresh, and saves
   * nothing before the layout manager exists.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      // When no row is fully visible, as with an empty list, 0 is stored.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // The lists are compared with isSameAs, so two separate list objects can still count as the
    // same playlist.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Below API level M no runtime grant is needed to write system settings, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as having a phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showRefreshProgress()
  {
    // Expanding the refresh item's action view shows the progress. Before the menu exists,
    // progressWhenReady records the request for onCreateOptionsMenu.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void hideRefreshProgress()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Redraws the control bar from the player. When it plays this screen's list, the bar is enabled
   * with the track's duration as its maximum, position and both times are written, polling starts
   * while playing and user drags seek. Otherwise everything resets to the no-track look, blinking
   * stops and the rows are redrawn.
   */
  private void refreshControls()
  {
    // Looked up fresh each call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title takes the player's text only when the label is not cached, no text was set,
          // or it still shows no_track, so an error or blank set by a broadcast is not
          // overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          // A duration of -1 shows 0:00, like an unknown position.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags act; setProgress calls made by this class pass fromUser false and
            // never seek.
            if (fromUser && audioService != null)
            {
              // The label follows the drag even if the player has since moved to another list;
              // only the seek is withheld.
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist()
  {
    // The list is staged with the manager first, then the SAVE action is started for the JSON
    // file.
    Intent intent = new Intent("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.action.SAVE", null, this, Audio551002_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME", "Audio551002_playlist.json");
    Audio551002_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    // Started by the Paused broadcast and when a paused player is found on connect or load.
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  private void stopBlinking()
  {
    // Stopping also forces the label visible, so it is never left hidden mid-blink; nothing
    // happens before the label has been looked up.
    if (progressBlinker != null && currentTimeView != null)
    {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    // Both indicators are drawn from the stored preferences, not from the list or player.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onTrackClicked(int position)
  {
    // Negative positions are ignored, so no play request is sent for them.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Menu groups encode the action, 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and
    // each item id carries the row position, which onContextItemSelected decodes.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // The info entry appears only when the row has an item; the sound and share entries depend
        // on the capability flags.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setItemAsSound.
      if (canSetRingtone && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio551002_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the return from the write-settings screen. With the grant now present and a
    // request pending, the storage step follows; without it the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    // Routes control-bar taps. Shuffle toggles between its two orders, and repeat cycles OFF,
    // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands the player this list first, so the index sent refers to the right list.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Without a list, index 0 is sent.
        intent.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the player is on another list, prev and next only move this list's selection and
      // redraw the rows; nothing starts playing.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
      {
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // -1 is not a track position, so the item is left to the superclass. For every other group the
    // item id carries the playlist index set in onCreateTrackContextMenu.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 stores the track and opens progress dialog 3; its onPrepareDialog starts the lookup.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          selected.trackType.isLiveStream();
          pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    // For groups 1 to 3 the write-settings step comes first when that grant is missing, then the
    // storage step.
    switch (groupId)
    {
    case 1:
      if (canSetRingtone)
      {
        if (canWriteSettings()) {
          ensureStoragePermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      return true;
    case 2:
      if (canSetNotificationSound)
      {
        if (canWriteSettings()) {
          ensureStoragePermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      return true;
    case 3:
      if (canSetAlarmSound)
      {
        if (canWriteSettings()) {
          ensureStoragePermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      return true;
    case 4:
      if (canShare)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            String description = describeItem(selected);
            // An empty description falls back to the listening_to text with the app label.
            String text = description.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appNameId)) : description;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    // Download then play: a PendingIntent for the player's PLAY action, carrying the row index,
    // list id, manager prefix, title and a PendingIntent that reloads the saved list, goes to the
    // cache service to fire later. A bound cache service is called directly; otherwise a DOWNLOAD
    // intent carries the same PendingIntent.
    case 11:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream())
        {
          // The system matches PendingIntents by request code and intent while ignoring extras, so
          // the request code is what keeps two otherwise equal play intents apart.
          int requestCode = RequestCodeGenerator.next();
          Playlist current = playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.mivorio.dev413647.app993348.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev413647.app993348.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
          if (current != null) {
            playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_ID", current.id);
          }
          playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_MANAGER_PREFIX", Audio551002_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev413647.app993348.extra.TITLE", title);
          }
          Intent loadIntent = Audio551002_PlaylistManager.createLoadIntent(this, "Audio551002_playlist.json");
          playIntent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          if (audioCacheService != null)
          {
            audioCacheService.download(selected.uri, false, true, service);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mivorio.dev413647.app993348.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY_INTENT", service);
            startService(downloadIntent);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      return true;
    // Group 12 downloads only, with AUTOPLAY false in the fallback intent.
    case 12:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream())
        {
          if (audioCacheService != null)
          {
            audioCacheService.downloadFile(selected.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev413647.app993348.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", selected.uri);
          downloadIntent.putExtra("com.mivorio.dev413647.app993348.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
      }
      return true;
    case 13:
      // Cancelling needs a bound cache service; without one the entry does nothing.
      if (playlist != null && audioCacheService != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          audioCacheService.cancelDownload(selected.uri);
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only when the player is on this list and the chosen row is its current
      // track.
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.resumePosition = 0;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17:
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.resumePosition = 0;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    case 18:
      // Restart from zero: for the playing row the player seeks to 0. With the cache bound, the
      // track's stored progress is set to 0 in either case, and the rows are redrawn when anything
      // changed.
      if (audioService != null && playlist != null)
      {
        boolean changed = false;
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.resumePosition = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getTrackId(itemId), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.updateProgress(playlist.getTrackId(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19:
      // A bound cache service deletes the file directly; otherwise a DELETE intent is sent to the
      // cache service.
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(selected.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev413647.app993348.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev413647.app993348.extra.FROM_URI", selected.uri);
          startService(deleteIntent);
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Inflates the control bar from a ViewStub, wires the buttons and the list, restores track
    // info and menu state from a saved bundle, reads the AutoPlayTrack extra, then obtains a
    // playlist.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio551002_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout instead of
      // taking the stub's id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    // Fixed size lets RecyclerView skip relayout of itself when only row contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppLabels.getDefaultIndex(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A lookup saved in the bundle counts as restoring info, which sets the load's maxAge to 0
      // below.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is already loading, no new load starts and the list arrives by broadcast.
    if (!Audio551002_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio551002_track_types, R.array.Audio551002_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // maxAge is one day normally, and 0 when a track info dialog is being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A non-expandable list is built directly from the four resource arrays, with the stored
        // modes, and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551002/playlist_993348_413647_551002";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio551002_track_files, R.array.Audio551002_track_titles, R.array.Audio551002_track_descriptions, R.array.Audio551002_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.playbackOrder = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a first start during a load the flags are computed from resources; after recreation
      // they came from the bundle.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio551002_track_types, R.array.Audio551002_track_files);
      }
      if (Audio551002_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors for the theme's colours; onToolbarSwatchReady can repaint the bar
    // later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows track info from an inflated view kept in trackInfoView; OK or cancel clears
    // showingTrackInfo, so saved state no longer reports it open. Dialog 3 is an indeterminate
    // progress dialog.
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling stops the running lookup and removes the dialog; with no task yet, nothing
          // is cleared.
          if (pendingInfoTask != null)
          {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With showShareAction the share item always shows on the bar; otherwise it is removed.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh action stays only for expandable lists, and a progress request made earlier is
    // replayed now that the item exists.
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The lookup task is cancelled and references dropped, so a late result finds no pending item.
    if (pendingInfoTask != null)
    {
      pendingInfoTask.cancel(true);
      pendingInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    // Repeat entries apply only with a list present and otherwise fall to the superclass. Shuffle
    // entries apply the mode but still report unhandled, so the superclass also receives them.
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before the list is replaced, so refreshPlaylistView can
      // return to it.
      savePlaylistState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // Share text prefers the player's now-playing text, unless it is no_track, followed by a
      // shareable URI. Without a player track the list's current item is described; with nothing,
      // the listening_to text with the app label is used.
      String text = "";
      if (audioService != null && audioService.hasCurrentTrack())
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.hasShareableUrl())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appNameId)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // List position and current track are saved each time the screen leaves the foreground.
    savePlaylistState();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs each time a managed dialog is shown: dialog 2 is refilled from the fields and dialog 3
    // starts the lookup for pendingItem, so showing dialog 3 is what launches a lookup, including
    // after recreation.
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      updateTrackInfoViews();
    }
    else if (id == 3) {
      startTrackInfoLookup();
    }
  }

  /** Fills dialog 2's views from the track fields. */
  private void updateTrackInfoViews()
  {
    {
      // Each of the five info sections is shown only when its text is non-empty.
      // Otherwise its heading, divider and text are all set to GONE.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title text instead.
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        if (trackAlbum != null && trackAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        if (trackYear != null && trackYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        if (trackShoutcast != null && trackShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        if (trackDescription != null && trackDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posting runs the scroll after the new text is laid out; ScrollView.scrollTo clamps
            // to the content height, so scrolling earlier could stop short.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
   * Picks the lookup for pendingItem. Live streams get a MetadataTask on the URI unless it equals
   * lastBadHtml, when empty info shows at once; assets get an AssetInfoTask on a descriptor opened
   * from the app's assets; other tracks get a StreamInfoTask on the URI. Results return through
   * the callback objects.
   */
  private void startTrackInfoLookup()
  {
    {
      AudioItem item = pendingItem;
      if (item != null)
      {
        if (item.trackType.isLiveStream())
        {
          if (isNotLastBadHtml(item.uri))
          {
            pendingItem = item;
            MetadataCallback callback = new MetadataCallback(this, item);
            MetadataTask task = new MetadataTask(callback);
            pendingInfoTask = task;
            task.execute(item.uri);
            return;
          }
          showTrackInfo(item, TrackInfo.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback callback = new TrackInfoCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(callback);
          pendingInfoTask = task;
          try
          {
            String uri = item.uri;
            // A playlist still loading (as after a rotation) has no folder yet.
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty folder gives
            // a.mp3.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            // Pending state is cleared before the failure runnable is posted, so saved state no
            // longer records this lookup.
            e.printStackTrace();
            pendingInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new AssetFailureRunnable(this, item));
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(callback);
        pendingInfoTask = task;
        task.execute(item.uri);
        return;
      }
      // With no pending item the clearing runnable is posted, so the progress dialog does not wait
      // for a lookup that never starts.
      if (handler != null) {
        handler.post(new PendingClearRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
    // is shown; repeat defaults to the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checked = subMenu.findItem(checkedId);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 complete the sound request with the remembered index, mapping 3 to alarm type 4
    // as ensureStoragePermission does; a denial does nothing. Other codes go to the superclass.
    switch (requestCode)
    {
    case 1:
      // grantResults can be empty when the request is interrupted, so length is checked before
      // reading the first entry.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setItemAsSound(pendingTrackIndex, 1);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setItemAsSound(pendingTrackIndex, 2);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setItemAsSound(pendingTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is reset afterwards in every case, granted or not.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are refreshed on return, and only for the EXPANDED and SAVED statuses.
    if (playlistExpandable)
    {
      AdHelper.refresh();
      // On return to the screen, an expanded-but-unsaved list is expanded again and a saved one is
      // reloaded, at most one day old.
      PlaylistStatus status = Audio551002_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept for a configuration change; onPause clears the flag
    // again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saves the lookup in progress, the info dialog's fields and scroll, the menu flags and the
    // status text. onCreate reads the same keys back, so a key renamed here must also be renamed
    // there.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the key
    // is absent and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    // Binds the player once per start, since bindRequested blocks a repeat, and registers the
    // three local receivers only when not already registered, then redraws the controls.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev413647.app993348.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; binding does not call onStartCommand, so
      // nothing plays from binding alone.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993348.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev413647.app993348.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev413647.app993348.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev413647.app993348.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev413647.app993348.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // Local broadcasts reach only receivers in this app process, registered through this
        // manager.
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev413647.app993348.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio551002_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindRequested)
    {
      // unbindService is called for a bind still pending too, and both flags reset so onStart
      // binds again.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped, so the next start looks them up again.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 means no swatch colour, so the bar keeps its background. The foreground
    // goes to applyThemeColors, where -1 likewise means the theme's colour.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev413647.app993348.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev413647.app993348.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the staged list with
   * the stored modes, sync it with the player and redraw; LOADED also saves the list, redraws the
   * controls and may start blinking, while EXPANDED hides the progress. NOT_LOADED falls back to
   * expanding from resources.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean syncService = true;
      if ("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the list is replaced: the player gets the new list only if it exists and
        // holds no list or one matching the old screen list. Example: a player holding another
        // screen's list gives false and is left alone.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getShuffleMode();
        // getCurrentPlaylist hands over the staged list. When it yields null the broadcast
        // changes nothing on screen.
        Playlist loaded = Audio551002_PlaylistManager.getCurrentPlaylist();
        // getCurrentPlaylist hands over the staged list; when it yields null, nothing on screen
        // changes.
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylist();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshControls();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same test as for LOADED, again made against the list the screen held before this
        // broadcast.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getShuffleMode();
        Playlist expanded = Audio551002_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshProgress();
        return;
      }
      if (!"com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev413647.app993348.Audio551002.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only an ERROR_EXPANDING status changes the screen, by hiding the refresh progress.
        String status = intent.getStringExtra("com.mivorio.dev413647.app993348.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshProgress();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Registered in onStart for the player's state, position, now-playing, track and error
   * broadcasts.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every event is ignored while the player is not on this screen's list.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev413647.app993348.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.STATE");
        intent.getIntExtra("com.mivorio.dev413647.app993348.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing takes the title from the player, shows pause, stops blinking and zeroes the
        // position display.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // Stopped resets the progress, shows play and blanks the title unless it already shows
        // no_track.
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshControls();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // The rows are redrawn after any state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev413647.app993348.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev413647.app993348.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev413647.app993348.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track; a stopped player blanks incoming text unless the
        // label shows no_track.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev413647.app993348.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev413647.app993348.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title when one is supplied.
        String message = intent.getStringExtra("com.mivorio.dev413647.app993348.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the player and the cached files.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Activity whose list, player and cache service the task reads.
     */
    Audio551002 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Walks the list off the UI thread and stops early on cancel. Returns whether any cache
      // state changed.
      Playlist current = activity.playlist;
      boolean changed = false;
      if (current != null && activity.audioCacheService != null)
      {
        // With caching off, keepCached is false, so every cached item is marked not downloaded and
        // DOWNLOADED items are reset to NONE.
        boolean keepCached = CachePolicy.isCachingEnabled();
        boolean canDownloadNow = CachePolicy.canDownloadNow();
        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the player is on another list, the empty item is used as the playing item.
          AudioItem playing = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isPlayingTrack = track.matches(playing);
              if (activity.audioCacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  // A cached item stays cached only while caching is on and its file still exists.
                  if (!(keepCached && activity.isFileCached(cacheItem.fileName)))
                  {
                    activity.audioCacheService.markDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (keepCached && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.markDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A QUEUED item starts downloading only when the policy allows it now and the
                // track is downloadable and not live.
                if (canDownloadNow && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadFile(track.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingTrack))
                {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused.
              if (isCurrentPlaylist && isPlayingTrack)
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A current track neither playing nor paused keeps its state; continue skips the
                  // update.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only file states are checked; playing states are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (activity.audioCacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if (keepCached && activity.isFileCached(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.markDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.markDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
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
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only for an uncancelled run that changed something.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
