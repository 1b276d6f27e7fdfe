/*
 * Reads two preferences, each with a default when unset: adaptive columns are on, and the
 * reference width comes from the display density.
 */
package com.JalneZo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The grid's settings, in the app's default SharedPreferences.
 */
public class GridSettings {

    static final String ADAPTIVE_COLUMNS = "adaptive_columns";
    static final String REFERENCE_WIDTH = "reference_width";

    public static boolean useAdaptiveColumns(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(ADAPTIVE_COLUMNS, true);
    }

    /** In pixels of the display; by default the width of a phone held upright, 360dp. */
    public static int getReferenceWidth(Context pContext) {
        // 360dp times the density: at density 2.0 this gives 720 pixels, at 2.625 it gives 945.
        int _phoneWidth = Math.round(360 * pContext.getResources().getDisplayMetrics().density);
        return PreferenceManager.getDefaultSharedPreferences(pContext).getInt(REFERENCE_WIDTH, _phoneWidth);
    }
}
