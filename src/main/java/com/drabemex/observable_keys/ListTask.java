/*
 * Builds the satellite list from storage without any network access: LIST_TASK merges stored and
 * custom satellites and posts them to the main looper in a ListUpdateTask, while any other kind,
 * such as NOOP_TASK, does nothing.
 */
package com.drabemex.observable_keys;

import app.core.Satellite;
import app.core.SatelliteStorage;

import java.util.List;

public final class ListTask implements Runnable {
    public static final ListTask LIST_TASK = new ListTask(0);
    public static final ListTask NOOP_TASK = new ListTask(1);

    public final int kind;
    public ListTask(int kind) {
        this.kind = kind;
    }

    @Override public void run()
    {
        switch (kind)
        {
            case 0:
            {
                List<Satellite> satellites = SatelliteStorage.loadLocalSatellites();
                satellites.addAll(SatelliteStorage.loadCustomSatellites());
                SatelliteLoader.mainHandler.post(new ListUpdateTask(satellites, 1));

                break;
            }

            default:
            {
                break;
            }
        }
    }
}
