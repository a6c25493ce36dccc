package preferences;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.viewer_pro.R;

public final class LocationModeListener implements RadioGroup.OnCheckedChangeListener {
    public final LocationSettingsActivity activity;


    // Switches the location mode to match the checked radio button
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Address maps to 1, coordinates to 2, locator to 3, and any other id to 0.
        LocationSettingsActivity activity = this.activity;
        if (checkedId == R.id.location_mode_address) {
            activity.locationMode = 1;
        } else if (checkedId == R.id.location_mode_coordinates) {
            activity.locationMode = 2;
        } else if (checkedId == R.id.location_mode_locator) {
            activity.locationMode = 3;
        } else {
            activity.locationMode = 0;
        }

        // Mode 0 uses the device location. With the permission (result 0) the last known fix, or
        // null, is applied at once; otherwise the permission is requested with request code 1 and
        // nothing is applied yet.
        if (activity.locationMode == 0) {
            boolean permission_granted =
                    (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED;
            if (permission_granted) {
                final Location lastKnownLocation = LocationTracker.getLastKnownLocation();
                activity.applyLocation(lastKnownLocation != null
                        ? LocationTracker.toObserver(lastKnownLocation) : null, false);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }

        // Runs for every mode, after locationMode is set.
        activity.updateInputVisibility();
    }

    public LocationModeListener(LocationSettingsActivity activity) {
        this.activity = activity;
    }
}
