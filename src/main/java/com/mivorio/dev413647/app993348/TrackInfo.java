/*
 * An immutable value built once per status lookup. The listener counts and the bitrate are plain
 * ints, all zero in the shared empty instance.
 */
package com.mivorio.dev413647.app993348;

/**
 * A live stream's status as its server's status page reports it. MetadataTask reads it and the
 * screens show it in the track-info dialog.
 */
final class TrackInfo {

    /**
     * There is a single instance, so empty() can be compared with == instead of checking every
     * field.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title becomes "" here, which is what lets getSongTitle promise never to return
        // null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** "No status": the screens recognise this one instance by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song the stream plays now; "" when none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
