package com.mitatia.myapp;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Layout settings shared by the grid screens.
 */
public final class LayoutUtils {
    /**
     * Key of the user's setting, in the default shared preferences, that fits the grid's columns
     * to the width.
     */
    public static final String PREF_COLUMN_FITTING = "column_fitting";

    private LayoutUtils() {
    }

    // Column fitting is on unless the user turned it off.
    public static boolean isColumnFittingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_COLUMN_FITTING, true);
    }

    // The width in pixels that the grid's columns share at the requested span count.
    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
