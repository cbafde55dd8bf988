/*
 * Turns the metadata read for one item into the activity's track-info dialog. Progress dialog 3 is
 * removed first, and the title and description always come from the item. Artist, album and year
 * come from the metadata when there is any, and the status field is always blank. The steps run in
 * a fixed order: clear, fill, reset the scroll, mark the dialog as showing, update the views, then
 * call showDialog(2).
 */
package com.mivorio.dev413647.app993348;

/**
 * Fills the track-info dialog for one item from the metadata that was read.
 */
final class Audio550968TrackInfoListener implements MetadataListener {
	final Audio550968 activity;
	final AudioItem item;

	Audio550968TrackInfoListener(final Audio550968 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.activity.removeDialog(3);
		// State is cleared before filling so no field from an earlier track survives.
		Audio550968.clearTrackInfoState(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio550968.resetTrackInfoScroll(this.activity);
		// Set before updateTrackInfoViews so the views see the dialog as showing.
		this.activity.showingTrackInfo = true;
		Audio550968.updateTrackInfoViews(this.activity);
		this.activity.showDialog(2);
	}
}
