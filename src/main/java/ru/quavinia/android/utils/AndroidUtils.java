/*
 * Joins Build manufacturer and model with one space.
 */
package ru.quavinia.android.utils;

import android.os.Build;

public class AndroidUtils {
    /** Manufacturer and model, as "Google Pixel 7". */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
