package com.drabemex.observable_keys;

/**
 * Runs once per timer tick on the UI thread and stamps every active TimeKey with the same current
 * time; inactive keys keep their last value.
 */
public final class TickTask implements Runnable {
    public static final TickTask INSTANCE = new TickTask();
    public void run() {
        Long timestamp = System.currentTimeMillis();
        if (TimeKey.PRIMARY.active) {
            TimeKey.PRIMARY.setValue(timestamp);
        }
        if (TimeKey.SECONDARY.active) {
            TimeKey.SECONDARY.setValue(timestamp);
        }
        if (TimeKey.TERTIARY.active) {
            TimeKey.TERTIARY.setValue(timestamp);
        }
    }
}
