/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev413647.app993348;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio550979 owner;
	final AudioItem audioItem;

	ShowTrackInfoRunnable( final Audio550979 owner, final AudioItem audioItem ) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfoState();
		// This runs before the new values are assigned, whereas TrackMetadataListener calls it
		// after assigning them.
		owner.updateTrackInfoViews();

		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
