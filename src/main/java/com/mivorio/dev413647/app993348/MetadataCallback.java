package com.mivorio.dev413647.app993348;

final class MetadataCallback implements MetadataTask.TrackInfoListener {
    final Audio551002 this$0;
    final AudioItem val$a;

    MetadataCallback(Audio551002 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTrackInfo) {
        Audio551002.showTrackInfo(this$0, val$a, aTrackInfo);
    }

    @Override
    public final void onError(String aBadHtml, int aResultCode) {
        // Only result codes -3 and -1 keep the returned HTML in lastBadHtml. Every other error
        // code is ignored.
        switch (aResultCode) {
        case -3:
        case -1:
            this$0.lastBadHtml = aBadHtml;
            break;

        default:
            break;
        }
    }
}
