/*
 * Static lookup keyed by ActivityTagEnum that gives each ActivityBase subclass its layout, title
 * and menu handling; the private constructor throws, so the class cannot be instantiated. HOME is
 * the only tag with a case. For HOME the title is empty, the menu is left as it is, and the button
 * listener returns false.
 */
package com.galviNix.utilityPackage.baseApplication;

import android.view.Menu;
import android.view.MenuItem;

import com.galvinix.campingtallinucci.R;

public class StaticBaseActivityMapping {

    private StaticBaseActivityMapping() {
        throw new AssertionError();
    }

    public enum ActivityTagEnum {
        ERROR,
        HOME,
    }

    static String getTitle(final ActivityTagEnum activityTag, final ActivityBase activity) {
        // Every tag, HOME included, currently gets an empty title.
        String title ="";

        switch (activityTag) {
            case HOME:
                break;
        }
        return title;
    }

    static int getActivityLayout(final ActivityTagEnum tag) {
        // Every tag other than HOME returns ERROR's ordinal, which is 0, instead of a layout
        // resource.
        int layout = ActivityTagEnum.ERROR.ordinal();
        switch (tag) {
            case HOME:
                layout = R.layout.activity_login_view;
                break;
        }
        return layout;
    }

    static void setMenuItemTitle(final ActivityTagEnum tag, final Menu menu, final ActivityBase activity) {
        switch (tag) {
            case HOME:
                break;
        }
    }

    static void setMenuItemBehavior(final ActivityTagEnum tag, final Menu menu, final ActivityBase activity) {
        switch (tag) {
            case HOME:
                break;
        }
    }

    static boolean setMenuButtonListener(final MenuItem item, final ActivityTagEnum tag, final ActivityBase activity) {
        // False reports the menu item as not handled.
        boolean response = false;

        switch (tag) {
            case HOME:
                break;
        }
        return response;
    }
}
