/*
 * One JDK HttpServer on loopback sends every path through handle. /stream and /7.html share the
 * listener counters under the object's lock. Both derive the song on air from the same clock: the
 * time since start, modulo the summed song lengths. stop clears running, which ends every stream
 * loop at its next pass, then stops the server and interrupts the handler threads; a stream's
 * finally then decrements listeners.
 */
package com.mivorio.dev413647.app993348.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN (not part of the app): a small replacement for the remote content server the app's
 * tracks come from, on this machine's loopback (JDK com.sun.net.httpserver). The track arrays
 * (res/values/tracks.xml) name it as http://localhost:18093/...
 * <ul>
 * <li>GET /&lt;file&gt; serves the files of the content folder (default stubs/content, setting
 * -Dstubs.content): the remote audio files and the remote playlist (playlist.m3u) that an
 * expandable (REMOTE_PLAYLIST) track names.</li>
 * <li>GET /stream is a live stream: a station that plays the folder's .wav files one after
 * another, round the clock since start(), each listener joining where the station is; the body is
 * an endless WAV (PCM in the files' format), sent at its real rate.</li>
 * <li>GET /7.html is its Shoutcast-style status page:
 * {@code <html><body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>}
 * (status 1 while the station has something to play, bitrate in kbit/s, songTitle the name of
 * the file on air), all from the server's own state.</li>
 * </ul>
 * Start it with {@code new StubServer(dir).start(port)} (port 0: any free port; the port is
 * returned) and stop(); or run main: port -Dstubs.port (default 18093).
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18093;
    public static final int MAX_LISTENERS = 32;
    private static final int WAV_HEADER = 44;

    private final File content;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private long startMillis;
    private int listeners, peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public StubServer(File content) {
        this.content = content;
    }

    /** The port setting: -Dstubs.port, else 18093. */
    public static int configuredPort() {
        return Integer.getInteger("stubs.port", DEFAULT_PORT);
    }

    /** The content folder setting: -Dstubs.content, else stubs/content. */
    public static File configuredContent() {
        return new File(System.getProperty("stubs.content", "stubs/content"));
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startMillis = System.currentTimeMillis();
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/stream".equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path)) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "text/html", page);
            } else {
                File file = new File(content, path).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(content.getCanonicalPath())) {
                    send(exchange, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    String name = file.getName();
                    String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
                    send(exchange, 200, type, Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The station's songs: the .wav files of the content folder, by name. */
    private List<File> songs() {
        File[] files = content.listFiles((dir, name) -> name.endsWith(".wav"));
        List<File> songs = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        songs.sort(null);
        return songs;
    }

    private static int bytesPerSecond(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    /** The song on air and how far into it (ms), from the station clock. */
    private Object[] onAir() throws IOException {
        List<File> songs = songs();
        long total = 0;
        long[] lengths = new long[songs.size()];
        for (int i = 0; i < lengths.length; i++) {
            byte[] wav = Files.readAllBytes(songs.get(i).toPath());
            lengths[i] = Math.max(1, (wav.length - WAV_HEADER) * 1000L / bytesPerSecond(wav));
            total += lengths[i];
        }
        if (total == 0) {
            return null;
        }
        long at = (System.currentTimeMillis() - startMillis) % total;
        int song = 0;
        while (at >= lengths[song]) {
            at -= lengths[song++];
        }
        return new Object[]{songs.get(song), at};
    }

    /** The status line: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle. */
    synchronized String status() throws IOException {
        Object[] onAir = onAir();
        String title = "";
        int bitrate = 0;
        if (onAir != null) {
            File song = (File) onAir[0];
            title = song.getName().substring(0, song.getName().length() - 4);
            bitrate = bytesPerSecond(Files.readAllBytes(song.toPath())) * 8 / 1000;
        }
        return listeners + "," + (onAir != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate + "," + title;
    }

    private void stream(HttpExchange exchange) throws IOException {
        Object[] onAir = onAir();
        synchronized (this) {
            if (onAir == null || listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "station unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] first = Files.readAllBytes(((File) onAir[0]).toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bytesPerSecond(first) * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // the first song's header, with the longest data length a WAV can say: no end
            byte[] header = Arrays.copyOf(first, WAV_HEADER);
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, 40, 44, (byte) 0xff);
            out.write(header);
            while (running) {
                onAir = onAir();
                byte[] wav = Files.readAllBytes(((File) onAir[0]).toPath());
                int rate = bytesPerSecond(wav);
                int from = WAV_HEADER + (int) ((Long) onAir[1] * rate / 1000);
                int to = Math.min(wav.length, from + rate / 10);
                out.write(wav, from, to - from);
                out.flush();
                Thread.sleep(Math.max(1, (to - from) * 1000L / rate));
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(configuredContent());
        int port = server.start(configuredPort());
        System.out.println("StubServer: serving " + server.content + " on http://localhost:" + port + "/ (stream: /stream, status: /7.html)");
    }
}
