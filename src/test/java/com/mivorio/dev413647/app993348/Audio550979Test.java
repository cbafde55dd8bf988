/*
 * Drives the Audio550979 screen end to end under Robolectric. open starts the screen, then runs
 * each manager request it sent on the test thread, so the playlist arrives as it would from the
 * service. Track-info lookups run on the calling thread and deliver on the main looper, which the
 * tests idle by hand. The stub server backs the network requests, and stopping it makes the stream
 * lookup fail.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev413647.app993348.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Audio550979: its playlist through its manager and the stub server, and a track's info. */
@RunWith(RobolectricTestRunner.class)
public class Audio550979Test {
    /**
     * The row titles in list order, joined by single spaces as rows builds them.
     */
    private static final String TRACKS = "Bell Drone Live tones Tone C5";
    private final StubServer server = new StubServer(StubServer.configuredContent());
    /**
     * Each started request's action, cut after its last dot, in the order the requests ran.
     */
    private final List<String> requests = new ArrayList<>();
    private ActivityController<Audio550979> screen;

    @Before
    public void runLookupsAtOnce() {
        // the lookups run where they are started; their results come on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeScreenAndServer() {
        screen.pause().stop().destroy(); // its receiver would outlive the test
        server.stop();
    }

    /** Opens the screen and runs the manager requests it sends, as the manager's worker would. */
    private ActivityController<Audio550979> open() {
        screen = Robolectric.buildActivity(Audio550979.class).setup();
        for (Intent request; (request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            requests.add(request.getAction().substring(request.getAction().lastIndexOf('.') + 1));
            // onHandleIntent is called directly on the test thread, the way the service's worker
            // would call it.
            Robolectric.buildService(Audio550979_PlaylistManager.class, request).create().get().onHandleIntent(request);
            // Idling delivers the manager's broadcasts to the screen, which may start another
            // request for the next turn of the loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private static String rows(Audio550979 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(i > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        return text.toString();
    }

    @Test
    public void opensWithTracksExpandedThenLoadedFromTheSavedFile() throws Exception {
        server.start(StubServer.DEFAULT_PORT);
        ActivityController<Audio550979> first = open();
        assertEquals("Playlist Four", first.get().getTitle().toString());
        assertEquals(TRACKS, rows(first.get()));
        first.pause().stop().destroy();

        assertEquals(TRACKS, rows(open().get()));
        // The first open loads and then expands. The second open, with the saved file in place,
        // needs only the load.
        assertEquals("[LOAD, EXPAND, LOAD]", requests.toString());
    }

    /** Long-presses a row and picks Track info; the lookup runs while dialog 3 shows. */
    private static Dialog trackInfo(Audio550979 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Under Robolectric the context menu opened by the long press shows as an alert dialog, so
        // its first item is clicked through ShadowAlertDialog.
        assertTrue(list.getChildAt(row).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Because the executor runs lookups inline, the result is already queued; idling delivers
        // it and replaces the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsStreamStatusOrTagsOrTheFailure() throws Exception {
        // Port 0 lets the server pick a free port, which start returns.
        String stream = "http://localhost:" + server.start(0) + "/stream";
        // Written before open so the screen loads this two-track playlist: row 0 is the asset
        // tone, row 1 the live stream on the stub server.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(Audio550979.class.getName(), "Audio550979/playlist_993348_413647_550979")
                .addTracks(new String[]{"tone.wav", stream}, new String[]{"Tone C5", "Live tones"}, new String[]{"", ""}, new String[]{"ASSET", "LIVE_STREAM"})
                .build()).writePlaylist(RuntimeEnvironment.getApplication(), "Audio550979_playlist.json");
        Audio550979 activity = open().get();
        // (the host prepares dialog 2 only when it creates it: the stream's status, shown through
        // onPrepareDialog, comes first; the tags' path fills the dialog itself)
        Dialog info = trackInfo(activity, 1);
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith("Live tones"));
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        info.dismiss();

        AssetFileDescriptor tone = activity.getAssets().openFd("Audio550979/tone.wav");
        // The transform turns a file descriptor into a stable key. The data source built here then
        // equals the one the screen's lookup builds for the same asset, so that lookup finds these
        // tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        info = trackInfo(activity, 0);
        assertEquals("Tone C5", text(info, R.id.title_text));
        assertEquals("The Tuners 2024", text(info, R.id.artist_text) + " " + text(info, R.id.year_text));
        // No album tag was added, so the album line is hidden; an asset has no stream status
        // either.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        server.stop();
        // With the server gone, the stream's status lookup fails and the screen reports it with a
        // toast.
        trackInfo(activity, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
