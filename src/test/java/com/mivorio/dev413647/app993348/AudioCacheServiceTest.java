/*
 * Tests drive AudioCacheService against a StubServer that serves files from a temporary folder,
 * and record the service's local broadcasts into one list. Each test gets a fresh service from
 * service(), which destroys the previous one, switches it to a cache file and drops the broadcasts
 * of that setup. Commands go in through onStartCommand or the bound methods. received() then runs
 * the downloader and saver services the cache service started, one at a time and each until it
 * stops itself, and renders the broadcasts as text. The list is emptied only by last(), service()
 * or an explicit clear, so received() covers every broadcast since one of those ran.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService's jobs through its intents and bound calls, with the services it starts run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the tests build, such as P + "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev413647.app993348.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that HostedScreen.record registers in setUp, in the order the
     * broadcasts arrive.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers of every cache service a test built; destroyServices tears them all down, both
     * between service() calls and after the test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private StubServer server;
    private String base;
    private File content;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the code under test for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stub server serves this folder, and the contents written here are later compared
        // byte for byte with the cached copies.
        content = Files.createTempDirectory("content").toFile();
        Files.write(new File(content, "a.mp3").toPath(), "first track".getBytes());
        Files.write(new File(content, "b.mp3").toPath(), "second track".getBytes());
        server = new StubServer(content);
        // The value start(0) returns is used as the port, so every track URI is base plus a file
        // name, as in base + "a.mp3".
        base = "http://localhost:" + server.start(0) + "/";
        // Records all eight cache broadcast names, each with the AudioCache.broadcast. prefix.
        HostedScreen.record(broadcasts, P + "AudioCache.broadcast.", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED");
    }

    @After
    public void stopServer() {
        // Services are destroyed before the server stops, so none of them still holds a connection
        // to it.
        destroyServices();
        server.stop();
    }

    private void destroyServices() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        services.clear();
    }

    /** A new service, the only one as in the app, switched to the cache file as a bound client does. */
    private AudioCacheService service(String cacheFile) throws Exception {
        // Only one cache service may exist at a time, so any earlier one is destroyed before the
        // next is built.
        destroyServices();
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = services.get(0).get();
        // switchTo can start services of its own; received() runs them, and the clear that follows
        // keeps their broadcasts out of the test's expectations.
        service.switchTo(cacheFile);
        received();
        broadcasts.clear();
        return service;
    }

    private static Intent intent(String action, String uri) {
        // A cache action intent carrying the track URI under FROM_URI.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Runs the services started meanwhile one after another, as the system would, then gives the
     * cache service's broadcasts since the last call, as "NAME" or "NAME:STATUS".
     */
    @SuppressWarnings("unchecked")
    private String received() throws Exception {
        // Delivers what is already posted to the main looper, including broadcasts, before started
        // services are taken.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started service is taken from the queue once, so services started while one runs
        // are also handled, in start order.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<Service> type = (Class<Service>) Class.forName(started.getComponent().getClassName());
            // Every service gets startId 1, so its stopSelf(1) marks the end of that one intent.
            Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
            // Polls for up to 3000 × 10 ms, about 30 seconds; if the service never stops itself
            // the loop simply ends.
            for (int i = 0; i < 3000 && shadowOf(service).getStopSelfId() != 1; i++) {
                Thread.sleep(10);
            }
            // Delivers the broadcasts the service posted from its worker before the next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // Keeps the action's text after its last dot and adds the STATUS extra, so
            // STATUS_CHANGE with status QUEUED becomes "STATUS_CHANGE:QUEUED".
            text.append(text.length() > 0 ? " " : "").append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
                    .append(status != null ? ":" + status : "");
        }
        return text.toString();
    }

    private Intent last(String name) {
        // Walks the whole list so the latest match wins; the leading dot in the suffix keeps
        // "LOADED" from matching an action ending in "DOWNLOADED".
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().endsWith("." + name) ? intent : found;
        }
        // Empties the list even when nothing matched, so read received() before calling this.
        broadcasts.clear();
        return found;
    }

    /** DOWNLOAD of a track the cache service does not hold yet. */
    private void cache(AudioCacheService service, String uri) throws Exception {
        service.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
        // The full lifecycle of a new track: queued, downloading, downloaded, then the cache map
        // saved.
        assertEquals("STATUS_CHANGE:QUEUED STATUS_CHANGE:DOWNLOADING DOWNLOADING STATUS_CHANGE:DOWNLOADED DOWNLOADED SAVED", received());
        // The path the downloader reports must equal the one the service answers for the URI.
        assertEquals(service.getFilePath(uri), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cachesTrackAndSavesMapForNewService() throws Exception {
        AudioCacheService service = service("cache1.dat");
        cache(service, base + "a.mp3");

        assertTrue(service.isDownloaded(base + "a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(base + "a.mp3").state);
        String path = service.getFilePath(base + "a.mp3");
        assertArrayEquals("first track".getBytes(), Files.readAllBytes(new File(path).toPath()));
        // Foreground mode must end once nothing is left to download.
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheService.registerCacheMap("cache1.dat", null);
        // A fresh service on the same cache file must know the track and give the same path, read
        // from the map SAVED wrote.
        AudioCacheService reader = service("cache1.dat");
        assertTrue(reader.isDownloaded(base + "a.mp3"));
        assertEquals(path, reader.getFilePath(base + "a.mp3"));
    }

    @Test
    public void answersCachedTrackAtOnceAndDeletesIt() throws Exception {
        AudioCacheService service = service("cache2.dat");
        cache(service, base + "a.mp3");
        String path = service.getFilePath(base + "a.mp3");

        // The play intent for AudioService travels as a PendingIntent under AUTOPLAY_INTENT, so
        // the cache service can start playback itself.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        service.onStartCommand(intent("DOWNLOAD", base + "a.mp3").putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 2);
        // For a cached track the play intent is sent at once and nothing else is started: no
        // downloader.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        // A cached track skips QUEUED and DOWNLOADING and goes straight to READY and
        // ALREADY_IN_CACHE.
        assertEquals("STATUS_CHANGE:READY ALREADY_IN_CACHE", received());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The delete finishes off the main thread, so received() is polled until DELETED shows up,
        // for at most about 30 seconds.
        service.onStartCommand(intent("DELETE", base + "a.mp3"), 0, 3);
        for (int i = 0; i < 3000 && !received().endsWith("DELETED"); i++) {
            Thread.sleep(10);
        }
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(base + "a.mp3"));
        // After deletion the item is still known, in READY state, though its file is gone.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(base + "a.mp3").state);
    }

    @Test
    public void mergesOtherCacheFileOnLoadIfUncached() throws Exception {
        // a.mp3 is cached into old_cache.dat by a first service; service() then destroys that
        // service and builds one on cache3.dat.
        cache(service("old_cache.dat"), base + "a.mp3");
        AudioCacheService service = service("cache3.dat");
        cache(service, base + "b.mp3");

        // Merging old_cache.dat must keep b.mp3 and add a.mp3, then report LOADED with the merged
        // file name.
        service.loadIfUncached("old_cache.dat");
        assertEquals("LOADED", received());
        assertEquals("old_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isDownloaded(base + "a.mp3"));
        assertTrue(service.isDownloaded(base + "b.mp3"));
        // The old file is removed asynchronously, so the test polls until it disappears.
        for (int i = 0; i < 3000 && app.getFileStreamPath("old_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old_cache.dat").exists());

        // Once the old file is gone, a second call must start no service at all.
        service.loadIfUncached("old_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepsCachedTracksOnFirstSwitch() throws Exception {
        // Starts with an empty cache file name, downloads, then switches to a named file; the
        // downloaded track must survive the switch.
        AudioCacheService service = service("");
        service.downloadFile(base + "a.mp3");
        received();
        service.switchTo("cache4.dat");
        received();
        assertTrue(service.isDownloaded(base + "a.mp3"));
    }

    @Test
    public void relaysFailedAndCancelledDownloads() throws Exception {
        AudioCacheService service = service("cache5.dat");
        // missing.mp3 is not in the served folder, so the download ends in ERROR, still followed
        // by SAVED.
        service.onStartCommand(intent("DOWNLOAD", base + "missing.mp3"), 0, 1);
        assertEquals("STATUS_CHANGE:QUEUED STATUS_CHANGE:DOWNLOADING DOWNLOADING STATUS_CHANGE:ERROR ERROR SAVED", received());
        assertEquals(base + "missing.mp3", last("ERROR").getStringExtra(P + "extra.FILE"));

        // the stub's endless /stream, fast enough to pass the downloader's progress interval at once
        byte[] wav = new byte[44 + 256 * 1024];
        wav[31] = 4;
        Files.write(new File(content, "fast.wav").toPath(), wav);
        // The downloader is driven by hand here because received() waits for it to stop itself,
        // which the endless stream never does.
        service.downloadFile(base + "stream");
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls until the item reaches DOWNLOADING, calling received() so the downloader's
        // broadcasts get delivered.
        for (int i = 0; i < 3000 && service.getCacheItem(base + "stream").state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            received();
        }
        service.cancelDownload(base + "stream");
        // The cancel starts another FileDownloader intent; giving it to the same controller as
        // startId 2 makes it reach the instance that is busy with the stream.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        for (int i = 0; i < 3000 && shadowOf(downloader.get()).getStopSelfId() != 2; i++) {
            Thread.sleep(10);
        }
        // A cancelled download ends in CANCELLED and a save, and foreground mode is left.
        assertTrue(received().endsWith("STATUS_CHANGE:CANCELLED SAVED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedLater() throws Exception {
        AudioCacheService service = service("cache6.dat");
        cache(service, base + "a.mp3");
        // SAVE_CACHE starts the saver; it is run by hand so the test can act between its write and
        // the handling of its reply.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Service saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        for (int i = 0; i < 3000 && shadowOf(saver).getStopSelfId() != 1; i++) {
            Thread.sleep(10);
        }
        // the saver has written; the track's file goes away before its reply is handled
        Thread.sleep(2);
        // The track's file is removed and DELETE sent, so the cache changes after the running save
        // already wrote.
        new File(service.getFilePath(base + "a.mp3")).delete();
        service.onStartCommand(intent("DELETE", base + "a.mp3"), 0, 3);
        received();
        broadcasts.clear();

        // With ONLY_IF_CHANGED the service must still save, because the change came after the last
        // save.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 4);
        assertEquals("SAVED", received());
    }
}
