/*
 * Writes the stored push token into a push_token cookie for the service URL, then flushes the
 * cookie store so the WebView sees it on its next request.
 */
package ru.quavinia.android.utils.network;

import android.webkit.CookieManager;

import ru.quavinia.android.utils.AppPreferences;

/**
 * Cookies that the web page of the service gets from the app.
 */
public class CookieUtil {
    public static final String SERVICE_URL = "https://service.example";

    /** Hands the current push token to the web page. */
    public static void updateCookies(AppPreferences preferences) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(SERVICE_URL, "push_token=" + preferences.getPushToken());
        cookieManager.flush();
    }
}
