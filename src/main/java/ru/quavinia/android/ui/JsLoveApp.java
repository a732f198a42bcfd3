/*
 * Holds only LocationTimeout, the immutable wait in milliseconds after which LocationLiveData
 * falls back to the last known location.
 */
package ru.quavinia.android.ui;

/**
 * The web page's bridge; only its location request settings are part of this code.
 */
public class JsLoveApp {
    public static class LocationTimeout {
        private final long timeout;

        public LocationTimeout(long timeout) {
            this.timeout = timeout;
        }

        /** How long to wait for a fix, in milliseconds. */
        public long getTimeout() {
            return timeout;
        }
    }
}
