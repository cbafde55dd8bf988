/*
 * Tests AudioService directly, without a screen. setUp builds Audio550968's playlist from
 * resources and gives ShadowMediaPlayer a 1 s media info for each track URI and for every asset.
 * It then creates the service, takes the instance from its binder, and records the service's local
 * broadcasts as short strings in events. Commands go through send(), which calls onStartCommand
 * and idles the main looper so preparation, playback and broadcasts happen before the asserts.
 * complete() moves the clock by the 1000 ms track length, so the current track finishes, and
 * takeEvents() returns the events and clears them.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev413647.app993348.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts rendered as text, e.g. "Playing", "text <title>" or "position 500"; emptied only
     * by takeEvents().
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Built first, because the media infos below are keyed by its track URIs.
        playlist = audio550968Playlist();

        // ShadowMediaPlayer prepares only the data sources it knows: 1 s tracks, prepared at once.
        // An asset is handed over as (FileDescriptor, offset, length): all of them map to "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(1000, 0) gives a 1000 ms duration and a preparation delay of 0, so prepare
        // completes immediately.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
        for (int i = 0; i < playlist.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).uri), new MediaInfo(1000, 0));
        }
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The instance under test is the one the binder refers to, as bound clients would see it.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                if (action.equals("STATE_CHANGED")) {
                    // valueOf then name() round-trips the extra, throwing if it is not a
                    // PlaybackState name.
                    events.add(AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE")).name());
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                } else if (action.equals("POSITION_CHANGED")) {
                    // -1 shows up when the broadcast carries no SEEK_POSITION.
                    events.add("position " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                } else if (action.equals("ERROR")) {
                    events.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    // The only action left here is TRACK_CHANGED.
                    events.add("track");
                }
            }
        }, filter);
        // The receiver is registered before setPlaylist so nothing the service sends from here on
        // is missed.
        service.setPlaylist(playlist);
    }

    // Audio550968's own tracks, as its screen builds them: an asset, a remote file, a live stream
    private Playlist audio550968Playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio550968";
        builder.name = "Audio550968/playlist_993348_413647_550968";
        return builder.addTracks(context, R.array.Audio550968_track_files, R.array.Audio550968_track_titles,
                R.array.Audio550968_track_descriptions, R.array.Audio550968_track_types).build();
    }

    private String title(int index) {
        return playlist.getItem(index).title;
    }

    // As the screens do: startService with the action the service hands out
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // A trackIndex below zero sends the action with no TRACK_INDEX extra, as pause, stop, next
        // and previous need.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Always startId 1; the tests only look at the broadcasts and state that follow.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeEvents() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    // Plays the current track to its end
    private void complete() {
        // 1000 ms is the duration every registered media info reports, so the track reaches its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 2);
        // Starting a track announces the track, then its text, then Preparing and Playing.
        assertEquals(Arrays.asList("track", "text " + title(2), "Preparing", "Playing"), takeEvents());
        assertEquals(title(2), service.getNowPlayingText());
        assertEquals(playlist.getItem(2).uri, service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        // Play after pause resumes the same track rather than restarting it.
        send(service.getPlayAction(), 2);
        // The looper is idled so the POSITION_CHANGED broadcast for 500 is delivered before the
        // check.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Paused", "Playing", "position 500"), takeEvents());
        assertEquals(500, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), takeEvents());
        // After stop the service reports no duration, -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        // Next from index 0 goes to index 1 and previous returns to 0, with playback continuing.
        send(service.getNextAction(), -1);
        assertEquals(title(1), service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(title(0), service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsRepeatModeAndOrder() {
        // With the repeat mode the playlist starts with, track 1 ends and 2 follows; when 2, the
        // last, ends, playback stops.
        send(service.getPlayAction(), 1);
        complete();
        assertEquals(title(2), service.getNowPlayingText());
        complete();
        assertTrue(service.isStopped());

        // ONE_TRACK replays track 1 when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        complete();
        assertEquals(title(1), service.getNowPlayingText());

        // ALL_TRACKS wraps from the last track, index 2, to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        complete();
        assertEquals(title(0), service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // under SHUFFLE with repeat OFF each track plays once, then playback stops
        send(service.getStopAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // The current index is set to 1 before shuffling, and playback then starts at track 1.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        send(service.getPlayAction(), 1);
        // Drops the events for track 1 itself, so only the tracks that follow are counted.
        takeEvents();
        complete();
        complete();
        complete();
        List<String> texts = new ArrayList<>();
        for (String event : takeEvents()) {
            if (event.startsWith("text ")) {
                texts.add(event);
            }
        }
        // Three completions: tracks 0 and 2 each play once in some order, and the third completion
        // stops playback.
        assertEquals(2, texts.size());
        assertTrue(texts.containsAll(Arrays.asList("text " + title(0), "text " + title(2))));
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableSourcesGiveError() {
        // a remote file the server does not give: the player never prepares and reports an I/O error
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(1).uri), new MediaInfo(1000, -1));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each player the service creates, so the test can raise an error
        // on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        send(service.getPlayAction(), 1);
        // An unknown error with an I/O extra, as a failed network read would report.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = takeEvents();
        // The service must stop first, then broadcast an error naming the track.
        assertEquals("Stopped", seen.get(seen.size() - 2));
        assertTrue(seen.get(seen.size() - 1).startsWith("error Cannot play " + title(1)));

        // an asset that is not there
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio550968", "Audio550968/playlist").addTracks(
                new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"ASSET"}).build());
        send(service.getPlayAction(), 0);
        seen = takeEvents();
        assertTrue(seen.get(seen.size() - 1).startsWith("error Cannot play Missing"));
        assertTrue(service.isStopped());
    }

    @Test
    public void reloadedPlaylistKeepsThePlayingTrack() {
        send(service.getPlayAction(), 1);
        Playlist reloaded = audio550968Playlist();
        // A playlist loaded while track 1 is playing replaces the service's playlist.
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        // The new playlist takes over the playing index and the Playing state.
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playerState);
    }
}
