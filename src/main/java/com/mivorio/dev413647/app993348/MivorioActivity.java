/*
 * Abstract base activity for the app's screens. Subclasses answer the abstract questions and
 * supply their layout in setContentView(). onCreate uses those answers to show an Up arrow or hide
 * the action bar. onPostCreate reports the primary colour and posts the ad-load hook, and
 * onDestroy withdraws that hook.
 */
package com.mivorio.dev413647.app993348;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. Its onCreate sets the screen's layout through the no-argument
 * setContentView() hook and sets up the action bar, which serves as the toolbar. Once the screen
 * is created it hands the toolbar colours to onToolbarSwatchReady and, after the first layout,
 * calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether Up navigation has somewhere to go: a screen is reachable from its parent when
     * one of the class names of getParentClassNamesArray() is an activity of this app.
     */
    public static class ParentChecker {

        /** style is the look of the Up arrow the screen asks for; this base has only one. */
        public boolean isReachable(Activity activity, String style) {
            // The activity must be a MivorioActivity, because it is cast to reach the names; any
            // other type throws ClassCastException.
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class not declared in
                    // this app, so the first declared class ends the search.
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app: try the next one
                }
            }
            // An empty name array means there is no parent.
            return false;
        }
    }

    /**
     * One instance is kept in a field so that onDestroy can remove exactly the callback that
     * onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the subclass layout is in place before the action bar work
        // below.
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        // getSupportActionBar returns null when the window has no action bar; both toolbar
        // settings are then skipped.
        if (toolbar != null) {
            if (isToolbarEnabled())
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                toolbar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar is drawn in colorPrimary; its text colour comes from the toolbar theme (-1).
        if (isToolbarEnabled()) {
            // A result of 0 is treated as unresolved and passed on as -1.
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(color != 0 ? color : -1, -1);
        }
        // Posting to the decor view runs the hook on the main thread after the work already
        // queued, such as the first layout pass.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps onDelayedAdLoad from running on a destroyed screen if it has
        // not run yet.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens at the end of onCreateOptionsMenu(Menu), after they have inflated their
     * own items. addCommonItems asks for the base's common items; this base has none.
     * @return true: the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the screen has been laid out: banner ads may load now. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colours once they are known.
     * @param color the toolbar colour, -1 for none
     * @param textColor the toolbar's text colour, -1 to take it from the toolbar theme
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
