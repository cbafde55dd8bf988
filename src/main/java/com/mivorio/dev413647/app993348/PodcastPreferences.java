/*
 * The context parameter is unused and the answer is fixed, so callers can pass any context.
 */
package com.mivorio.dev413647.app993348;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public class PodcastPreferences {

    /** The app offers no choice of player: every track streams through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
