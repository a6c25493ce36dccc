package preferences;

import android.location.Address;

import com.drabemex.settings.Geocoder;
import com.drabemex.settings.LocationSettingsActivity;

/**
 * Passes a geocoded address for a location name on to the callback.
 */
public final class LocationSaveTask implements Runnable {
    /**
     * The listener to handle the geocoding result once it is received
     */
    public final Geocoder.GeocodeCallback
            listener;

    public final String locationName;
    public final Address address;

    public LocationSaveTask(Geocoder.GeocodeCallback listener, String locationName, Address address) {
        this.listener = listener;
        this.locationName = locationName;
        this.address = address;
    }

    /**
     * Expects the listener to be an AddressInputHandler, or the cast throws ClassCastException.
     * The third argument is always null.
     */
    @Override
    public final void run() {
        LocationSettingsActivity.AddressInputHandler addressInputHandler =
                (LocationSettingsActivity.AddressInputHandler) listener;
        addressInputHandler.onGeocoded(locationName, address, null);
    }
}
