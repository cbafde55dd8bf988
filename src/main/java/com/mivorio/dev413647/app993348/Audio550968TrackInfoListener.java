package com.mivorio.dev413647.app993348;

/**
 * Fills the track-info dialog for one item from the metadata that was read.
 */
final class Audio550968TrackInfoListener implements MetadataListener {
	final Audio550968 this$0;
	final AudioItem val$item;

	Audio550968TrackInfoListener(final Audio550968 activity, final AudioItem val$item) {
		this.this$0 = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.this$0.removeDialog(3);
		// State is cleared before filling so no field from an earlier track survives.
		Audio550968.clearTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackMetadata != null) {
			this.this$0.trackInfoArtist = trackMetadata.artist;
			this.this$0.trackInfoAlbum = trackMetadata.album;
			this.this$0.trackInfoYear = trackMetadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio550968.refreshTrackInfo(this.this$0);
		// Set before updateTrackInfoViews so the views see the dialog as showing.
		this.this$0.showingTrackInfo = true;
		Audio550968.updateTrackInfoViews(this.this$0);
		this.this$0.showDialog(2);
	}
}
