/*
 * Base activity that each subclass configures by returning a tag. onCreate uses
 * StaticBaseActivityMapping to look up the layout and title for that tag, styles the action bar
 * and sets up shared preferences. Menu callbacks are also passed to the mapping by tag, and static
 * helpers log under one tag. title and preferences are static, so every instance uses the values
 * from the most recent onCreate.
 */
package com.galviNix.utilityPackage.baseApplication;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public abstract class ActivityBase extends Activity {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    public static final String    LOG_TAG               = "Demo Resort ";

    /**
     * When false, only log() messages are written and logVerbose() messages are dropped.
     */
    public static final Boolean   DEBUG                 = false;

    public static final Integer   TOAST_MESSAGE_DURATION = Toast.LENGTH_LONG;

    public static final String ACTIVITY_BAR_COLOR = "#FFFFFF";

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------
    private static String title;

    /**
     * Holds the application context from onCreate; it is null before onCreate runs.
     */
    private Context               context;

    /**
     * Fills the static preferences field and gives this instance its own editor; both getters
     * return null until this has run.
     */
    private SharedPreferences initializeSharedMemory() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        return preferences;
    }

    /**
     * Decides the layout, title and menu handling that StaticBaseActivityMapping supplies for this
     * activity.
     */
    protected abstract StaticBaseActivityMapping.ActivityTagEnum getActivityTag();

    /**
     * Hook for subclasses that must act before the layout is set; it does nothing by default.
     */
    protected void onCreateBeforeSetContentView() {

    }

    // ------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();

        this.onCreateBeforeSetContentView();

        this.setContentView(StaticBaseActivityMapping.getActivityLayout(this.getActivityTag()));

        // Must be set before setCustomActionBar, because that method reads the static title. A
        // leading tab is added to the title.
        ActivityBase.title = "\t" + this.getActivityTitle();

        if (this.getActionBar() != null) {
            this.setCustomActionBar(this.getActionBar());
        }

        this.initializeSharedMemory();
    }

    // ------------------------------------------------------------------------
    // GETTER & SETTER
    // ------------------------------------------------------------------------

    public static void setCustomActionBar(ActionBar actionBar) {
        // Enabling Up / Back navigation
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Gives the action bar a solid white background.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(ActivityBase.ACTIVITY_BAR_COLOR)));
        actionBar.setTitle(ActivityBase.title);
    }

    protected String getActivityTitle() {
        return StaticBaseActivityMapping.getTitle(this.getActivityTag(), this);
    }

    public void changeActivity(final Class<?> className) {
        startActivity(new Intent(getApplicationContext(), className));
    }

    // ------------------------------------------------------------------------
    // PREFENCES
    // ------------------------------------------------------------------------

    private static SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SharedPreferences getSharedMemoryRead() {
        return preferences;
    }

    public SharedPreferences.Editor getSharedMemoryEditor() {
        return editor;
    }

    /**
     * Writes the pending changes asynchronously, then opens a fresh editor so the next batch
     * starts empty.
     */
    public void commitMemoryChange() {
        this.editor.apply();
        this.editor = preferences.edit();
    }

    // ------------------------------------------------------------------------
    // CONTEXT
    // ------------------------------------------------------------------------
    public Context getContext() {
        return this.context;
    }

    // ------------------------------------------------------------------------
    // MENU
    // ------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        StaticBaseActivityMapping.setMenuItemTitle(this.getActivityTag(), menu, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        StaticBaseActivityMapping.setMenuItemBehavior(this.getActivityTag(), menu, this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns the mapping's result without calling super, so any item the mapping does not
        // handle reports false.
        return StaticBaseActivityMapping.setMenuButtonListener(item, this.getActivityTag(), this);

    }

    // ------------------------------------------------------------------------
    // LOG
    // ------------------------------------------------------------------------
    public static void logVerbose(final String log) {
        ActivityBase.logVerboseOrNot(log, true);
    }

    public static void log(final String log) {
        ActivityBase.logVerboseOrNot(log, false);
    }

    /**
     * With DEBUG true, every message is logged. With DEBUG false, only calls from log() are
     * logged; for example, logVerbose("x") writes nothing.
     */
    private static void logVerboseOrNot(final String log, final Boolean verboseOrNot) {
        if (ActivityBase.DEBUG != null) {
            if (ActivityBase.DEBUG) {
                Log.d(ActivityBase.LOG_TAG, log);
            } else if (!verboseOrNot) {
                Log.d(ActivityBase.LOG_TAG, log);
            }
        }
    }
}
