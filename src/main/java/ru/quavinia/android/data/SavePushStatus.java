package ru.quavinia.android.data;

/**
 * Result of saving the push settings; GooglePayInfoController never sets one.
 */
public class SavePushStatus {
}
