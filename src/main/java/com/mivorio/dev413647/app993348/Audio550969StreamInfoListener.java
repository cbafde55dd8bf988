package com.mivorio.dev413647.app993348;

/**
 * Callback for a track-info lookup started for one AudioItem.
 */
final class Audio550969StreamInfoListener implements MetadataTask.TrackInfoListener {
	final Audio550969 this$0;
	final AudioItem val$item;

	Audio550969StreamInfoListener(final Audio550969 activity, final AudioItem val$item) {
		this.this$0 = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Audio550969.showTrackInfo(this.this$0, this.val$item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 keep the returned HTML; -3 falls through on purpose, and any other
		// code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
		}
	}
}
