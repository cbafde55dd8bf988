package com.mivorio.dev413647.app993348;

final class AssetFailureRunnable implements Runnable {
    final Audio551002 this$0;
    final AudioItem val$a;

    AssetFailureRunnable(Audio551002 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio551002.clearTrackInfoState(this$0);
        // This is the same as the null-metadata path of TrackInfoCallback.
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio551002.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio551002.updateTrackInfoViews(this$0);
        this$0.showDialog(2);
    }
}
