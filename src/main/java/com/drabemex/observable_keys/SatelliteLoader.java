/*
 * Starts a satellite download on a single background thread when the network is CONNECTED and
 * CometDataStatusTracker.isStale() holds. refreshIfConnected sets LOADING before queuing
 * FetchTask, so repeat calls do nothing until a later check restores CONNECTED. Results come back
 * to the main looper through mainHandler.
 */
package com.drabemex.observable_keys;

import android.os.Handler;
import android.os.Looper;

import app.core.EventBus;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * When needed, launches a background task to fetch and cache satellite data.
 */
public final class SatelliteLoader {
    public static void refreshIfConnected() {
        if (NetworkState.getState() == NetworkState.ConnectionState.CONNECTED) {
            NetworkState.setState(NetworkState.ConnectionState.LOADING);
            executor.execute(FetchTask.FETCH_TASK);
        }
    }

    public static final Executor executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final EventBus.BaseTopicListener connectivityListener =
            new EventBus.BaseTopicListener(CometDataStatusTracker.instance, NetworkState.INSTANCE) {
                @Override public void onTopicChanged(EventBus.Topic topic) {
                    if (CometDataStatusTracker.isStale()) {
                        refreshIfConnected();
                    }
                }
            };
}
