/*
 * Connects a MetadataTask to Audio551002: a status that was found is shown for the given item
 * through Audio551002.showTrackInfo, and some failures record the stream address on the activity.
 */
package com.mivorio.dev413647.app993348;

final class MetadataCallback implements MetadataTask.TrackInfoListener {
    final Audio551002 activity;
    final AudioItem item;

    MetadataCallback(Audio551002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTrackInfo) {
        Audio551002.showTrackInfo(activity, item, aTrackInfo);
    }

    @Override
    public final void onError(String streamUri, int aResultCode) {
        // Only result codes -3 and -1 keep the stream's URI in lastBadHtml. Every other error
        // code is ignored.
        switch (aResultCode) {
        case MetadataTask.ERROR_NOT_STATUS_PAGE:
        case MetadataTask.ERROR_BAD_PAGE:
            // The stored address stays there until the next error with one of these two codes
            // overwrites it.
            activity.lastBadHtml = streamUri;
            break;

        default:
            break;
        }
    }
}
