package com.mivorio.dev413647.app993348;

/**
 * Callback for a track-info lookup started for one AudioItem.
 */
final class Audio550968StreamInfoListener implements MetadataTask.TrackInfoListener {
	final Audio550968 this$0;
	final AudioItem val$item;

	Audio550968StreamInfoListener(final Audio550968 activity, final AudioItem val$item) {
		this.this$0 = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Audio550968.showTrackInfo(this.this$0, this.val$item, trackInfo);
	}

	@Override
	public final void onError(final String lastBadHtml, final int code) {
		// Only codes -3 and -1 keep the returned HTML; -3 falls through on purpose, and any other
		// code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}
}
