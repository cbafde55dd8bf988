package com.mivorio.dev413647.app993348;

import android.widget.Toast;

final class PendingClearRunnable implements Runnable {
    final Audio551002 this$0;

    PendingClearRunnable(Audio551002 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG, and dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
