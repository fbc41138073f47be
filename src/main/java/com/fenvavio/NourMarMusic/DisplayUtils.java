/*
 * Reads the current orientation and the display width in pixels from the context's resources, as
 * they stand at the time of the call.
 */
package com.fenvavio.NourMarMusic;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The orientation and size of the display.
 */
public final class DisplayUtils {

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
