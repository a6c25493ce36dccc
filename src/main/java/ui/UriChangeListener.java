/*
 * Offers a shared listener whose location selection callback does nothing.
 */
package ui;

import com.drabemex.viewer.SatelliteListFragment;

import java.net.URI;

public final class UriChangeListener implements SatelliteListFragment.OnLocationSelectedListener {
    public static final UriChangeListener INSTANCE = new UriChangeListener();

    @Override
    public final void onLocationSelected(URI uri) {
        // Selections are ignored.
    }
}
