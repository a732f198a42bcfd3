/*
 * Robolectric tests of two UI helpers: WebViewHelper's version string for the WebView package, and
 * the click debouncing of DebouncedOnClickListener.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quavinia.android.utils.DebouncedOnClickListener;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void webViewVersionIsNameAndCodeOrNull() {
        // With no com.google.android.webview package installed, the version is null.
        assertNull(WebViewHelper.INSTANCE.getWebViewVersion(application.getPackageManager()));

        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "1.2";
        webView.setLongVersionCode(34);
        shadowOf(application.getPackageManager()).installPackage(webView);

        // versionName and the long version code join as "name (code)": 1.2 and 34 give "1.2 (34)".
        assertEquals("1.2 (34)", WebViewHelper.INSTANCE.getWebViewVersion(application.getPackageManager()));
    }

    @Test
    public void clickWithinTheIntervalIsDropped() throws Exception {
        AtomicInteger clicks = new AtomicInteger();
        DebouncedOnClickListener listener = new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View clickedView) {
                clicks.incrementAndGet();
            }
        };
        View view = new View(application);

        listener.onClick(view);
        // The second click comes within the 200 given to the constructor and is dropped.
        listener.onClick(view);
        assertEquals(1, clicks.get());

        // Sleeping 300 outlasts that interval, so the next click counts.
        Thread.sleep(300);
        listener.onClick(view);
        assertEquals(2, clicks.get());
    }
}
