/*
 * An AsyncTask that takes one stream address, asks that address's host and port for /7.html, and
 * turns the page into a TrackInfo. doInBackground stores the address and an error code in fields,
 * and onPostExecute reads them on the main thread to call the listener. Each instance runs once
 * and needs at least one address; only the first address is used.
 */
package com.mivorio.dev413647.app993348;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, the Shoutcast "7.html" at the root
 * of the stream's server, off the main thread. The page's body is one comma-separated line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title.
 */
final class MetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoHolder {

    /**
     * Gets the result on the main thread. A failed lookup first calls onError, then onTrackInfo
     * with null.
     */
    interface TrackInfoListener {

        void onTrackInfo(TrackInfo trackInfo);

        /**
         * streamUri is the stream's address; code is ERROR_BAD_PAGE, ERROR_UNREACHABLE or
         * ERROR_NOT_STATUS_PAGE.
         */
        void onError(String streamUri, int code);
    }

    /** The status page came back but holds no status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -2;
    /** The server answered with something other than a status page (an HTTP error). */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final TrackInfoListener listener;
    private String streamUri;
    private int error;

    MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // Only the protocol, host and port of the stream are kept and its path is replaced, so
            // a stream on port 8000 at path /live is asked for /7.html on port 8000. A port of -1
            // (no port in the address) makes URL use the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode is where the connection is made, so an unreachable host throws
            // IOException here and ends up as ERROR_UNREACHABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            TrackInfo info = parse(read(connection.getInputStream()));
            // The page answered with 200, but its text did not give seven fields or valid numbers.
            if (info == null)
                error = ERROR_BAD_PAGE;
            return info;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        } finally {
            // Disconnecting in finally covers every path, including the early returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // error only has meaning when info is null; a successful run leaves it at 0.
        if (info == null)
            listener.onError(streamUri, error);
        listener.onTrackInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status in the page's text (its tags left out), or null when it holds none. */
    private static TrackInfo parse(String page) {
        // Tags are stripped first. The split limit of 7 keeps commas inside the song title, so
        // "5,1,20,100,4,128,A, B" gives a last field of "A, B". Six fields or fewer means there is
        // no status line.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            // A non-number in any of the first six fields throws NumberFormatException, which
            // gives null.
            return new TrackInfo(Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
