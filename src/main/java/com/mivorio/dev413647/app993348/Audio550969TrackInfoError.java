package com.mivorio.dev413647.app993348;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audio550969TrackInfoError implements Runnable {
	final Audio550969 this$0;
	final AudioItem val$item;

	Audio550969TrackInfoError(final Audio550969 activity, final AudioItem val$item) {
		this.this$0 = activity;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio550969.clearTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio550969.refreshTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio550969.updateTrackInfoViews(this.this$0);
		this.this$0.showDialog(2);
	}
}
