/*
 * Holds the satellite list as an immutable snapshot keyed by id and published through the event
 * bus. update replaces the whole snapshot. Readers go through getSnapshot, which gives an empty
 * snapshot with timestamp 0 when nothing is stored. filterSatellites combines the category bitmask
 * test in matchesFilter with the keyword test in matchesText, taking the keywords from
 * NavigationKey's text filter.
 */
package com.drabemex.observable_keys;

import app.core.EventBus;
import app.core.Satellite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SatelliteCache extends EventBus.ObservableValue {

    public static final SatelliteCache INSTANCE = new SatelliteCache();

    public static Collection<Satellite> getAllSatellites() {
        return getSatelliteMap().values();
    }

    public static long getTimestamp() {
        return getSnapshot().timestamp;
    }

    /**
     * When filtering is off, getTextFilter returns an empty string; splitting it gives one empty
     * keyword, which every name contains, so every satellite passes the text test.
     */
    public static List<Satellite> filterSatellites(final int categories) {
        String textFilter = NavigationKey.getTextFilter();

        Collection<Satellite> input = SatelliteCache.getSatelliteMap().values();
        List<Satellite> result = new ArrayList<>(input.size());

        String[] filterWords =
                (textFilter != null)
                        ? textFilter.trim().toLowerCase().split("\\s+")
                        : null;

        // The output follows the snapshot map's iteration order, not the order passed to update.
        for (Satellite satellite : input) {
            if (SatelliteCache.matchesFilter(satellite, categories)
                    && (null == filterWords || SatelliteCache.matchesText(satellite, filterWords))) {
                result.add(satellite);
            }
        }

        return result;
    }

    public static Map<Integer, Satellite> getSatelliteMap() {
        return getSnapshot().satellites;
    }

    public static Snapshot getSnapshot() {
        Snapshot value = (Snapshot) INSTANCE.getValue();
        // The empty fallback is built anew on each call and never stored.
        return value == null ? new Snapshot(Collections.<Satellite>emptyList(), 0) : value;
    }

    public static Satellite getSatellite(int catalogNumber) {
        Satellite result = getSatelliteMap().get(catalogNumber);
        // Missing ids give Satellite.UNKNOWN, so callers can chain calls on the result.
        return (null == result)
                ? Satellite.UNKNOWN
                : result;
    }

    public static boolean matchesFilter(Satellite s, int enabledCategories) {
        boolean include = false;
        // Each satellite is tested against one bit group. For example, with mask 85 a non-Starlink
        // satellite that is only ham-flagged fails, since bit 8 is clear and it is neither visible
        // nor iridium.
        switch (s.category) {
            case 2:
                include = (enabledCategories & 0x10) != 0;
                break;
            case 12:
                include = (enabledCategories & 1) != 0;
                break;
            default:
                // Starlink satellites have their own category bit; the rest match by their flags.
                boolean isStarlink = s.name.toLowerCase().startsWith("starlink");
                include
                        = (isStarlink &&
                        (enabledCategories & 0x40) != 0)
                        || (!isStarlink &&
                        (enabledCategories & 8) != 0 &&
                        s.ham)
                        || (!isStarlink &&
                        (enabledCategories & 4) != 0 &&
                        (s.visible || s.iridium));
                break;
        }

        return include;
    }

    public static boolean matchesText(Satellite s, final String[] keywords) {
        // The id is appended after a space so a keyword can match the lowercase name or the
        // number; one matching keyword is enough.
        String name = s.name.toLowerCase() + " " + s.satId;
        for (int i = 0, max = keywords.length; i < max; i++) {
            if (name.contains(keywords[i])) {
                return true;
            }
        }
        return false;
    }

    public static void update(List<Satellite> satellites, long timestamp) {
        INSTANCE.setValue(new Snapshot(satellites, timestamp));
    }

    public static class Snapshot {
        public final Map<Integer, Satellite> satellites;
        public final long timestamp;

        public Snapshot(List<Satellite> satellites, long timestamp) {
            // Entries are keyed by satId; when two share an id, the later one in the list wins.
            HashMap<Integer, Satellite> result = new HashMap<>(satellites.size());
            for (Satellite x : satellites) {
                result.put(x.satId, x);
            }
            this.satellites = Collections.unmodifiableMap(result);
            this.timestamp = timestamp;
        }
    }
}
