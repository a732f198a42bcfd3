package ru.quavinia.android.vo;

/**
 * What LocationLiveData reports beside the location.
 */
public enum GpsStatus {
    /** A fix came in. */
    ENABLED,
    /** Location is off on the device. */
    DISABLED,
    /** The location permission is not granted; it has been asked for. */
    NO_PERMISSION,
    /** No fix in time: the last known location, if any, is given. */
    TIMEOUT
}
