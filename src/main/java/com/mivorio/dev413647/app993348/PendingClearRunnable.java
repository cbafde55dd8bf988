/*
 * Posted work for Audio551002 that closes its dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev413647.app993348;

import android.widget.Toast;

final class PendingClearRunnable implements Runnable {
    final Audio551002 activity;

    PendingClearRunnable(Audio551002 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
