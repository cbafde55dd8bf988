/*
 * Manages one MediaPlayer at a time: each track change releases the old player and builds a new
 * one, and callbacks from a released player are ignored by comparing them with the field. The
 * state goes Stopped, Preparing, then Playing or Paused, and back to Stopped on stop, on error or
 * at the playlist's end. Every change is copied into the held playlist's playerState and
 * broadcast. Commands arrive as start intents, screens read state through the binder, and the
 * static hooks post fresh playlist copies to the main thread.
 */
package com.mivorio.dev413647.app993348;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, one MediaPlayer at a time. The screens
 * bind it (action audio.action.START), drive it with the actions it hands out and follow it
 * through local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Stopped, Playing, Paused}

    private static final String PREFIX = "com.mivorio.dev413647.app993348.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";

    // The running instance, for the playlist managers' static hooks (called on their worker
    // threads).
    private static volatile AudioService running;

    /** Where the next prepared track starts, in ms. The screens reset it on each hand-over. */
    public int resumePosition;

    /**
     * Handed out by onBind, so bound screens call this service's public methods directly.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Bound to the main looper so work posted from the playlist managers' threads runs on the main
     * thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Read only by setPlaylist: when set, handing over a playlist with a valid current index
     * starts that track.
     */
    private boolean autoStart;
    // false after a pause while preparing: the prepared track then waits, paused
    private boolean startWhenPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, so the static hooks only see an instance whose handler is already set.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if still this instance, so a newer service that already registered stays
        // registered.
        if (running == this)
            running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // With no TRACK_INDEX extra the index is -1, which play turns into the current or first
        // track.
        if (getPlayAction().equals(action))
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action))
            previous();
        else if (getNextAction().equals(action))
            next();
        // Commands are not replayed if the process is killed.
        return START_NOT_STICKY;
    }

    /** The manager loaded a playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Runs on the manager's thread and only posts; the service's state is changed on the main
        // thread.
        keepInStep(playlist);
    }

    /** The manager expanded a playlist; it passes the expanded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        keepInStep(playlist);
    }

    private static void keepInStep(final Playlist list) {
        // The volatile field is read once, so the check and the post use the same instance.
        final AudioService service = running;
        if (service == null || list == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.adopt(list);
            }
        });
    }

    // A new copy of the playlist this service holds takes over the track that plays and the
    // state; a copy with tracks replaces the held one.
    private void adopt(Playlist list) {
        // Only a different object that is the same playlist is taken; an unrelated list or the
        // held one itself changes nothing.
        if (playlist == null || playlist == list || !playlist.isSameAs(list))
            return;
        if (currentItem != null) {
            // The track that plays is looked up again in the copy; if it is gone, the copy keeps
            // its own current index.
            int index = list.indexOf(currentItem);
            if (list.isValidIndex(index))
                list.setCurrentIndex(index);
        }
        list.playerState = state;
        // A copy with no tracks still gets the state, but the held playlist is kept.
        if (list.size() > 0)
            playlist = list;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto-start set, its current track starts at once. */
    public void setPlaylist(Playlist list) {
        // The old playlist is told it no longer plays, so screens showing it stop showing a
        // playing state.
        if (playlist != null && playlist != list)
            playlist.playerState = PlaybackState.Stopped;
        playlist = list;
        if (list == null)
            return;
        // The new list reflects the current state at once, even before any track is prepared.
        list.playerState = state;
        if (autoStart && list.isValidIndex(list.getCurrentIndex()))
            prepare(list.getCurrentItem());
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: position and duration can be asked. */
    public boolean hasCurrentTrack() {
        // Preparing and Stopped are excluded, since a player that is not prepared cannot give its
        // position or duration.
        return player != null && (isPlaying() || isPaused());
    }

    /** The track plays from the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared track.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (!hasCurrentTrack())
            return;
        // Broadcast at once with the requested position, without waiting for the seek to finish.
        player.seekTo(millis);
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", millis);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist, the change is dropped, and getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    // The track at index (else the current one, else the first); the paused current track
    // resumes.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: with current index 2, play(-1) plays track 2; if the current index is invalid
        // too, track 0 plays.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // A new track, or any track while stopped, is prepared from scratch. The paused same track
        // resumes in place. The same track while Preparing or Playing only sets the start flag, so
        // an early play after a pause still starts it.
        if (isStopped() || !AudioItem.isSameTrack(item, currentItem)) {
            prepare(item);
        } else if (isPaused()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startWhenPrepared = true;
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        } else {
            // A pause while preparing makes onPrepared leave the track paused instead of starting
            // it.
            startWhenPrepared = false;
        }
    }

    private void stop() {
        // The player is released before the state change, so Stopped is never broadcast while
        // audio can still play.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // A bound service keeps running until its clients unbind, even after stopSelf.
        stopSelf();
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0)
            return;
        // The playlist decides which track is previous; that track is always prepared from the
        // start, even if it is the one already playing.
        playlist.previous();
        prepare(playlist.getCurrentItem());
    }

    private void next() {
        if (playlist == null || playlist.size() == 0)
            return;
        // A manual skip at the playlist's end, where advance returns false, stops playback.
        if (playlist.advance(Playlist.AdvanceReason.MANUAL))
            prepare(playlist.getCurrentItem());
        else
            stop();
    }

    private void prepare(AudioItem item) {
        // Any running track is released first, so its late callbacks fail the mp != player check.
        releasePlayer();
        currentItem = item;
        // Reset for each track, so a pause made during an earlier preparation does not carry over.
        startWhenPrepared = true;
        // Example: an item with an empty title shows its uri as the now-playing text.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(text);

        player = new MediaPlayer();
        // This service is set as listener before any data source, so no callback of the new player
        // is missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed right after setDataSource, which takes its own reference to the
                    // descriptor's range.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so a quick onPrepared always follows it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An unreadable asset, a bad uri or an illegal player state all become a playback
            // error instead of crashing the service.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that was already replaced or released.
        if (mp != player)
            return;
        if (resumePosition > 0)
            mp.seekTo(resumePosition);
        // The resume position is used once: later tracks start at 0 unless a screen sets it again.
        resumePosition = 0;
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    // The playlist says what follows, by its repeat mode and order; at its end playback stops.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // With no playlist, or when advance returns false after a finished track, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            prepare(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a replaced player are swallowed without changing state.
        if (mp == player)
            fail("Media error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    // Stopped first, then ERROR: the screens blank the title on Stopped and show the message.
    private void fail(String reason) {
        // The title is captured before currentItem is cleared, since the error message names the
        // track that failed.
        String title = currentItem != null ? nowPlayingText : "";
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title, reason));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The playlist's copy is updated before the broadcast, so screens that read the playlist
        // on STATE_CHANGED see the new state.
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }
}
