/*
 * Reports the installed WebView package's version as "versionName (versionCode)", or null when
 * that package is not found.
 */
package ru.quavinia.android.ui

import android.content.pm.PackageManager

object WebViewHelper {
    private var cachedVersion: String? = null
    private var versionChecked = false
    fun getWebViewVersion(packageManager: PackageManager): String? {
        if (versionChecked) {
            return cachedVersion
        }
        var version: String? = null
        try {
            // A NameNotFoundException for a missing package is swallowed below, leaving version
            // null.
            val packageInfo = packageManager.getPackageInfo("com.google.android.webview", 0)
            version = packageInfo.versionName + " (" + packageInfo.versionCode + ")"
        }
        catch (p: PackageManager.NameNotFoundException) {

        }
        cachedVersion = version
        return version
    }
}
