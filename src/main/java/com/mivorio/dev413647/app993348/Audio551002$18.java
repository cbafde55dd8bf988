package com.mivorio.dev413647.app993348;

final class Audio551002$18 implements Runnable {
    final Audio551002 this$0;
    final AudioItem val$a;

    Audio551002$18(Audio551002 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio551002.access$5300(this$0);
        Audio551002.access$5500(this$0);
        // This is the same as the null-metadata path of Audio551002$17, but access$5500 runs
        // before the fields are filled in.
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio551002.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
