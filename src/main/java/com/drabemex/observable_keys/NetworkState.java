/*
 * Tracks the connection state as an observable value and schedules re-checks. setState stores a
 * state and sets nextCheckTime from it. The constructor's listener on TimeKey.PRIMARY re-runs
 * checkState once that time has passed. checkState itself yields only CONNECTED or DISCONNECTED;
 * LOADING and SERVER_ERROR are set by SatelliteLoader and FetchTask.
 */
package com.drabemex.observable_keys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drabemex.base.App;

import app.core.EventBus;

public class NetworkState extends EventBus.ObservableValue {
    public static final NetworkState INSTANCE = new NetworkState();

    /**
     * A wall-clock deadline in milliseconds; 0 lets the first PRIMARY notification run a check.
     */
    public static long nextCheckTime = 0;

    public NetworkState() {
        EventBus.register(new EventBus.BaseTopicListener(TimeKey.PRIMARY) {
            @Override
            public void onTopicChanged(EventBus.Topic t) {
                if (System.currentTimeMillis() > nextCheckTime) {
                    checkState();
                }
            }
        });
    }

    public static ConnectionState getState() {
        ConnectionState state = (ConnectionState) INSTANCE.getValue();
        // With nothing stored yet, this runs a live check, which also stores its result.
        return state != null ? state : checkState();
    }

    public static void setState(ConnectionState state) {
        INSTANCE.setValue(state);
        long now = System.currentTimeMillis();
        switch (state) {
            // For example, DISCONNECTED set at time t schedules the next check at t + 15000.
            case DISCONNECTED: nextCheckTime = now + 1000*15; break;
            case NETWORK_ERROR:
            case SERVER_ERROR: nextCheckTime = now + 1000*30; break;
            case CONNECTED:
            case LOADING: nextCheckTime = now + 1000*60*5; break;
            default: break;
        }
    }

    public static ConnectionState checkState() {
        Context context = App.getContext();
        NetworkInfo info = null;
        // Without a context there is no manager, so the result is DISCONNECTED.
        ConnectivityManager connectivityManager =
            context != null
                ?(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)
                :null;
        if (connectivityManager != null) {
            info = connectivityManager.getActiveNetworkInfo();
        }

        boolean isConnected = (info != null && info.isConnected());
        ConnectionState state =
            isConnected
                ?ConnectionState.CONNECTED
                :ConnectionState.DISCONNECTED;
        setState(state);
        return state;
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        LOADING,
        NETWORK_ERROR,
        SERVER_ERROR,
    }
}
