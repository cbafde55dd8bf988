/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev413647.app993348;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio550979 owner;

	UnableToGetTrackInfoRunnable( final Audio550979 owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
