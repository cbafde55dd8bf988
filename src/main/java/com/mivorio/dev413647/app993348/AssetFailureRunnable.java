/*
 * Runnable that replaces progress dialog 3 with track-info dialog 2 after an asset lookup failed.
 * It clears the pending lookup and fills the activity's track fields from the item alone, blanking
 * artist, album, year and status. It then resets the scroll and opens dialog 2, so it touches
 * dialogs and must run on the main thread.
 */
package com.mivorio.dev413647.app993348;

final class AssetFailureRunnable implements Runnable {
    final Audio551002 activity;
    final AudioItem item;

    AssetFailureRunnable(Audio551002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio551002.clearTrackInfoState(activity);
        // This is the same as the null-metadata path of TrackInfoCallback.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio551002.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio551002.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
