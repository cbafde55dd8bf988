/*
 * Runnable for a lookup that could not produce metadata. It removes dialog 3 and clears the
 * pending lookup, then fills the track fields with the item's title and description and blanks
 * artist, album, year and status. Finally it opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev413647.app993348;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audio550969TrackInfoError implements Runnable {
	final Audio550969 activity;
	final AudioItem item;

	Audio550969TrackInfoError(final Audio550969 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio550969.clearTrackInfoState(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio550969.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		Audio550969.updateTrackInfoViews(this.activity);
		this.activity.showDialog(2);
	}
}
