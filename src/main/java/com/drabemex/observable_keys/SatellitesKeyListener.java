/*
 * Reacts to any observed event by starting a satellite list download, but only while the network
 * reports a connection.
 */
package com.drabemex.observable_keys;

import com.drabemex.base.Observables;

public final class SatellitesKeyListener extends Observables.Listener{
    public SatellitesKeyListener(Observables.Event... events) {
        super(events);
    }

    @Override
    public final void onEvent(Observables.Event event) {
        if (NetworkChecker.isConnected()) {
            SatellitesLoader.startDownload();
        }
    }
}
