/*
 * Drives each of the four playlist manager services by calling onHandleIntent directly and checks
 * the broadcasts they send and the playlists they hold in their statics. listen registers the
 * broadcast names under a screen's prefix into the shared broadcasts list, and received drains
 * that list after idling the main looper. request and expand build the LOAD, EXPAND, SAVE and
 * CANCEL intents, playlist builds small in-memory playlists, and writeAged backdates a saved file.
 * The load tests cover the age limit and bad files, the expand tests cover the content server and
 * the hand-over to AudioService, and the cancel tests deliver CANCEL through startCommand before
 * the queued job runs.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev413647.app993348.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The four playlist managers' jobs, each job once, through their intents and statics. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key: the key is this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String X = "com.mivorio.dev413647.app993348.PlaylistManager.extra.";
    /**
     * Package prefix that request, listen and the tests put in front of the screen name to form
     * action strings.
     */
    private static final String P = "com.mivorio.dev413647.app993348.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled through HostedScreen.record in listen; received reads it and then clears it, so each
     * assertion sees only the broadcasts sent since the previous received call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(String prefix) {
        // Only the five names given here are recorded, each under prefix + "broadcast.", so
        // broadcasts of another screen's manager never reach the list.
        HostedScreen.record(broadcasts, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** The broadcasts since the last call, as "NAME" or "NAME:STATUS". */
    private String received() {
        // Broadcasts are delivered on the main looper, so it is drained first; without this the
        // list could still be empty when read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(X + "STATUS");
            // Keeps the text after the last dot of the action, then appends the STATUS extra if
            // there is one; for example a ".broadcast.PLAYLIST_NOT_LOADED" intent with status
            // STALE becomes "PLAYLIST_NOT_LOADED:STALE".
            text.append(text.length() > 0 ? " " : "").append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
                    .append(status != null ? ":" + status : "");
        }
        broadcasts.clear();
        return text.toString();
    }

    private Intent request(String screen, String action, Class<?> manager, String file) {
        // The action names the screen's own manager, for example
        // "com.mivorio.dev413647.app993348.Audio550968.PlaylistManager.action.LOAD", and the
        // component makes the intent explicit; FILENAME may be null, which
        // saveWritesTheStagedPlaylist relies on.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, context, manager).putExtra(X + "FILENAME", file);
    }

    /** EXPAND from Audio550968's track arrays, without saving. */
    private Intent expand(String screen, Class<?> manager) {
        // Every screen's manager gets Audio550968's four arrays here, so an expand through any
        // manager yields that playlist's three tracks; the empty filename and the missing
        // SAVE_AFTER_EXPANDING extra mean nothing is written.
        return request(screen, "EXPAND", manager, "")
                .putExtra(X + "FILES_RES_ID", R.array.Audio550968_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio550968_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio550968_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio550968_track_types);
    }

    /**
     * Shared with PlaylistTest; playlist("x", 3) gives files t0.wav to t2.wav titled "Track 0" to
     * "Track 2", with each title also used as the description, all of type ASSET, named
     * "Folder/x".
     */
    static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder(id, "Folder/" + id).addTracks(files, titles, titles, types).build();
    }

    /** Writes pl to file, saved ageMillis ago. */
    private void writeAged(Playlist pl, String file, long ageMillis) throws Exception {
        // The loader stamps its own savedTime when writing; the next lines overwrite that stamp in
        // the file's JSON header.
        new Playlist.PlaylistLoader(pl).writePlaylist(context, file);
        File path = context.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), "UTF-8"));
        // A negative ageMillis puts savedTime in the future, which loadAgeCheck uses for its last
        // case.
        json.getJSONObject("header").put("savedTime", System.currentTimeMillis() - ageMillis);
        Files.write(path.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void loadHandsOverAFreshFile() throws Exception {
        listen(P + "Audio551002.PlaylistManager.");
        Playlist saved = playlist("fresh", 3);
        saved.setCurrentIndex(1);
        writeAged(saved, "Audio551002_playlist.json", 60000);
        // The manager's static current playlist is read after the call, so the service instance
        // only needs to be created, not started.
        Audio551002_PlaylistManager manager = Robolectric.buildService(Audio551002_PlaylistManager.class).create().get();

        manager.onHandleIntent(request("Audio551002", "LOAD", Audio551002_PlaylistManager.class, "Audio551002_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L));

        // The file is 60 s old against a one-day limit, so it is loaded, and the loaded playlist
        // must match the saved one, current index 1 included.
        assertEquals("PLAYLIST_LOADED", received());
        assertTrue(saved.isEqualTo(Audio551002_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio551002_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadAgeCheck() throws Exception {
        listen(P + "Audio550968.PlaylistManager.");
        Audio550968_PlaylistManager manager = Robolectric.buildService(Audio550968_PlaylistManager.class).create().get();
        String file = "Audio550968_playlist.json";
        long hour = 3600000L;
        // 24 h as a MAX_AGE_MILLISECS extra; the file ages used below are 25 h (over), 23 h
        // (under) and -1 h (saved in the future).
        Intent oneDay = request("Audio550968", "LOAD", Audio550968_PlaylistManager.class, file).putExtra(X + "MAX_AGE_MILLISECS", 24 * hour);

        writeAged(playlist("aged", 2), file, 25 * hour);
        manager.onHandleIntent(oneDay);
        manager.onHandleIntent(request("Audio550968", "LOAD", Audio550968_PlaylistManager.class, file)); // default: 24 h
        manager.onHandleIntent(Audio550968_PlaylistManager.createLoadIntent(context, file)); // 0: any age
        // 25 h is too old for both the explicit and the default limit, while createLoadIntent
        // loads it anyway.
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_NOT_LOADED:STALE PLAYLIST_LOADED", received());

        writeAged(playlist("aged", 2), file, 23 * hour);
        manager.onHandleIntent(oneDay);
        writeAged(playlist("aged", 2), file, -hour);
        manager.onHandleIntent(oneDay);
        // 23 h passes the one-day limit, but a savedTime one hour ahead of now is reported STALE,
        // not loaded.
        assertEquals("PLAYLIST_LOADED PLAYLIST_NOT_LOADED:STALE", received());
    }

    @Test
    public void loadMissingOrBrokenFile() throws Exception {
        listen(P + "Audio550969.PlaylistManager.");
        Audio550969_PlaylistManager manager = Robolectric.buildService(Audio550969_PlaylistManager.class).create().get();
        Intent load = request("Audio550969", "LOAD", Audio550969_PlaylistManager.class, "Audio550969_playlist.json");

        // No file of this name has been written in this test, so the first load reports NOT_FOUND.
        manager.onHandleIntent(load);
        // A cut-off JSON object, so the second load finds the file but cannot parse it and reports
        // ERROR_LOADING.
        Files.write(context.getFileStreamPath("Audio550969_playlist.json").toPath(), "{\"header\":".getBytes("UTF-8"));
        manager.onHandleIntent(load);
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_NOT_LOADED:ERROR_LOADING", received());
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
        StubServer server = new StubServer(StubServer.configuredContent());
        // The remote tracks' URIs point at this server (localhost:18093), and the finally block
        // stops it so the port is free for the next test.
        server.start(StubServer.DEFAULT_PORT);
        try {
            listen(P + "Audio550969.PlaylistManager.");
            // The Audio550969 arrays can be expanded and the Audio550968 arrays cannot.
            assertTrue(Playlist.isExpandable(context, R.array.Audio550969_track_types, R.array.Audio550969_track_files));
            assertFalse(Playlist.isExpandable(context, R.array.Audio550968_track_types, R.array.Audio550968_track_files));
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
            seed.id = "Audio550969";
            seed.name = "Audio550969/playlist_993348_413647_550969";
            // The manager expands its static last playlist, so a seed carrying only id and name is
            // put there first.
            Audio550969_PlaylistManager.setLastPlaylist(seed.build());
            Audio550969_PlaylistManager manager = Robolectric.buildService(Audio550969_PlaylistManager.class).create().get();

            manager.onHandleIntent(request("Audio550969", "EXPAND", Audio550969_PlaylistManager.class, "Audio550969_playlist.json")
                    .putExtra(X + "FILES_RES_ID", R.array.Audio550969_track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.Audio550969_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio550969_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio550969_track_types)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true));

            // SAVE_AFTER_EXPANDING makes one call both expand and write the file, in that order.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
            Playlist expanded = Audio550969_PlaylistManager.getLastPlaylist();
            StringBuilder tracks = new StringBuilder();
            for (int i = 0; i < expanded.size(); i++) {
                tracks.append(expanded.getItem(i).title).append('=').append(expanded.getItem(i).trackType).append(':').append(expanded.getItem(i).uri).append(' ');
            }
            // The shipped asset track stays first, followed by the server playlist's two remote
            // files and its live stream, each with the server's URI.
            assertEquals("Tone B4=ASSET:tone.wav Bell=REMOTE_FILE:http://localhost:18093/bell.wav "
                    + "Drone=REMOTE_FILE:http://localhost:18093/drone.wav Live tones=LIVE_STREAM:http://localhost:18093/stream ", tracks.toString());
            // The folder is the part of the seed's name before the slash.
            assertEquals("Audio550969", expanded.folder);
            System.out.println(new String(Files.readAllBytes(context.getFileStreamPath("Audio550969_playlist.json").toPath()), "UTF-8"));

            // Reloading the file just saved gives an equal playlist in a new instance, so the save
            // kept every track field that isEqualTo compares.
            manager.onHandleIntent(Audio550969_PlaylistManager.createLoadIntent(context, "Audio550969_playlist.json"));
            assertEquals("PLAYLIST_LOADED", received());
            assertTrue(expanded.isEqualTo(Audio550969_PlaylistManager.getLastPlaylist()));
            assertTrue(expanded != Audio550969_PlaylistManager.getLastPlaylist());
        } finally {
            server.stop();
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToTheService() {
        // A real AudioService whose playlist each manager's expand must replace; the finally block
        // destroys it so the next test starts without it.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        AudioService service = audio.get();
        try {
            Playlist seed = playlist("seed", 1);
            service.setPlaylist(seed);
            Audio550968_PlaylistManager.setCurrentPlaylist(seed);
            // The same round is repeated for each of the four managers: seed the service and the
            // manager's static with one playlist, expand, idle the main looper so the hand-over
            // runs, then check the service holds the manager's new instance.
            Robolectric.buildService(Audio550968_PlaylistManager.class).create().get().onHandleIntent(expand("Audio550968", Audio550968_PlaylistManager.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(Audio550968_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
            // Three tracks, the length of Audio550968's arrays, which expand passes to every
            // manager.
            assertEquals(3, service.getPlaylist().size());

            service.setPlaylist(seed = playlist("seed", 1));
            Audio550969_PlaylistManager.setLastPlaylist(seed);
            Robolectric.buildService(Audio550969_PlaylistManager.class).create().get().onHandleIntent(expand("Audio550969", Audio550969_PlaylistManager.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(Audio550969_PlaylistManager.getLastPlaylist(), service.getPlaylist());

            service.setPlaylist(seed = playlist("seed", 1));
            Audio550979_PlaylistManager.setCurrentPlaylist(seed);
            Robolectric.buildService(Audio550979_PlaylistManager.class).create().get().onHandleIntent(expand("Audio550979", Audio550979_PlaylistManager.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(Audio550979_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

            service.setPlaylist(seed = playlist("seed", 1));
            Audio551002_PlaylistManager.setCurrentPlaylist(seed);
            Robolectric.buildService(Audio551002_PlaylistManager.class).create().get().onHandleIntent(expand("Audio551002", Audio551002_PlaylistManager.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(Audio551002_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        } finally {
            audio.destroy();
        }
    }

    @Test
    public void cancelBeforeExpandIsReportedOnce() {
        listen(P + "Audio550968.PlaylistManager.");
        Audio550968_PlaylistManager.setCurrentPlaylist(playlist("seed", 1));
        // Passing the CANCEL intent to buildService and calling startCommand delivers the cancel
        // before the expand below is handled, as if it had arrived while the expand was queued.
        Audio550968_PlaylistManager manager = Robolectric.buildService(Audio550968_PlaylistManager.class,
                new Intent(P + "Audio550968.PlaylistManager.action.CANCEL", null, context, Audio550968_PlaylistManager.class))
                .create().startCommand(0, 1).get();

        manager.onHandleIntent(expand("Audio550968", Audio550968_PlaylistManager.class));

        // The cancel ends the expand with a single ERROR broadcast and no PLAYLIST_EXPANDED.
        assertEquals("ERROR:CANCELLED_EXPANDING", received());
        // The status is also stored on the manager, where readStatus finds it after the job.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio550968_PlaylistManager.readStatus(manager));
    }

    @Test
    public void saveWritesTheStagedPlaylist() throws Exception {
        listen(P + "Audio550979.PlaylistManager.");
        Audio550979_PlaylistManager manager = Robolectric.buildService(Audio550979_PlaylistManager.class).create().get();
        Audio550979_PlaylistManager.setCurrentPlaylist(playlist("staged", 2));

        manager.onHandleIntent(request("Audio550979", "SAVE", Audio550979_PlaylistManager.class, "Audio550979_playlist.json"));
        // With a null FILENAME the save fails and reports ERROR_SAVING.
        manager.onHandleIntent(request("Audio550979", "SAVE", Audio550979_PlaylistManager.class, null));

        assertEquals("PLAYLIST_SAVED ERROR:ERROR_SAVING", received());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(context, "Audio550979_playlist.json");
        // Reading the header first and then the playlist is the order the loader is used in
        // throughout these tests.
        assertTrue(Audio550979_PlaylistManager.getCurrentPlaylist().isEqualTo(loader.readPlaylist(context)));
    }

    @Test
    public void cancelStopsTheQueuedLoad() throws Exception {
        listen(P + "Audio550979.PlaylistManager.");
        Playlist before = playlist("before", 1);
        Audio550979_PlaylistManager.setCurrentPlaylist(before);
        // Age 0, so only the cancel can stop this load.
        writeAged(playlist("saved", 2), "Audio550979_playlist.json", 0);
        Audio550979_PlaylistManager manager = Robolectric.buildService(Audio550979_PlaylistManager.class,
                new Intent(P + "Audio550979.PlaylistManager.action.CANCEL", null, context, Audio550979_PlaylistManager.class))
                .create().startCommand(0, 1).get();

        manager.onHandleIntent(Audio550979_PlaylistManager.createLoadIntent(context, "Audio550979_playlist.json"));

        assertEquals("ERROR:CANCELLED_LOADING", received());
        // The cancelled load leaves the static playlist as the very same instance it was before.
        assertSame(before, Audio550979_PlaylistManager.getCurrentPlaylist());
        // The cancel also makes the manager stop itself.
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }
}
