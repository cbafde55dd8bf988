package com.mivorio.dev413647.app993348;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast about the failed lookup.
 */
final class Audio550969TrackInfoDismiss implements Runnable {
	final Audio550969 this$0;

	Audio550969TrackInfoDismiss(final Audio550969 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
			1).show();
	}
}
