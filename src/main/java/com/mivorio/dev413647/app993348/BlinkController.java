/*
 * Repeats a callback until stopped by posting one Runnable to the main-thread Handler, which posts
 * itself again after each run. The running flag keeps start from queuing a second loop, and stop
 * removes the pending post.
 */
package com.mivorio.dev413647.app993348;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick runs at once on start, then every INTERVAL_MS.
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; a second start while running changes nothing. */
    public void start() {
        // Without this guard, a second start would queue a second loop and double the tick rate.
        if (running)
            return;
        running = true;
        handler.post(loop);
    }

    public void stop() {
        running = false;
        // Removes the pending run so no further tick fires.
        handler.removeCallbacks(loop);
    }
}
