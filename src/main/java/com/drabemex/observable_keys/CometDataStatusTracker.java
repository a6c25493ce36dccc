/*
 * Rates how fresh the satellite cache is as one of four statuses and publishes the result as an
 * observable value on the event bus. The value is recomputed whenever the satellite cache or the
 * primary time key changes. getStatus fills it lazily on the first read.
 */
package com.drabemex.observable_keys;

import app.core.EventBus;

public class CometDataStatusTracker extends EventBus.ObservableValue
{
    public enum DataStatus
    {
        CURRENT,
        OUTDATED,
        OUTDATED_WARN,
        UNAVAILABLE
    }

    public static final CometDataStatusTracker instance = new CometDataStatusTracker();

    public CometDataStatusTracker() {
        EventBus.register(new EventBus.BaseTopicListener(SatelliteCache.INSTANCE, TimeKey.PRIMARY)
        {
            @Override
            public void onTopicChanged(EventBus.Topic topic) {
                instance.setValue(computeStatus());
            }
        });
    }

    /**
     * Returns the held status. When none is held yet, it computes one and stores it straight into
     * the shared values map instead of going through setValue.
     */
    public static DataStatus getStatus() {
        EventBus.ObservableValue tracker = instance;
        DataStatus status = (DataStatus) tracker.getValue();
        if (status == null) {
            status = computeStatus();
            EventBus.ObservableValue.values.put(tracker, status);
        }

        return status;
    }

    /**
     * The checks run from the oldest limit to the newest. Data 30 hours old fails the 48-hour
     * test, passes the 24-hour one and gives OUTDATED.
     */
    public static DataStatus computeStatus() {
        if (SatelliteCache.getAllSatellites().isEmpty()) {
            return DataStatus.UNAVAILABLE;
        } else if (isOlderThan(2 * 24 * 3600 * 1000L)) {
            return DataStatus.OUTDATED_WARN;
        } else if (isOlderThan(24 * 3600 * 1000L)) {
            return DataStatus.OUTDATED;
        } else {
            return DataStatus.CURRENT;
        }
    }

    /**
     * The comparison is strictly greater, so data exactly at the limit does not count as older.
     */
    public static boolean isOlderThan(long millis) {
        long timestamp = SatelliteCache.getTimestamp();
        return System.currentTimeMillis() - timestamp > millis;
    }

    /**
     * True for every status except CURRENT.
     */
    public static boolean isStale() {
        DataStatus status = getStatus();
        return status == DataStatus.UNAVAILABLE
                || status == DataStatus.OUTDATED
                || status == DataStatus.OUTDATED_WARN;
    }
}
