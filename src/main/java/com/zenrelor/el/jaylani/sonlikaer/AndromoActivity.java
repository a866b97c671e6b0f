package com.zenrelor.el.jaylani.sonlikaer;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), the base
 * colours the action bar and the screen's controls from the theme, offers the up button when a
 * parent screen exists, and loads ads once the screen is up.
 */
public abstract class AndromoActivity extends FragmentActivity {

    // Ads wait this long after onResume, so they never hold up the first frame.
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in onPause finds exactly the one that was posted.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;
    /**
     * Only onDelayedAdLoad sets this, and nothing clears it, so a screen loads its ads at most
     * once.
     */
    private boolean adLoaded;

    // The subclass inflates its layout here, so its views exist once super.onCreate returns.
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    // color and titleColor are -1 when the theme has none.
    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    // Class names (relative to the package) of the screens this one can go up to.
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // getActionBar is null when the theme has no action bar; the up button is then left out.
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after the subclass's onCreate, so the controls it inflated can take the colours.
        if (isToolbarEnabled()) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme without toolbar_theme gives -1, the "no colour" value onToolbarSwatchReady
            // expects.
            int titleColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme)) : -1;
            onToolbarSwatchReady(color, titleColor);

            ActionBar actionBar = getActionBar();
            // -1 means the theme has no primary colour, so the action bar keeps its default
            // background.
            if (actionBar != null && color != -1) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the first load, later resumes post nothing.
        if (!adLoaded) {
            adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onPause() {
        // A screen left before the delay ran tries again on its next resume.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    // Subclasses load their ads here and call super, which marks the load done for this screen.
    public void onDelayedAdLoad() {
        adLoaded = true;
    }

    protected void setToolbarTitle(int titleResId) {
        // Activity.setTitle updates both the window title and the action bar.
        setTitle(titleResId);
    }

    // The subclass inflates its own items; the base adds none, so it only lets the menu show.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the parent screen, which is the one below this in the task.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class ParentReachability {
        // A parent is reachable when the screen names a parent class other than its own. The
        // theme style does not change that.
        boolean isReachable(Activity activity, String style) {
            // Only AndromoActivity screens declare parents; any other activity has none.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Parent names are relative, so the package is put in front: in package "a.b", "Main"
            // becomes "a.b.Main".
            String prefix = activity.getPackageName() + ".";
            // One name other than this class is enough. An empty array, or one that names only
            // this class, gives false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
