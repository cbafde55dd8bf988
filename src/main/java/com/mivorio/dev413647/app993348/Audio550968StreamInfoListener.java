/*
 * Callback bound to one Audio550968 and one AudioItem. A successful status lookup is handed with
 * both to the static Audio550968.showTrackInfo. An error changes no dialog here and at most
 * records the stream's URI in the activity's lastBadHtml.
 */
package com.mivorio.dev413647.app993348;

/**
 * Callback for a track-info lookup started for one AudioItem.
 */
final class Audio550968StreamInfoListener implements MetadataTask.TrackInfoListener {
	final Audio550968 activity;
	final AudioItem item;

	Audio550968StreamInfoListener(final Audio550968 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Audio550968.showTrackInfo(this.activity, this.item, trackInfo);
	}

	@Override
	public final void onError(final String streamUri, final int code) {
		// Only codes -3 and -1 keep the stream's URI; -3 falls through on purpose, and any other
		// code is ignored.
		switch (code) {
		case MetadataTask.ERROR_NOT_STATUS_PAGE:
		case MetadataTask.ERROR_BAD_PAGE:
			this.activity.lastBadHtml = streamUri;
		}
	}
}
