/*
 * Downloads one URL at a time to a file on the IntentService worker thread, reporting each stage
 * as a local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * Cancel intents are matched against the running request in onStartCommand, on the main thread,
 * and raise volatile flags on the service and on the current ProgressReporter. onHandleIntent
 * checks the service flag once the download returns. Every outgoing broadcast carries the
 * request's extras, so receivers can tell requests apart.
 */
package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A new reporter replaces this for every download; onStartCommand and onDestroy reach the
     * running one through this field to stop its progress.
     */
    ProgressReporter progressReporter;
    /**
     * URI and timestamp of the latest request taken by onHandleIntent; both stay set after it
     * finishes and are what cancel intents are compared against.
     */
    private volatile String sourceUri;
    private volatile long requestTimestamp = 0;
    /**
     * Written on the main thread by cancels and onDestroy, read on the worker thread after the
     * download returns.
     */
    private volatile boolean cancelled;

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Listener handed to UrlDownloader; it turns byte counts into PROGRESS broadcasts tagged with
     * the request it serves.
     */
    private final class ProgressReporter implements UrlDownloader.ProgressListener {
        private String sourceUri;
        private Intent requestIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressReporter(final String sourceUri, final Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Reports every 5% of the total, but never more often than every 2 MiB: for 100 MiB,
            // 5% is 5 MiB and wins; for 10 MiB, 5% is 512 KiB, so 2 MiB is used; an unset total of
            // 0 also gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long readBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and the flag is handed back to
            // the downloader as the result.
            if (!cancelled) {
                broadcastProgress(sourceUri, readBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a download still running when the service is destroyed end with
        // CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        // Cancels are handled in onStartCommand.
        if (ACTION_CANCEL.equals(workIntent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand, on another thread, can match cancels against this
        // request.
        sourceUri = workIntent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = workIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancel stops only the request it matched; the next one starts uncancelled.
        cancelled = false;
        final String destinationPath = workIntent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = workIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = workIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing OVERWRITE extra counts as true, so an existing file is replaced unless the
        // caller opts out.
        final boolean overwrite = workIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || destinationPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), workIntent);
            return;
        }

        File downloadedFile = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, workIntent);

        // stop here if the download was cancelled meanwhile
        if (cancelled) {
            // Checked before the null test, so a download that finished but was cancelled
            // meanwhile reports CANCELLED, never DOWNLOADED.
            broadcastCancelled(sourceUri, workIntent);
            return;
        }

        // Null means downloadFile already broadcast ERROR, so nothing more is sent; with overwrite
        // off and the file present, DOWNLOADED goes out with no DOWNLOADING before it.
        if (downloadedFile != null) {
            broadcastDownloaded(sourceUri, downloadedFile, workIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies unless it is older than the running request: with
                // requestTimestamp 1000, a cancel stamped 900 is ignored while 1000 or 1200
                // matches; a 0 on either side skips the check.
                boolean matchesCurrentRequest = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
                // A cancel without FROM_URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current one and pass the timestamp test.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && matchesCurrentRequest)) {
                    // Both flags are needed: the service flag decides the final broadcast, while
                    // the reporter's flag stops progress reports and is returned to the
                    // downloader.
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The CANCELLED broadcast follows once the running download has stopped.
                }
            }
        }
        // Cancel intents still reach onHandleIntent through this call, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL alone, since no
        // Content-Disposition or MIME type is passed.
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // Returns the existing file as if downloaded, without touching the network.
        if (!overwrite && file.exists()) {
            return file;
        }

        File out = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // go on without the lock
                    e.printStackTrace();
                }
            }

            // The resolved absolute path, not the requested one, is what DOWNLOADING and
            // DOWNLOADED report.
            String destinationPath = file.getAbsolutePath();
            broadcastDownloading(fromUri, destinationPath, requestIntent);

            progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            // Reached only if download returns without an IOException; out stays null otherwise.
            out = file;
        } catch (IOException e) {
            e.printStackTrace();
            // getMessage may return null, in which case ERROR carries no message text.
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // isHeld covers the case where acquire threw; the finally also runs for exceptions
            // other than IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return out;
    }

    /**
     * Action a caller sets to stop a matching download; onHandleIntent drops such intents.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev413647.app993348.FileDownloader.action.CANCEL";

    // incoming Intent extras
    private static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app993348.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev413647.app993348.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev413647.app993348.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev413647.app993348.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev413647.app993348.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev413647.app993348.extra.OVERWRITE";

    // outgoing Broadcast Intent actions
    private static final String ACTION_CANCELLED = "com.mivorio.dev413647.app993348.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev413647.app993348.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.mivorio.dev413647.app993348.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev413647.app993348.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev413647.app993348.FileDownloader.broadcast.ERROR";

    // outgoing Broadcast Intent extras
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev413647.app993348.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev413647.app993348.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app993348.extra.ERROR_MESSAGE";

    private void broadcastDownloading(final String fromUri, final String destinationPath, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so the FROM_URI and TO_PATH put below override any copies of
        // them.
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // TOTAL_BYTES is whatever setTotalBytes last gave the reporter, or 0 if it was never
        // called.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromUri, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final File downloadedFile, final Intent requestIntent) {
        // Reports the file's absolute path, which for a directory request includes the guessed
        // file name.
        String destinationPath = downloadedFile.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

}
