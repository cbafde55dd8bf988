/*
 * Clears a non-null container's views; refresh does nothing.
 */
package com.mivorio.dev413647.app993348;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner helper: it shows no ad. The banner place stays empty so
 * the screens run without an ad service.
 */
public class AdHelper {

    /** Would load a banner into container (which may be null); leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null)
            container.removeAllViews();
    }

    /** Would refresh the banner when a screen comes back; there is none. */
    public static void refresh() {
    }
}
