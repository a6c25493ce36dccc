/*
 * Loads satellite lists on background threads and passes them to SatellitesStore with a timestamp.
 * CacheLoadTask reads the local cache, saves it stamped with the cache file's modification time,
 * then starts a download when online. SyncStateHolder guards downloads: only CONNECTED moves to
 * LOADING and launches DownloadListTask, whose result sets CONNECTED or SERVER_ERROR again.
 */
package com.drabemex.observable_keys;

import android.os.AsyncTask;

import com.drabemex.base.Satellite;
import com.drabemex.base.SatelliteApi;
import com.drabemex.base.SatelliteCache;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class SatellitesLoader {

    public static void startDownload() {
        // Calls in any other state, such as LOADING, are ignored, so a second call during a
        // download starts nothing.
        if (SyncStateHolder.getState() == SyncStateHolder.SyncState.CONNECTED) {
            SyncStateHolder.setState(SyncStateHolder.SyncState.LOADING);
            new DownloadListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Downloads list of satellites from server.
     */
    private static class DownloadListTask extends AsyncTask<Void, Void, List<Satellite>> {
        volatile boolean mServerError = false;

        @Override
        protected List<Satellite> doInBackground(Void... voids) {
            return fetchList();
        }

        @Override
        protected void onPostExecute(List<Satellite> satellites) {
            // The state is reset before the size check, so a failed or empty fetch never leaves it
            // stuck at LOADING.
            SyncStateHolder.setState(mServerError ? SyncStateHolder.SyncState.SERVER_ERROR : SyncStateHolder.SyncState.CONNECTED);
            if (satellites.size() > 0) {
                final long timestamp = SatelliteCache.latestTimestamp(satellites);
                // A zero timestamp skips the save and leaves the stored list as it was.
                if (timestamp != 0) {
                    SatellitesStore.save(satellites, timestamp);
                }
            }
        }

        private List<Satellite> fetchList() {
            try {
                return SatelliteApi.fetch();
            } catch (Exception ex) {
                // Any failure becomes an empty list plus a flag that onPostExecute reads on the UI
                // thread; volatile makes the write visible there.
                mServerError = true;
                return Collections.emptyList();
            }
        }
    }

    public static final class CacheLoadTask extends AsyncTask<Void, Void, List<Satellite>> {
        @Override
        protected List<Satellite> doInBackground(Void... args) {
            return SatelliteCache.load();
        }

        @Override
        protected final void onPostExecute(List<Satellite> satellites) {
            final File cache = SatelliteCache.cacheFile();
            if (cache != null) {
                SatellitesStore.save(satellites, cache.lastModified());
            }
            if (NetworkChecker.isConnected()) {
                startDownload();
            }
        }
    }
}
