/*
 * Runnable that ends a failed lookup by removing progress dialog 3 from the activity and showing
 * the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev413647.app993348;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast about the failed lookup.
 */
final class Audio550968TrackInfoDismiss implements Runnable {
	final Audio550968 activity;

	Audio550968TrackInfoDismiss(final Audio550968 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
