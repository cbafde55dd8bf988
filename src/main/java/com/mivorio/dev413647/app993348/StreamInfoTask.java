/*
 * Runs one lookup: doInBackground opens the first address passed to execute, reads the tags and
 * frees the retriever. onPostExecute then hands the result, which may be null, to the listener on
 * the main thread.
 */
package com.mivorio.dev413647.app993348;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its web address off the main thread and hands them
 * to its MetadataListener.
 */
final class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata>
        implements TrackInfoHolder {

    private final MetadataListener listener;

    StreamInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request goes out with no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read yields null, which the listener receives like
            // any other result.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        listener.onMetadata(trackMetadata);
    }
}
