/*
 * Fills the owner's track-info fields from the AudioItem's title and description, plus artist,
 * album and year from the metadata. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev413647.app993348;

final class TrackMetadataListener implements MetadataListener {
	final Audio550979 owner;
	final AudioItem audioItem;

	TrackMetadataListener(final Audio550979 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);

		owner.clearTrackInfoState();

		owner.trackInfoTitle = audioItem.title;
		// When metadata is null, artist, album and year get empty strings rather than nulls.
		if ( metadata != null ) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// The fields are filled in before resetTrackInfoScroll and showDialog(2), so both use the
		// new values.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		// This is called after every field is set, so the views are built from the new values.
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
