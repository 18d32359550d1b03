/*
 * Subclasses supply the hooks, and the base calls them in lifecycle order: onCreate calls
 * setContentView() and then sets up the action bar, onPostCreate calls onToolbarSwatchReady, and
 * onResume logs the page view. Up is decided by isParentReachable() together with the first entry
 * of getParentClassNamesArray(): the first says whether Up shows, the second says where it goes.
 */
package com.mivorio.dev706481.app753012;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content through its setContentView() hook,
 * shows its title in the action bar, offers Up when a parent screen is reachable, hands the action
 * bar's colours to onToolbarSwatchReady once the screen is created, and logs each page view.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /** Sets the screen's content view; called at the start of onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Read both when the Up arrow is set up and when Home is handled; a Home press only navigates
     * while this returns true.
     */
    protected abstract boolean isParentReachable();

    /**
     * Only element 0 is used, as the Up target; setClassName looks it up in this app's package, so
     * it must be a fully qualified activity class name.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * When false, the action bar is hidden and onToolbarSwatchReady gets -1 as the toolbar colour.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Told the action bar's colour (-1 for none) and a text colour for the screen's controls (-1:
     * derive it from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int themeColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Null for a theme without an action bar; then neither Up nor hiding is applied.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The theme colour passed is always -1; the toolbar colour is the theme's colorPrimary
        // only while the toolbar is enabled.
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to a screen logs another page view.
        FlurryTracker.logPageView(getActivityTypeForAnalytics());
    }

    void setToolbarTitle(int titleResId) {
        // The action bar shows whatever setTitle sets as the screen's title.
        setTitle(titleResId);
    }

    /**
     * Finishes a screen's options menu after the screen inflated its own items; the base adds no
     * items of its own, so the flag (false on every screen) changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // With CLEAR_TOP, a parent already in this task is brought forward and the screens
            // above it are closed; finish() ends this screen either way.
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Other items, and Home when no parent is reachable, are handed to the framework.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    static class ParentChecker {
        /**
         * Whether the screen's first parent class is an activity of this app; style names the Up
         * style the screen asks for.
         */
        boolean isReachable(Context context, String style) {
            // The context must be a MivorioActivity, or this cast throws.
            String[] parents = ((MivorioActivity) context).getParentClassNamesArray();
            // An empty array counts as unreachable; otherwise resolveActivity returns null when no
            // activity in the manifest matches the first class name.
            return parents.length > 0
                    && context.getPackageManager().resolveActivity(new Intent().setClassName(context, parents[0]), 0) != null;
        }
    }
}
