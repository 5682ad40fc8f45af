package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
public class DeviceInfo {

    /**
     * True when the screen-size class is large or bigger.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size class; the rest of screenLayout holds other fields.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes rise small, normal, large, xlarge, so xlarge counts too; undefined is 0 and
        // counts as not large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
