/*
 * Publishes whether the GPS location provider is enabled, as an observable boolean. The value is
 * checked again on each change of the primary time key, not on provider events.
 */
package com.drabemex.observable_keys;

import android.content.Context;
import android.location.LocationManager;

import com.drabemex.base.App;

import app.core.EventBus;

public final class GpsProviderMonitor extends EventBus.ObservableValue
{
    public static final GpsProviderMonitor instance = new GpsProviderMonitor();

    public GpsProviderMonitor() {
        EventBus.register(new EventBus.BaseTopicListener(TimeKey.PRIMARY)
        {
            @Override
            public void onTopicChanged(EventBus.Topic topic) {
                GpsProviderMonitor.this.setValue(isGpsEnabled());
            }
        });
    }

    /**
     * Reports false when there is no context or no location service, as well as when GPS is
     * switched off.
     */
    public static boolean isGpsEnabled() {
        Context context = App.getContext();
        LocationManager locationManager = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
