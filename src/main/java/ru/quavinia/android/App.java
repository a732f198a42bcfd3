/*
 * Initializes the preferences and analytics singletons at process start, so any activity or
 * service finds them ready.
 */
package ru.quavinia.android;

import android.app.Application;

import ru.quavinia.android.firebase.AnalyticsUtils;
import ru.quavinia.android.utils.AppPreferences;

/**
 * Sets up what every component needs before it runs: FcmService can start without the activity.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
        AnalyticsUtils.init(this);
    }
}
