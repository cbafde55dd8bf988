package com.mivorio.dev413647.app993348;

final class TrackInfoCallback implements MetadataListener {
    final Audio551002 this$0;
    final AudioItem val$a;

    TrackInfoCallback(Audio551002 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(TrackMetadata aTrackMetadata) {
        this$0.removeDialog(3);
        Audio551002.clearTrackInfoState(this$0);
        this$0.trackTitle = val$a.title;
        // Null metadata blanks artist, album and year so values from the previous track are not
        // shown. The shoutcast field is cleared in both cases.
        if (aTrackMetadata != null) {
            this$0.trackArtist = aTrackMetadata.artist;
            this$0.trackAlbum = aTrackMetadata.album;
            this$0.trackYear = aTrackMetadata.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio551002.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio551002.updateTrackInfoViews(this$0);
        // Dialog 3 was removed before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
