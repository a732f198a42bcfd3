/*
 * Location requests run only while the LiveData has an active observer. onActive checks the
 * fine-location permission, then registers with every enabled provider on the main looper and arms
 * a timeout. The first fix cancels the timeout and sets ENABLED; if the timeout fires first, the
 * newest last known fix from either provider is set with TIMEOUT. onInactive undoes both the
 * registration and the timer.
 */
package ru.quavinia.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import ru.quavinia.android.ui.JsLoveApp;
import ru.quavinia.android.vo.GpsStatus;

/**
 * The device's location while observed, with the status it was found in.
 */
public class LocationLiveData extends LiveData<Pair<GpsStatus, Location>> implements LocationListener {
    /**
     * Both providers are requested when enabled and both are read on timeout.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Activity activity;
    private final int permissionRequestCode;
    private final JsLoveApp.LocationTimeout timeout;
    private final LocationManager locationManager;
    /**
     * Bound to the main looper so the timeout callback runs where setValue may be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks cancels exactly what postDelayed queued.
     */
    private final Runnable onTimeout = this::postLastKnownLocation;

    public LocationLiveData(Activity activity, Context context, int permissionRequestCode, JsLoveApp.LocationTimeout timeout) {
        this.activity = activity;
        this.permissionRequestCode = permissionRequestCode;
        this.timeout = timeout;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onActive() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
            // The permission result is not awaited; the request runs again the next time an
            // observer becomes active.
            setValue(Pair.create(GpsStatus.NO_PERMISSION, null));
            return;
        }
        boolean requested = false;
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // Zero minimum time and distance asks for every update the provider delivers.
                locationManager.requestLocationUpdates(provider, 0, 0f, this, Looper.getMainLooper());
                requested = true;
            }
        }
        if (!requested) {
            setValue(Pair.create(GpsStatus.DISABLED, null));
            return;
        }
        // Armed only after at least one provider was registered; a timeout of 5000 fires five
        // seconds later unless a fix arrives first.
        handler.postDelayed(onTimeout, timeout.getTimeout());
    }

    @Override
    protected void onInactive() {
        // Cancelled here so no TIMEOUT is set after the observers are gone.
        handler.removeCallbacks(onTimeout);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        handler.removeCallbacks(onTimeout);
        setValue(Pair.create(GpsStatus.ENABLED, location));
    }

    private void postLastKnownLocation() {
        Location last = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest getTime; stays null when neither provider has one.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        setValue(Pair.create(GpsStatus.TIMEOUT, last));
    }
}
