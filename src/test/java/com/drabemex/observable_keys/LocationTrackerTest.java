/*
 * Checks how LocationTracker builds the observer GroundStation from saved settings or from device
 * fixes, and that GpsProviderMonitor reads the GPS provider state again on each time tick.
 * Robolectric's ShadowLocationManager supplies the last known fix and the provider state, and
 * records the registered update listeners. Each test resets preferences, observable values, the
 * network state and the tracker's last location.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.core.EventBus;
import app.core.Settings;
import com.drabemex.viewer_pro.R;
import orbit.GroundStation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    Application app;
    ShadowLocationManager locations;

    @Before
    public void setUp() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
        // The tracker is a shared instance, so a fix left from a previous test would otherwise be
        // reused.
        LocationTracker.instance.lastLocation = null;
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * All fixes share the provider and altitude, so tests differ only in latitude and longitude.
     */
    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(300);
        return location;
    }

    /**
     * GroundStation keeps angles in radians, while the tests compare degrees.
     */
    static double latitude(GroundStation station) {
        return Math.toDegrees(station.latitudeRad);
    }

    @Test
    public void savedPlaceGivesTheObserver() {
        Settings.locationMode.setValue(2);
        Settings.latitude.setValue(48.2f);
        Settings.longitude.setValue(16.4f);
        Settings.altitude.setValue(170f);

        GroundStation station = LocationTracker.currentObserver();

        // The tolerance is 1e-4 because settings are floats, and 48.2f widened to double is not
        // exactly 48.2.
        assertEquals(48.2, latitude(station), 1e-4);
        assertEquals(16.4, Math.toDegrees(station.longitudeRad), 1e-4);
        assertEquals(170, station.altitudeMeters, 1e-3);
        // With no location name set, the observer takes the localized unknown-location string.
        assertEquals(app.getString(R.string.dialog_location_unknown), station.name);

        Settings.locationName.setValue("Vienna");
        // The name is read through loadSavedObserver right after the setting changes.
        assertEquals("Vienna", LocationTracker.loadSavedObserver().name);
    }

    @Test
    public void deviceModeFollowsFixesOfAKilometreOrMore() {
        // Both location permissions are granted first so that the tracker may read the last fix
        // and request updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(50.0, 10.0));
        Settings.locationMode.setValue(1);
        LocationTracker.currentObserver();

        // Switching to mode 0 reloads the observer from the last fix and asks for updates.
        Settings.locationMode.setValue(0);
        GroundStation first = LocationTracker.currentObserver();
        assertEquals(50.0, latitude(first), 1e-6);

        // The fixes below are fed to this listener, so the test first confirms that it is
        // registered with the GPS provider.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(LocationTracker.instance.listener));

        // The first fix is taken; then 800 m from it is ignored and 1.2 km replaces it.
        LocationTracker.instance.listener.onLocationChanged(fix(50.1, 10.0));
        GroundStation moved = LocationTracker.currentObserver();
        assertEquals(50.1, latitude(moved), 1e-6);
        // 0.0072 degrees of latitude is about 800 m (one degree is roughly 111 km), which is under
        // 1 km, so the same station object stays.
        LocationTracker.instance.listener.onLocationChanged(fix(50.1072, 10.0));
        assertSame(moved, LocationTracker.currentObserver());
        // 0.0108 degrees from the accepted fix at 50.1 is about 1.2 km, so this fix replaces it.
        // It is only 400 m from the ignored fix, which shows that ignored fixes do not become the
        // reference.
        LocationTracker.instance.listener.onLocationChanged(fix(50.1108, 10.0));
        assertEquals(50.1108, latitude(LocationTracker.currentObserver()), 1e-6);

        // Switching to a saved place gives that place, not the last fix.
        Settings.latitude.setValue(48.2f);
        // Only latitude is set here, so the check covers latitude alone.
        Settings.locationMode.setValue(2);
        assertEquals(48.2, latitude(LocationTracker.currentObserver()), 1e-4);
    }

    @Test
    public void gpsMonitorFollowsTheProviderOnEachTick() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GpsProviderMonitor.instance.getValue();
        // Each new value of TimeKey.PRIMARY makes the monitor read the provider again; the values
        // 1 and 2 differ so that each set counts as a change.
        TimeKey.PRIMARY.setValue(1L);
        assertEquals(Boolean.FALSE, GpsProviderMonitor.instance.getValue());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TimeKey.PRIMARY.setValue(2L);
        assertEquals(Boolean.TRUE, GpsProviderMonitor.instance.getValue());
    }
}
