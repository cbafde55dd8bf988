/*
 * Tests the track-info flow: group 6 of a row's context menu starts a lookup, and setUp captures
 * every AsyncTask, so a test decides when each lookup runs. Tags come from
 * ShadowMediaMetadataRetriever entries registered per data source. Stream status comes from the
 * stub server's status page, or from badStream's server. Results are read back from the latest
 * dialog's rows, where a hidden row counts as null.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev413647.app993348.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (long-press a track, Track info) on the three screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final HostedScreen host = new HostedScreen(1000);
    /** The lookups the screens start; a test runs them when it wants. */
    private final List<Runnable> lookups = new ArrayList<>();
    /**
     * Started only by startServer, but tearDown always calls stop, which does nothing when the
     * server never started.
     */
    private final StubServer server = new StubServer(StubServer.configuredContent());
    private HttpServer badServer;
    /**
     * Counts hits on badServer, so a test can show that a remembered failure was not fetched
     * again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() {
        // Every AsyncTask the screens execute is queued here instead of run. The progress dialog
        // can therefore be inspected before any result, and runLookup runs the tasks oldest first.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
        if (badServer != null)
            badServer.stop(0);
    }

    /** The stubs/ server at the address the track arrays name. */
    private void startServer() throws Exception {
        // DEFAULT_PORT is used, not configuredPort, so a -Dstubs.port setting never moves this
        // server away from the addresses the tracks name.
        server.start(StubServer.DEFAULT_PORT);
    }

    /** A server whose status page holds no status; it counts the requests. */
    private String badStream() throws Exception {
        // Port 0 on loopback, so it never clashes with the stub server. Every path, including
        // /stream and any status page, reaches the same handler.
        badServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badServer.createContext("/", exchange -> {
            // Every request gets the same 200 page, which holds no comma-separated status fields.
            statusRequests.incrementAndGet();
            byte[] page = "<html><body>Station closed</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        badServer.start();
        return "http://localhost:" + badServer.getAddress().getPort() + "/stream";
    }

    private static AudioItem item(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Tests assign to this item's uri and then expect the next lookup to use the new value.
        return ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    /** Long-press the track's row, then Track info. */
    private void askTrackInfo(Activity screen, int index) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it: start dialog 2 afresh.
        screen.removeDialog(2);
        askTrackInfoOver(screen, index);
    }

    /** Track info, with the dialog 2 already made (and still showing) left as it is. */
    private void askTrackInfoOver(Activity screen, int index) throws Exception {
        ContextMenu menu = HostedScreen.longPress(screen, index);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                screen.onContextItemSelected(menu.getItem(i));
        host.settle();
    }

    private void runLookup() {
        // remove(0) throws IndexOutOfBoundsException when no lookup was queued, so a test that
        // expects one fails at once.
        lookups.remove(0).run();
        host.settle();
    }

    /** The text of a row of the latest dialog; null when the row is hidden. */
    private static String row(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE, whether GONE or INVISIBLE, gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTagsAndUnreachableStream() throws Exception {
        Audio550968 screen = host.launch(Audio550968.class, null);
        // The transform turns a file-descriptor source into "asset@" plus its offset. Registering
        // the tags under the same string for the asset's start offset makes them match the
        // descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset;
        try (AssetFileDescriptor tone = screen.getAssets().openFd("Audio550968/tone.wav")) {
            asset = DataSource.toDataSource("asset@" + tone.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1711");
        askTrackInfo(screen, 0);
        // Before the lookup runs, only the progress dialog is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runLookup();
        assertEquals("Tone A4", row(R.id.title_text));
        assertEquals("Tuning Fork", row(R.id.artist_text));
        assertNull(row(R.id.album_text));
        assertEquals("1711", row(R.id.year_text));
        assertNull(row(R.id.shoutcast_text));
        assertEquals(item(screen, 0).description, row(R.id.description_text));

        int closed;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection to item 2's new uri is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        item(screen, 2).uri = "http://localhost:" + closed + "/stream";
        askTrackInfo(screen, 2);
        runLookup();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // No dialog 3 exists after the failed stream lookup; only the toast reports it.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void remoteTagsAndLiveStreamStatus() throws Exception {
        startServer();
        Audio551002 screen = host.launch(Audio551002.class, null);
        // Remote tags are keyed by the track's uri string, not by a descriptor.
        ShadowMediaMetadataRetriever.addMetadata(item(screen, 1).uri,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Low Notes");
        askTrackInfo(screen, 1);
        runLookup();
        assertEquals("Drone", row(R.id.title_text));
        assertEquals("Low Notes", row(R.id.album_text));
        assertNull(row(R.id.artist_text));

        // Holds one stream connection open while the lookup runs. The stub counts listeners++
        // before it sends headers, so once openStream returns this client is counted as one
        // listener from one address. That is what the status pattern checks.
        try (InputStream listener = new URL(item(screen, 2).uri).openStream()) {
            listener.read();
            askTrackInfo(screen, 2);
            runLookup();
        }
        String title = row(R.id.title_text);
        assertTrue(title, title.matches("Live tones\\s+\\S.*")); // then the song on air
        String status = row(R.id.shoutcast_text);
        // Built from the stub's own counters: 1 current, 1 unique, peak 1 on this test's fresh
        // server, MAX_LISTENERS, and a bitrate that must be non-zero.
        assertTrue(status, status.matches("Stream is online\\s+Listeners: 1 \\(1 unique\\)\\s+"
                + "Peak listeners: 1\\s+Maximum listeners: " + StubServer.MAX_LISTENERS
                + "\\s+Bitrate: [1-9][0-9]* kbps"));
    }

    @Test
    public void badStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        String uri = badStream();
        Audio551002 screen = host.launch(Audio551002.class, null);
        item(screen, 2).uri = uri;
        askTrackInfo(screen, 2);
        // The first lookup reads a page with no status and must end in the failure toast.
        runLookup();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The recreated screen gets the same uri again, so both asks name the same stream. The
        // second ask must queue no lookup, show the title with no status row, and leave
        // statusRequests at 1.
        screen = (Audio551002) host.recreate();
        item(screen, 2).uri = uri;
        askTrackInfo(screen, 2);
        assertTrue(lookups.isEmpty());
        assertEquals("Live tones", row(R.id.title_text));
        assertNull(row(R.id.shoutcast_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        startServer();
        Audio550969 screen = host.launch(Audio550969.class, null);
        askTrackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before its lookup runs: after running it, the progress dialog must still be
        // the latest, closed, and no toast may appear.
        progress.cancel();
        host.settle();
        runLookup();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetThatCannotBeOpenedShowsOnlyItsTitleAndDescription() throws Exception {
        startServer();
        Audio550969 screen = host.launch(Audio550969.class, null);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor tone = screen.getAssets().openFd("Audio550969/tone.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + tone.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        }
        askTrackInfo(screen, 0);
        runLookup();
        assertEquals("Tuning Fork", row(R.id.artist_text));

        // Points the asset at a missing file and asks again over the still-showing dialog without
        // running any queued lookup. The rows must show only the title and description, with the
        // earlier artist cleared.
        item(screen, 0).uri = "missing.wav";
        askTrackInfoOver(screen, 0);
        assertEquals("Tone B4", row(R.id.title_text));
        assertNull(row(R.id.artist_text));
        assertEquals(item(screen, 0).description, row(R.id.description_text));
    }

    @Test
    public void assetLookupRestoredWhileThePlaylistLoads() throws Exception {
        Audio551002 screen = host.launch(Audio551002.class, null);
        askTrackInfo(screen, 0);
        // the screen is recreated (a rotation) while its playlist manager is loading
        screen.getSharedPreferences("com.mivorio.dev413647.app993348.Audio551002.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        screen = (Audio551002) host.recreate();
        // Android restores the progress dialog with the screen; Robolectric leaves that to the test
        screen.showDialog(3);
        host.settle();
        assertEquals("Tone D5", row(R.id.title_text));
        // The description is compared with the resource array text directly, not with an item of
        // the list.
        assertEquals(screen.getResources().getStringArray(R.array.Audio551002_track_descriptions)[0], row(R.id.description_text));
    }
}
