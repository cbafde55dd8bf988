/*
 * Passes one MetadataTask result for a single AudioItem back to the owner. Loaded track info goes
 * to onTrackInfoLoaded together with that item, and two error codes record the stream URI in
 * lastBadHtml.
 */
package com.mivorio.dev413647.app993348;

final class TrackInfoLoadListener implements MetadataTask.TrackInfoListener {
	final Audio550979 owner;
	final AudioItem audioItem;

	TrackInfoLoadListener(final Audio550979 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The stored audioItem pairs the result with the item it was requested for.
		owner.onTrackInfoLoaded(audioItem, trackInfo);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only error codes -1 and -3 keep the stream's URI. Other errors are ignored.
		if ( errorCode == MetadataTask.ERROR_BAD_PAGE ||
				errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE ) {
			owner.lastBadHtml = streamUri;
		}
	}
}
