/*
 * Handles the result of a track-info lookup for one AudioItem on one Audio551002 screen. It writes
 * the track's fields onto the activity, resets the dialog state and shows dialog 2 with the new
 * values.
 */
package com.mivorio.dev413647.app993348;

final class TrackInfoCallback implements MetadataListener {
    final Audio551002 activity;
    final AudioItem item;

    TrackInfoCallback(Audio551002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata aTrackMetadata) {
        activity.removeDialog(3);
        Audio551002.clearTrackInfoState(activity);
        // The title and description always come from the playlist item, never from the tags.
        activity.trackTitle = item.title;
        // Null metadata blanks artist, album and year so values from the previous track are not
        // shown. The shoutcast field is cleared in both cases.
        if (aTrackMetadata != null) {
            activity.trackArtist = aTrackMetadata.artist;
            activity.trackAlbum = aTrackMetadata.album;
            activity.trackYear = aTrackMetadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio551002.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The views are updated only after every field is set and showingTrackInfo is true.
        Audio551002.updateTrackInfoViews(activity);
        // Dialog 3 was removed before dialog 2 is shown.
        activity.showDialog(2);
    }
}
