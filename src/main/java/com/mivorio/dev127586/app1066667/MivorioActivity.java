/*
 * Base for the app's screens: onCreate calls the screen's setContentView() hook, optionally makes
 * R.id.toolbar the action bar and sets Up from isParentReachable(). onPostCreate, after the
 * subclass's onCreate has built its views, looks up the primary and toolbar text colours,
 * optionally colours the status bar, calls onToolbarSwatchReady() and schedules onDelayedAdLoad()
 * one second later on the main thread. onStart logs a view event through Analytics each time the
 * screen starts, and onDestroy drops a pending ad load.
 */
package com.mivorio.dev127586.app1066667;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base: sets the content through the setContentView() hook, installs the layout's
 * toolbar, hands the toolbar colours to the screen once its controls exist, reports each start
 * to Analytics and gives the screen its delayed turn to load an ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MS = 1000L;

    /**
     * The same Runnable instance is posted and removed, which is what lets removeCallbacks in
     * onDestroy find it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout: called by onCreate before it returns. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Whether Up is shown. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /** true: the base colours the status bar with the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's colour and its text colour; -1 for either means none is known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById below can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // getSupportActionBar() is null when the theme has no action bar and no toolbar was
        // installed, so Up is set only when a bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now.
        int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int textColor = 0;
        // The text colour stays 0 unless this lookup returns a nonzero theme resource.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        // The status bar is coloured only when a primary colour was found and the screen opts in.
        if (color != 0 && getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(color);
        }
        // A 0 from either lookup is passed on as -1, so a colour whose int value is 0 (fully
        // transparent black) is also reported as -1.
        onToolbarSwatchReady(color != 0 ? color : -1, textColor != 0 ? textColor : -1);
        // Posted once per creation, so a recreated screen posts again; onDestroy removes a still
        // pending post so it does not run on a destroyed screen.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, so one screen can log
        // several views.
        Analytics.trackEvent(getActivityTypeForAnalytics(),
                isDetailActivity() ? "View detail" : "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Runs a second after creation; each screen loads its own ad slot after calling super. */
    public void onDelayedAdLoad() {
    }

    /** The screens call this last from onCreateOptionsMenu(Menu); show: whether to display it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // super is always called first; show only decides the returned value, so with show false
        // the menu is built but not displayed.
        return super.onCreateOptionsMenu(menu) && show;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Tells whether a screen's parent (see getParentClassNamesArray) is a screen of this app. */
    public static class ParentChecker {

        /** key names the caller's family of parents; this app has one, so it is not consulted. */
        public boolean isReachable(Activity activity, String key) {
            // Any other activity has no parent list, so it is never reachable.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException when the name is not an
                    // activity declared by this package. The first name that resolves makes the
                    // parent reachable, and an empty array gives false.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return false;
        }
    }
}
