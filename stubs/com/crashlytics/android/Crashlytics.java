/* Stand-in for the Fabric Crashlytics SDK, which is not served: it hands each call to the
 * FirebaseCrashlytics stand-in, which keeps and logs it. */
package com.crashlytics.android;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        FirebaseCrashlytics.getInstance().log(tag + ": " + msg);
    }

    public static void setLong(String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
