/*
 * An immutable holder of three tags. read needs a retriever whose data source is already set.
 */
package com.mivorio.dev413647.app993348;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (asset or remote), as MediaMetadataRetriever reads them. A tag the file
 * lacks is null.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        // Each key is read on its own, so a file with an artist but no year gives an artist and a
        // null year.
        return new TrackMetadata(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
