/*
 * Robolectric tests of how PayInfoController answers a location request, read back from
 * getLocation() as a pair of GpsStatus and Location. setUp leaves GPS as the only enabled provider
 * and grants fine location. Tests then feed fixes through ShadowLocationManager and move the main
 * looper on. They switch the provider or the permission off to reach each status. Each test hangs
 * an empty observer on getLocation() before reading it.
 */
package ru.quavinia.android.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.quavinia.android.TestSupport.start;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Pair;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import ru.quavinia.android.TestSupport;
import ru.quavinia.android.ui.AppWebActivity;
import ru.quavinia.android.ui.JsLoveApp.LocationTimeout;
import ru.quavinia.android.vo.GpsStatus;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        locationManager = shadowOf(application.getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current time.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void requestLocationGivesTheFix() throws Exception {
        PayInfoController controller = start();
        controller.getLocation().observeForever(value -> { });

        // The fix arrives inside the 10_000 timeout, and idling the main looper delivers it,
        // giving ENABLED with that fix.
        controller.requestLocation(new LocationTimeout(10_000));
        locationManager.simulateLocation(location(55.75, 37.62));
        shadowOf(Looper.getMainLooper()).idle();

        Pair<GpsStatus, Location> answer = controller.getLocation().getValue();
        assertEquals(GpsStatus.ENABLED, answer.first);
        assertEquals(55.75, answer.second.getLatitude(), 1e-9);
        assertEquals(37.62, answer.second.getLongitude(), 1e-9);
    }

    @Test
    public void withoutAFixTheStatusTellsWhy() throws Exception {
        PayInfoController controller = start();
        controller.getLocation().observeForever(value -> { });

        // no fix in time: the last known location
        locationManager.simulateLocation(location(59.93, 30.31));
        // The fix is simulated before the request, so it is only a last known location. Idling two
        // seconds gets past the 1_000 timeout, and the answer is TIMEOUT carrying 59.93.
        controller.requestLocation(new LocationTimeout(1_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(GpsStatus.TIMEOUT, controller.getLocation().getValue().first);
        assertEquals(59.93, controller.getLocation().getValue().second.getLatitude(), 1e-9);

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.requestLocation(new LocationTimeout(1_000));
        // With GPS disabled the answer is set at once, without idling the looper, and carries no
        // location.
        assertEquals(GpsStatus.DISABLED, controller.getLocation().getValue().first);
        assertNull(controller.getLocation().getValue().second);

        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.requestLocation(new LocationTimeout(1_000));
        assertEquals(GpsStatus.NO_PERMISSION, controller.getLocation().getValue().first);
        assertNull(controller.getLocation().getValue().second);
        // Without the permission, the controller asks the activity for it with request code 1.
        assertEquals(1, shadowOf((AppWebActivity) controller.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void afterARotationTheNewScreenAsksForThePermission() throws Exception {
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is denied before the screen exists; recreate() replaces the activity, and
        // the controller is taken from the new one.
        ActivityController<AppWebActivity> screen = Robolectric.buildActivity(AppWebActivity.class).setup();
        screen.recreate();
        PayInfoController controller = screen.get().payInfoController;
        controller.getLocation().observeForever(value -> { });

        controller.requestLocation(new LocationTimeout(1_000));
        assertEquals(GpsStatus.NO_PERMISSION, controller.getLocation().getValue().first);
        // The request goes to the recreated activity that screen.get() now returns, with the same
        // code 1.
        assertEquals(1, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
    }
}
