/*
 * Three time topics share one static daemon Timer that posts TickTask to the activity's UI thread
 * every second, starting immediately. start creates the timer if needed and marks the key active.
 * stop clears the flag, cancels the timer once no key is active, and notifies listeners.
 */
package com.drabemex.observable_keys;

import android.app.Activity;

import app.core.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Event bus topic for the current time.
 */
public class TimeKey extends EventBus.ObservableValue {
    public static final TimeKey PRIMARY = new TimeKey();

    public static final TimeKey SECONDARY = new TimeKey();

    public static final TimeKey TERTIARY = new TimeKey();

    public long getTimestamp() {
        Long value = (Long) getValue();
        // An unset key takes the current time on first read and keeps it until a tick or a
        // refresh.
        if (value == null) {
            value = System.currentTimeMillis();
            EventBus.ObservableValue.values.put(this, value);
        }
        return value;
    }

    /**
     * Stopping first keeps the next tick from overwriting the given timestamp.
     */
    public void refresh(long timestamp) {
        stop();
        setValue(timestamp);
    }

    public static Timer ticker;

    public static boolean paused;

    public boolean active;

    public synchronized void start(Activity activity) {
        if (null == ticker) {
            final TickTask tick = TickTask.INSTANCE;
            TimerTask task = new TimerTask() {
                @Override public void run() {
                    activity.runOnUiThread(tick);
                }
            };

            ticker = new Timer("timekey_timer", true);
            ticker
                .scheduleAtFixedRate(task, 0, 1000L);
        }
        this.active = true;
    }

    public synchronized void stop() {
        this.active = false;
        if (ticker != null && (PRIMARY.active | TERTIARY.active | SECONDARY.active) == false) {
            ticker.cancel();
            ticker = null;
        }
        EventBus.notifyTopic(this);
    }
}
