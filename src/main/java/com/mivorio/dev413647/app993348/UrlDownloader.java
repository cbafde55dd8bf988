/*
 * download follows redirects by hand, checks the final response and its content type, then hands
 * the body stream to copy, which writes the file and reports progress. The listener is told the
 * total size before it is asked for the interval. The file is created only in copy, so an error
 * before that point leaves no file at all. The listener must be non-null.
 */
package com.mivorio.dev413647.app993348;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection, following redirects (also between http and
 * https). A failure, a refused content type or a cancel leaves no partial file behind.
 */
public final class UrlDownloader {

    public interface ProgressListener {
        /** Bytes between two onProgress calls; asked once the total is known. */
        int getProgressInterval();

        /** Returns true to cancel the download. */
        boolean onProgress(long readBytes);

        /** -1 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private UrlDownloader() {
    }

    public static void download(String fromUri, File file, String acceptHeader,
        Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fromUri);
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are handled in the loop below instead, because HttpURLConnection does
                // not follow a redirect that changes protocol.
                connection.setInstanceFollowRedirects(false);
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                final int code = connection.getResponseCode();
                final String location = connection.getHeaderField("Location");
                // A 3xx without a Location header is treated as final and then fails the 2xx check
                // below, as 1xx, 4xx and 5xx do.
                if (code < 300 || code >= 400 || location == null) {
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
                    }
                    break;
                }
                // redirects counts the hops already taken: at 0 to 4 the next URL is tried, at 5
                // the download fails, so five redirects are followed.
                if (redirects == MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + fromUri);
                }
                connection.disconnect();
                // A relative Location such as "/b" is resolved against the current URL.
                url = new URL(url, location);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the refused set must hold
                // lowercase types without parameters.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType + ": " + url);
                }
            }
            // getContentLength is an int, so sizes above its range also arrive as -1.
            listener.setTotalBytes(connection.getContentLength());
            final int interval = listener.getProgressInterval();
            copy(connection.getInputStream(), file, interval, listener);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A cancel by the listener ends the copy early and deletes the file. */
    private static void copy(InputStream in, File file, int interval, ProgressListener listener) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        boolean done = false;
        try {
            final byte[] buffer = new byte[16 * 1024];
            long readBytes = 0;
            // With an interval of 100000 and 16 KB reads, the first report comes after seven
            // reads, at 114688 bytes, and the next is due at 214688. An interval of 0 reports
            // after every read.
            long nextReport = interval;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                readBytes += n;
                if (readBytes >= nextReport) {
                    nextReport = readBytes + interval;
                    if (listener.onProgress(readBytes)) {
                        // done stays false, so the finally deletes the partly written file.
                        return;
                    }
                }
            }
            done = true;
        } finally {
            in.close();
            out.close();
            if (!done) {
                file.delete();
            }
        }
    }
}
