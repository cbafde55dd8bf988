/*
 * Resolves labels for share text: getDefaultIndex returns the app-name string resource id without
 * using its context, and getLabel turns any string resource id into text through the given
 * Context.
 */
package com.mivorio.dev413647.app993348;

import android.content.Context;

/** The app's name, used where a share text has nothing else to name. */
public class AppLabels {

    /** The string resource of the app's name. */
    public static int getDefaultIndex(Context context) {
        return R.string.app_name;
    }

    public static String getLabel(Context context, int index) {
        return context.getString(index);
    }
}
