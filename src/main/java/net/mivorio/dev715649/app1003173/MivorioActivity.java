/*
 * Base activity for the app's screens. onCreate calls the setContentView() hook and shows or hides
 * the support action bar, turning on Up for detail screens or when a parent is reachable.
 * onPostCreate reads colorPrimary and passes it to onToolbarSwatchReady. onStart logs the screen
 * and posts onDelayedAdLoad a second later, and onStop cancels that post. Subclasses steer all of
 * this through the overridable getters at the end.
 */
package net.mivorio.dev715649.app1003173;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays out the screen through the setContentView() hook, shows
 * the action bar as the screen asks, offers Up to a reachable parent screen, hands the toolbar
 * colour to the screen and asks it to load its ads a little after it starts.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Made while the activity is constructed on the main thread, so the delayed ad load runs
     * there.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether one of a screen's parent screens is part of this app. */
    public static class ParentActivityChecker {
        public ParentActivityChecker() {
        }

        /** The look argument names the style the parent is shown in; every parent here has one look. */
        public boolean isReachable(Activity activity, String look) {
            return findParent(activity) != null;
        }

        /**
         * Tries getParentClassNamesArray() in order and returns the first class the package
         * manager resolves in this app. A name that isn't a declared activity throws
         * NameNotFoundException and is skipped. Screens that are not MivorioActivity, or that have
         * an empty list, get null.
         */
        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, name);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // Up shows for detail screens even without a reachable parent; tapping it there
                // falls through to super.onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar's colour is the swatch; the title keeps its own colour (-1).
            TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
            // -1 is what getColor returns when the theme sets no colorPrimary, and in that case
            // the status bar is left alone.
            int swatch = colors.getColor(0, -1);
            colors.recycle();
            if (getHandleCustomWindowColor() && swatch != -1) {
                getWindow().setStatusBarColor(swatch);
            }
            onToolbarSwatchReady(swatch, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        // Each onStart posts a fresh load and onStop removes it, so a screen stopped within the
        // second never loads its ads.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ComponentName parent = ParentActivityChecker.findParent(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back an existing parent instance and drops the screens above it
            // rather than stacking a new one; finish() then closes this screen.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ends a screen's onCreateOptionsMenu; the screen has already inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showParentItems) {
        // Only delegates to the platform's onCreateOptionsMenu; inflater and showParentItems are
        // not read here.
        return super.onCreateOptionsMenu(menu);
    }

    void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Lays out the screen; called from onCreate. */
    protected void setContentView() {
    }

    /** The toolbar's colours are known (-1: none). */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
    }

    /** Called a second after the screen starts, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Up is off by default and shows only where a subclass says so.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * With no names, findParent always gives null, and Up never navigates from this class.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * When true and colorPrimary is set, the status bar takes the toolbar colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When false, the action bar is hidden and no swatch is reported.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }
}
