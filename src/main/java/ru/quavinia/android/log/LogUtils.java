/*
 * Attaches the event id under the event name as a Crashlytics key, then records the throwable as a
 * non-fatal exception.
 */
package ru.quavinia.android.log;

import com.crashlytics.android.Crashlytics;

public class LogUtils {
    public static void logError(Throwable ex, String eventName, long eventId){
       Crashlytics.setLong(eventName, eventId);
       Crashlytics.logException(ex);
    }
}
