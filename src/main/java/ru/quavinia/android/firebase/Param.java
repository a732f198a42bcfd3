/*
 * Immutable key and Serializable value pair, made only through of(), that AnalyticsUtils.logEvent
 * takes as event parameters.
 */
package ru.quavinia.android.firebase;

import java.io.Serializable;

/**
 * One key and value of an analytics event.
 */
public class Param {
    public final String key;
    public final Serializable value;

    private Param(String key, Serializable value) {
        this.key = key;
        this.value = value;
    }

    public static Param of(String key, Serializable value) {
        return new Param(key, value);
    }
}
