/*
 * Appends each message to the Crashlytics log, sent along with the next crash or non-fatal report.
 */
package ru.quavinia.android.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Lines for the server: the crash reporter's log carries them there.
 */
public class ServerLogger {
    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
