/*
 * Turns a comets query result into Comet records, keeping only comets that have an astrometric
 * position. The list is posted to the given handler as a mode 0 ListUpdateTask, which replaces the
 * repository's comet list and notifies its topic. The same list is then encoded into the local
 * comet cache file. Fetch and save failures are only logged.
 */
package com.drabemex.observable_keys;

import android.os.Handler;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import app.core.AppLog;
import app.core.CometCache;

import apollo.queries.CometsQuery;

import com.drabemex.proto.Comet;
import com.drabemex.proto.Comets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Updates comets repository asynchronously.
 */
public class CometsCallback extends ApolloCall.Callback<CometsQuery.CometsData> {
    public final Handler handler;

    public CometsCallback(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only logs the failure. The repository keeps its current list and the cache file is not
     * written.
     */
    @Override public void onFailure(ApolloException e) {
        AppLog.info("Failed to fetch comets", e);
    }

    @Override public void onResponse(Response<CometsQuery.CometsData> response) {
        // A response without data, or with a null comets list, is ignored just like a failure.
        List<CometsQuery.Comet> items = response.getData() != null ?
                response.getData().comets : null;
        if (items != null) {
            handleComets(items);
        }
    }

    private void handleComets(List<CometsQuery.Comet> items) {
        AppLog.verbose(String.format(Locale.US,
                "Received comets data (%d entries)", items.size()));

        List<Comet> list = new ArrayList<>(items.size());
        for (CometsQuery.Comet item: items) {
            CometsQuery.AstrometricPosition position = item.astrometricPosition;

            // Comets without a position are dropped, so the saved list can be shorter than the
            // logged entry count.
            if (position != null) {
                Comet comet = new Comet(item.id, item.name,
                        item.currentMagnitude,
                        position.declination,
                        position.rightAscension);
                list.add(comet);
            }
        }

        // Mode 0 selects the comet branch of ListUpdateTask. The post comes before the file write,
        // so the list update does not wait for disk I/O.
        ListUpdateTask task = new ListUpdateTask(list, 0);
        handler.post(task);

        // Save comet view data
        File file = CometCache.cacheFile();
        // A null cache file skips saving, but the list has already been posted.
        if (file != null) {
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                Comets comets = new Comets.Builder()
                        .comets(list)
                        .build();
                Comets.ADAPTER.encode(stream, comets);
                AppLog.verbose(String.format(Locale.US,
                        "Saved comets data locally (%d entries)", list.size()));
            } catch (Exception e) {
                AppLog.error("Failed to save comets data", e);
            } finally {
                // The stream is closed even when encoding throws, and an error from close is
                // ignored.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {}
                }
            }
        }
    }
}
