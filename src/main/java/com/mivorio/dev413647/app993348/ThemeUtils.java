/*
 * Static helpers that read from the theme of whatever context they are given, so the same
 * attribute can give different values under a wrapper made by getThemedContext. All colour lookups
 * go through one private reader that always recycles its TypedArray.
 */
package com.mivorio.dev413647.app993348;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and theme references from a context's theme. */
public class ThemeUtils {

    /** The resource id the attribute refers to, 0 if the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows an attribute that points at another attribute until a resource
        // is reached, and that resource's id is returned.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /** The context with the theme themeRes laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour the attribute names, 0 if the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array has one element, so the attribute's value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally so the array goes back to the pool even when getColor throws.
            a.recycle();
        }
    }
}
