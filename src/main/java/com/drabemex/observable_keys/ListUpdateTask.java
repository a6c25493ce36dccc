package com.drabemex.observable_keys;

import app.core.EventBus;
import app.core.SatelliteStorage;

import java.io.File;
import java.util.List;

/**
 * Represents a generic task for updating a list-based storage object.
 */
public final class ListUpdateTask implements Runnable {
    /**
     * 0 replaces the comet list. Any other value updates the satellite registry.
     */
    public final int mode;
    public final List list;

    public ListUpdateTask(List list, int mode) {
        this.mode = mode;
        this.list = list;
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public final void run() {
        switch (mode) {
            case 0: {
                CometRepository instance = CometRepository.instance;
                // The list is stored as given, without copying, before listeners are notified.
                instance.comets = list;

                EventBus.notifyTopic(instance);
                break;
            }
            default: {
                // Update satellite registry
                File file = SatelliteStorage.getSatellitesFile();
                // The registry is updated only when the cache file exists. Its modification time
                // is passed as the timestamp.
                if (file != null) {
                    SatelliteCache.update(list, file.lastModified());
                }
                if (CometDataStatusTracker.isStale()) {
                    SatelliteLoader.refreshIfConnected();
                }
                // Registered even when the file is missing or no update was started.
                EventBus.register(SatelliteLoader.connectivityListener);
                break;
            }
        }
    }
}
