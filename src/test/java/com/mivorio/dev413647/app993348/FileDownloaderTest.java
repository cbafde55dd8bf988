package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev413647.app993348.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** FileDownloader's requests against the stubs/ server: download, refusals, cancel. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev413647.app993348.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * content is what the stub serves; target receives the downloads.
     */
    private File content, target;
    private StubServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        content = Files.createTempDirectory("content").toFile();
        target = Files.createTempDirectory("target").toFile();
        server = new StubServer(content);
        base = "http://localhost:" + server.start(0) + "/";
        HostedScreen.record(broadcasts, P + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String file, File to) {
        // TO_PATH may name a folder or a file; given a folder, the download takes the URI's last
        // segment as its name.
        return new Intent(context, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + file)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    /** Waits until the service has handled its intents up to startId, then the broadcasts it sent, by name. */
    private String received(ServiceController<FileDownloader> controller, int startId) throws InterruptedException {
        // Polls for up to 3000 × 10 ms, about 30 seconds, then idles the main looper so the
        // downloader's broadcasts are delivered.
        for (int i = 0; i < 3000 && shadowOf(controller.get()).getStopSelfId() != startId; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            text.append(text.length() > 0 ? " " : "").append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return text.toString();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsServedFileIntoFolder() throws Exception {
        // 3 MiB of seeded random bytes, the same every run; crossing the 2 MiB progress interval
        // once gives exactly one PROGRESS.
        byte[] bytes = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(bytes);
        Files.write(new File(content, "track.mp3").toPath(), bytes);

        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("track.mp3", target)).create().startCommand(0, 1);

        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", received(controller, 1));
        // The target was the folder, so the file is target/track.mp3, and DOWNLOADED reports its
        // absolute path.
        File file = new File(target, "track.mp3");
        assertEquals(file.getAbsolutePath(), last().getStringExtra(P + "extra.TO_PATH"));
        assertEquals(base + "track.mp3", last().getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusesHtmlAndReportsHttpErrors() throws Exception {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("7.html", target)).create().startCommand(0, 1);
        // text/html is on the refused list, so the downloader stops with an error message naming
        // that type.
        assertEquals("DOWNLOADING ERROR", received(controller, 1));
        assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        broadcasts.clear();
        // The same instance takes the next request as startId 2.
        controller.withIntent(request("missing.mp3", target)).startCommand(0, 2);
        assertEquals("DOWNLOADING ERROR", received(controller, 2));
        assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        // Neither failure leaves a file in the target folder.
        assertEquals(0, target.list().length);
    }

    @Test
    public void cancelStopsRunningDownloadOnly() throws Exception {
        // a station whose one song claims 64 MiB/s: the endless /stream passes the 2 MiB
        // progress interval at once; a second request waits in the queue, the cancel is sent
        // after the first PROGRESS
        byte[] wav = new byte[44 + 256 * 1024];
        wav[31] = 4;
        Files.write(new File(content, "fast.wav").toPath(), wav);
        File file = new File(target, "stream.wav");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("stream", file)).create().startCommand(0, 1);
        // Waits for the first two broadcasts, DOWNLOADING and the first PROGRESS, idling so they
        // are delivered.
        for (int i = 0; i < 3000 && broadcasts.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // next.mp3 queues behind the running stream as startId 2.
        Files.write(new File(content, "next.mp3").toPath(), wav);
        controller.withIntent(request("next.mp3", target)).startCommand(0, 2);
        // The cancel names only the stream's URI and arrives as startId 3.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "stream")).startCommand(0, 3);

        // PROGRESS is removed because how many arrive varies; the queued download must still run
        // to DOWNLOADED after the cancel.
        assertEquals("DOWNLOADING CANCELLED DOWNLOADING DOWNLOADED", received(controller, 3).replace(" PROGRESS", ""));
        // The cancelled stream's partial file is removed.
        assertFalse(file.exists());
        assertTrue(new File(target, "next.mp3").exists());
    }

    @Test
    public void requestAndCancelWithoutExtras() throws Exception {
        // A request with no extras at all, then a cancel with no FROM_URI; only the request
        // produces a broadcast.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, new Intent(context, FileDownloader.class)).create().startCommand(0, 1);
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)).startCommand(0, 2);

        assertEquals("ERROR", received(controller, 2));
        assertEquals("Invalid parameters", last().getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
