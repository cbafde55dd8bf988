/*
 * A one-method callback through which tag readers hand back their result.
 */
package com.mivorio.dev413647.app993348;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the main thread; null when they
 * could not be read.
 */
interface MetadataListener {

    void onMetadata(TrackMetadata trackMetadata);
}
