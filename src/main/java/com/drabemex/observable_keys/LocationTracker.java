/*
 * Supplies the observer position as an observable GroundStation. In location mode 0 it uses device
 * fixes: the last known fix when loading, then network and GPS updates through the listener. In
 * any other mode it builds the station from the saved name, latitude, longitude and altitude.
 * currentObserver fills the value lazily, and a change of the location-mode setting reloads it.
 * Each preference read first fills the shared Settings preferences handle from main_settings when
 * that handle is still null and a context exists.
 */
package com.drabemex.observable_keys;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.drabemex.base.App;
import com.drabemex.viewer_pro.R;

import java.util.Locale;

import app.core.AppLog;
import app.core.EventBus;
import app.core.Settings;
import orbit.GroundStation;

public class LocationTracker extends EventBus.ObservableValue
{
    public static final LocationTracker instance = new LocationTracker();

    /**
     * The last accepted fix, used as the reference point for the 1 km movement threshold; it is
     * not cleared when the mode changes.
     */
    public Location lastLocation;

    public final LocationListener listener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            Context context = App.getContext();
            if (Settings.Setting.preferences == null && context != null) {
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences preferences = Settings.Setting.preferences;
            int locationMode = preferences != null ? preferences.getInt("location_mode", 0) : 0;
            if (locationMode == 0) {
                if (lastLocation == null || lastLocation.distanceTo(location) >= 1_000) {
                    lastLocation = location;
                    // Accuracy is logged in whole metres, so 12.6 becomes 13m, or as none when the
                    // fix has no accuracy.
                    String accuracy = location.hasAccuracy()
                            ? String.format(Locale.US, "%.0fm", location.getAccuracy())
                            : "none";

                    AppLog.verbose(String.format(Locale.US, "Received GPS location: (%.03f %.03f) accuracy: %s",
                            location.getLatitude(), location.getLongitude(), accuracy));

                    // Only the coordinates and altitude come from the fix; the station's name
                    // fields are empty.
                    LocationTracker.this.setValue(toObserver(location));
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Lazily fills the value from loadSavedObserver and stores it directly in the shared values
     * map instead of calling setValue.
     */
    public static GroundStation currentObserver()
    {
        EventBus.ObservableValue tracker = instance;
        GroundStation observer = (GroundStation) tracker.getValue();
        if (observer == null) {
            observer = loadSavedObserver();
            EventBus.ObservableValue.values.put(tracker, observer);
        }

        return observer;
    }

    public LocationTracker()
    {
        // Returning to mode 0 reloads the observer and restarts updates. Switching to another mode
        // drops the observer, so currentObserver reads the saved place again, and leaves updates
        // running; the listener then ignores the fixes.
        EventBus.register(new EventBus.BaseTopicListener(Settings.locationMode)
        {
            @Override
            public void onTopicChanged(EventBus.Topic topic) {
                Context context = App.getContext();
                if (Settings.Setting.preferences == null && context != null) {
                    Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
                }
                SharedPreferences preferences = Settings.Setting.preferences;
                if ((preferences != null ? preferences.getInt("location_mode", 0) : 0) == 0) {
                    instance.setValue(loadSavedObserver());
                    restartUpdates();
                } else {
                    instance.setValue(null);
                }
            }
        });
    }

    /**
     * Prefers the GPS provider when fine permission is granted and falls back to the network
     * provider under coarse permission. Without a context there is no location manager and the
     * result is null.
     */
    public static Location getLastKnownLocation()
    {
        Context context = App.getContext();
        LocationManager locationManager = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        int fineLocationPermission = context != null ? ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) : -1;
        int coarseLocationPermission = context != null ? ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) : -1;

        Location location = null;
        if (locationManager != null) {
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (location == null && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                AppLog.verbose("No last GPS location");
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // Logged whenever no fix was found, including when the network provider was skipped
            // for lack of permission.
            if (location == null) AppLog.verbose("No last network location");
        }

        return location;
    }

    /**
     * Falls through to the saved values both outside mode 0 and in mode 0 when no last known fix
     * exists.
     */
    public static GroundStation loadSavedObserver()
    {
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences preferences = Settings.Setting.preferences;
        if ((preferences != null ? preferences.getInt("location_mode", 0) : 0) == 0) {
            Location location = getLastKnownLocation();
            if (location != null) {
                return toObserver(location);
            }
        }

        context = App.getContext();
        Context prefsContext = App.getContext();
        if (Settings.Setting.preferences == null && prefsContext != null) {
            Settings.Setting.preferences = prefsContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        preferences = Settings.Setting.preferences;
        // The stored placeholder "unknown" is replaced by the localized unknown-location string
        // when a context is available.
        String name = preferences != null ? preferences.getString("location_name", "unknown") : "unknown";
        if (name.equals("unknown") && context != null) {
            name = context.getString(R.string.dialog_location_unknown);
        }

        context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        preferences = Settings.Setting.preferences;
        // Coordinates are stored as floats and widened to double, so they carry only float
        // precision; missing values give 0, 0.
        double latitude = preferences != null ? preferences.getFloat("latitude", 0.0F) : 0.0F;

        context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        preferences = Settings.Setting.preferences;
        double longitude = preferences != null ? preferences.getFloat("longitude", 0.0F) : 0.0F;

        context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        preferences = Settings.Setting.preferences;
        // A missing altitude defaults to 200.
        float altitude = preferences != null ? preferences.getFloat("altitude", 200.0F) : 200.0F;

        return new GroundStation(name, "", latitude, longitude, altitude);
    }

    /**
     * Drops any earlier requests for the listener before new ones are made. In mode 0 only, it
     * asks for one network fix if coarse permission is granted, and for one GPS fix plus repeating
     * GPS updates if fine permission is granted.
     */
    public static void restartUpdates()
    {
        Context context = App.getContext();
        LocationManager locationManager = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        if (locationManager == null) return;

        locationManager.removeUpdates(instance.listener);

        Context prefsContext = App.getContext();
        if (Settings.Setting.preferences == null && prefsContext != null) {
            Settings.Setting.preferences = prefsContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences preferences = Settings.Setting.preferences;
        if ((preferences != null ? preferences.getInt("location_mode", 0) : 0) == 0) {
            // context is non-null here, because a location manager was found above.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // A missing provider raises IllegalArgumentException, which is logged and
                    // skipped so the GPS requests below still run.
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, instance.listener, null);
                } catch (IllegalArgumentException failure) {
                    AppLog.debug("No network location provider available");
                }
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, instance.listener, null);
                    // Repeating updates are requested with a 120,000 ms (2 minute) minimum
                    // interval and a 1,000 m minimum distance, the same distance as the listener's
                    // own threshold.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120_000L, 1_000f, instance.listener);
                } catch (IllegalArgumentException failure) {
                    AppLog.debug("No GPS location provider available");
                }
            }
        }
    }

    /**
     * The fix's coordinates and altitude go into a station whose two name fields are empty
     * strings.
     */
    public static GroundStation toObserver(Location location)
    {
        return new GroundStation(
                "",
                "",
                location.getLatitude(),
                location.getLongitude(),
                location.getAltitude()
        );
    }
}
