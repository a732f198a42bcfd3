/* Stand-in for Firebase Crashlytics, whose SDK reports to Google's servers, which no run may reach:
 * it keeps what it is given in memory and writes it to the Android log. */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final Map<String, Object> keys = new ConcurrentHashMap<>();
    public final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    /**
     * Always hands back the one instance; the real getInstance throws when the default FirebaseApp
     * is not set up.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logs.add(message);
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, long value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, throwable);
    }
}
