/*
 * Runs the three player screens under Robolectric against the stub content server, through
 * HostedScreen, which launches a screen together with AudioService and its playlist manager and
 * settles their pending work. Each test launches a screen, acts on it through taps, clicks, menus
 * and looper time, and checks both the screen's rows, labels and toasts and the service's state.
 * opensListsAndPlaysTrack2 is the common opening: list the tracks, play the second one, pause, and
 * see the time blink. The server is started before and stopped after every test, after the host
 * has been closed.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.mivorio.dev413647.app993348.stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The three player screens, each run with AudioService and its playlist manager (HostedScreen). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The base of the stub server's URIs on its default port; track URIs in the assertions are
     * built from it.
     */
    private static final String SERVER = "http://localhost:18093/";

    private final StubServer server = new StubServer(StubServer.configuredContent());
    private final HostedScreen host = new HostedScreen(1000);

    @Before
    public void startServer() throws Exception {
        server.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // The host is closed before the server stops.
        host.close();
        server.stop();
    }

    /**
     * Each row's text as the screen shows it: "title | description", with "> " in front of the
     * marked current track.
     */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < HostedScreen.rowCount(screen); i++)
            rows.add(HostedScreen.row(screen, i));
        return rows;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Settling after the click lets the service and the screen finish reacting before the
        // caller checks either.
        host.settle();
    }

    /** Opens screen, taps its second track and checks that the service plays it and the screen follows. */
    private Activity opensListsAndPlaysTrack2(Class<? extends Activity> type, String title, List<String> rows, String track2Uri) {
        // No intent extras, so nothing plays until the tap below.
        Activity screen = host.launch(type, null);
        assertEquals(title, screen.getTitle());
        assertEquals(rows, rows(screen));
        // The middle label shows the action that is available, "Play" while nothing plays and
        // "Pause" while a track plays.
        assertEquals(Arrays.asList("Shuffle", "Previous", "Play", "Next", "Repeat"), HostedScreen.buttons(screen));

        HostedScreen.tap(screen, 1);
        host.settle();
        assertEquals(track2Uri, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
        // The title is the row text before " |", for example "Bell" from "Bell | A one-second bell
        // from the content server.".
        String track2 = rows.get(1).substring(0, rows.get(1).indexOf(" |"));
        assertEquals(track2, HostedScreen.text(screen, R.id.track_title));
        assertEquals("> " + rows.get(1), HostedScreen.row(screen, 1));
        assertEquals(Arrays.asList("Shuffle", "Previous", "Pause", "Next", "Repeat"), HostedScreen.buttons(screen));
        // The seek bar text ends with "/1000", and the total time shows "0:01".
        assertTrue(HostedScreen.seekBar(screen).endsWith("/1000"));
        assertEquals("0:01", HostedScreen.text(screen, R.id.time_total));

        click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(Arrays.asList("Shuffle", "Previous", "Play", "Next", "Repeat"), HostedScreen.buttons(screen));
        // the time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // 500 ms of looper time must change the paused time view's visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        return screen;
    }

    @Test
    public void audio550968OpensPlaysAndStepsThroughItsTracks() {
        Activity screen = opensListsAndPlaysTrack2(Audio550968.class, "Playlist One", Arrays.asList(
                "Tone A4 | A half-second 440 Hz tone shipped with the app.",
                "Bell | A one-second bell from the content server.",
                "Live tones | The content server's live station, playing its tones one after another."),
                SERVER + "bell.wav");

        // playing this playlist, next and previous go through the service
        click(screen, R.id.play);
        click(screen, R.id.next);
        assertEquals("Live tones", HostedScreen.text(screen, R.id.track_title));
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        click(screen, R.id.prev);
        assertEquals("Bell", HostedScreen.text(screen, R.id.track_title));
        assertTrue(host.audioService.isPlaying());

        // the track plays to its end and the next one follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.settle();
        assertEquals("Live tones", HostedScreen.text(screen, R.id.track_title));

        // while the service holds another screen's playlist, they only move this list's current track
        String[] other = {SERVER + "drone.wav"};
        // A one-track playlist of another id replaces the screen's playlist in the service, so the
        // screen no longer controls what the service plays.
        host.audioService.setPlaylist(new Playlist.PlaylistBuilder("Other", "Other/list").addTracks(other, other, other, new String[] {"REMOTE_FILE"}).build());
        click(screen, R.id.prev);
        assertTrue(HostedScreen.row(screen, 1).startsWith("> Bell"));
        click(screen, R.id.next);
        assertTrue(HostedScreen.row(screen, 2).startsWith("> Live tones"));
        // After these steps the service's current item is expected to be the stream, the track the
        // screen now marks.
        assertEquals(SERVER + "stream", host.audioService.getCurrentItem().uri);
    }

    @Test
    public void audio550969ExpandsItsPlaylistAndKeepsShuffleAndRepeat() {
        Activity screen = opensListsAndPlaysTrack2(Audio550969.class, "Playlist Two", Arrays.asList(
                "Tone B4 | A half-second 494 Hz tone shipped with the app.",
                "Bell | A track of the content server's playlist.",
                "Drone | A track of the content server's playlist.",
                "Live tones | A track of the content server's playlist."),
                SERVER + "bell.wav");

        click(screen, R.id.indicator_shuffle);
        // Each click shows a toast naming the new mode and sets it on the service; repeat goes
        // from off to one track on the first click and to all tracks on the second.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaybackOrder());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // a new screen reads them back from the preferences
        host.controller.pause().stop().destroy();
        screen = host.launch(Audio550969.class, null);
        List<String> menu = HostedScreen.menu(screen);
        // The menu text is passed as the failure message, so a failing run shows what the menu
        // contained.
        assertTrue(menu.toString(), menu.contains("  [x] Shuffle on") && menu.contains("  [x] Repeat all tracks"));
        HostedScreen.select(screen, R.id.repeat_mode_off);
        HostedScreen.select(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, host.audioService.getPlaybackOrder());
        // Turning both off from the menu is written back to the preferences as OFF and SEQUENTIAL.
        assertEquals("REPEAT_MODE OFF PLAYLIST_MODE SEQUENTIAL", prefs(screen));
    }

    @Test
    public void audio550969RefreshShowsProgressUntilTheManagerAnswers() {
        Activity screen = host.launch(Audio550969.class, null);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded as soon as it is selected, and settling
        // collapses it once the manager has answered.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The refreshed list again has the four expanded tracks.
        assertEquals(4, HostedScreen.rowCount(screen));

        HostedScreen.select(screen, R.id.goto_current_track);
        // Nothing has been played yet, so the menu item only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        HostedScreen.tap(screen, 0);
        host.settle();
        HostedScreen.select(screen, R.id.stop);
        host.settle();
        assertTrue(host.audioService.isStopped());
    }

    private static String prefs(Context context) {
        // The preferences file is named after AudioActivity rather than the screen, and 0 is the
        // private mode; the keys are the ones checked in
        // audio550969ExpandsItsPlaylistAndKeepsShuffleAndRepeat.
        android.content.SharedPreferences p = context.getSharedPreferences("com.mivorio.dev413647.app993348.AudioActivity", 0);
        return "REPEAT_MODE " + p.getString("REPEAT_MODE", null) + " PLAYLIST_MODE " + p.getString("PLAYLIST_MODE", null);
    }

    @Test
    public void audio551002SharesAndKeepsItsStateOnRecreation() throws Exception {
        Activity screen = opensListsAndPlaysTrack2(Audio551002.class, "Playlist Three", Arrays.asList(
                "Tone D5 | A half-second 587 Hz tone shipped with the app.",
                "Drone | A one-second drone from the content server.",
                "Live tones | The content server's live station, playing its tones one after another."),
                SERVER + "drone.wav");

        // a track's long-press menu, then now playing from the options menu
        ContextMenu menu = HostedScreen.longPress(screen, 0);
        // Share is the last item of the long-press menu.
        MenuItem share = menu.getItem(menu.size() - 1);
        assertEquals("Share", share.getTitle());
        screen.onContextItemSelected(share);
        // Sharing the first row, an asset track, gives its title without a URI.
        assertEquals("Listening to Tone D5", host.shared());
        HostedScreen.select(screen, R.id.share);
        // The options-menu share gives the current track's title followed by its server URI.
        assertEquals("Listening to Drone " + SERVER + "drone.wav", host.shared());

        // paused on track 2: the new instance shows the same track, state and mark
        screen = host.recreate();
        assertEquals("Drone", HostedScreen.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Shuffle", "Previous", "Play", "Next", "Repeat"), HostedScreen.buttons(screen));
        assertTrue(HostedScreen.row(screen, 1).startsWith("> Drone"));
        click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(Arrays.asList("Shuffle", "Previous", "Pause", "Next", "Repeat"), HostedScreen.buttons(screen));
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnce() {
        // AutoPlayTrack 2 starts the third track, the live stream, as the screen opens.
        Activity screen = host.launch(Audio551002.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(SERVER + "stream", host.audioService.getCurrentItem().uri);
        assertEquals("Live tones", HostedScreen.text(screen, R.id.track_title));
        // once per connection: a new one (the screen left and back) does not play it again
        click(screen, R.id.pause);
        // Leaving the screen and coming back makes a new connection; the track must stay paused,
        // so the extra is not acted on again.
        host.controller.pause().stop().restart().resume();
        host.settle();
        assertTrue(host.audioService.isPaused());
    }

    @Test
    public void stopUnbindsAConnectionTheServiceDropped() {
        for (Class<? extends Activity> type : Arrays.asList(Audio550968.class, Audio550969.class, Audio551002.class)) {
            host.launch(type, null);
            // The first bound connection is the one the screen made to AudioService.
            ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
            // Reports the service as lost, as if the system had dropped it.
            connection.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
            host.controller.pause().stop().destroy();
            // The destroyed controller is dropped before the next screen type is launched.
            host.controller = null;
            // Even after the disconnect each screen must unbind that connection when destroyed;
            // the screen's class name is the failure message.
            assertTrue(type.getSimpleName(), shadowOf(host.app).getUnboundServiceConnections().contains(connection));
        }
    }
}
