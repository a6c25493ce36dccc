/*
 * Downloads the satellite list off the main thread and hands the outcome back to the main looper
 * through SatelliteLoader.mainHandler. FETCH_TASK tries the primary URL, then the backup URL,
 * appends stored custom satellites and posts a ListUpdateTask followed by NetworkState.checkState.
 * Any failure instead posts FAILURE_TASK, whose run takes the default branch and sets
 * SERVER_ERROR.
 */
package com.drabemex.observable_keys;

import app.core.AppLog;
import app.core.Satellite;
import app.core.SatelliteStorage;
import net.SatelliteDownloader;

import java.util.List;

public final class FetchTask implements Runnable {
    public static final FetchTask FETCH_TASK = new FetchTask(0);
    public static final FetchTask FAILURE_TASK = new FetchTask(1);

    public final int kind;
    public FetchTask(int kind) {
        this.kind = kind;
    }

    public void run()
    {
        switch (kind)
        {
            case 0:
            {
                try {
                    AppLog.verbose("Downloading satellite data");
                    List<Satellite> result;
                    try {
                        // The URL comes from the satellites.url system property, or the built-in
                        // default when the property is unset.
                        result = SatelliteDownloader.download(System.getProperty("satellites.url", "https://www.satellite-data.example/app/GetSatellites.ashx"));
                    } catch (Exception e) {
                        AppLog.warning("Failed to fetch satellites from primary server", e);
                        try {
                            result = SatelliteDownloader.download(System.getProperty("satellites.backup.url", "https://www2.satellite-data.example/app/GetSatellites.ashx"));
                        } catch (Exception fallbackError) {
                            AppLog.warning("Failed to fetch satellites from backup server", fallbackError);
                            // Rethrowing sends control to the outer catch, so failing on both
                            // servers ends in FAILURE_TASK.
                            throw fallbackError;
                        }
                    }
                    result.addAll(SatelliteStorage.loadCustomSatellites());

                    // Both posts go to the same handler, so the list update is handled before the
                    // state check.
                    SatelliteLoader.mainHandler.post(
                        new ListUpdateTask(result, 1)
                    );
                    // The download is over: LOADING gives way to the connection state.
                    SatelliteLoader.mainHandler.post(NetworkState::checkState);
                } catch (Exception ignored) {
                    // Runs on the main looper, where setState(SERVER_ERROR) also pushes the next
                    // check 30 seconds out.
                    SatelliteLoader.mainHandler.post(FAILURE_TASK);
                }

                break;
            }

            default:
            {
                NetworkState.setState(NetworkState.ConnectionState.SERVER_ERROR);

                break;
            }
        }
    }
}
