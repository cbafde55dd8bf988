/*
 * Reads an asset's tags on a background thread with MediaMetadataRetriever and passes the
 * resulting TrackMetadata, or null when reading fails, to the listener on the main thread. The
 * task owns the descriptor it is given and always closes it.
 */
package com.mivorio.dev413647.app993348;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track (opened with AssetManager.openFd) off the main thread and hands
 * them to its MetadataListener.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
        implements TrackInfoHolder {

    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any further ones are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because a descriptor from openFd points into a larger
            // file, so the retriever must read only this slice.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from an unreadable source becomes a null result for the listener
            // rather than a crash.
            return null;
        } finally {
            // Release and close run on every path, including the null result, so neither the
            // retriever nor the descriptor stays open.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // onPostExecute runs on the main thread, so the listener may change dialogs and views
        // directly.
        listener.onMetadata(trackMetadata);
    }
}
