package com.drabemex.observable_keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.drabemex.base.App;

import app.core.AppLog;
import app.core.EntryCache;
import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import orbit.GroundStation;
import orbit.Pass;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache key that represents a set of satellite passes.
 */
public final class PassesKey extends EntryCache.CacheEntry {
    /**
     * Satellite IDs the selection is restricted to
     * (may be empty).
     */
    public final int[] includedIds;

    /**
     * Satellite IDs whose passes are added to the category selection
     * (may be empty).
     */
    public final int[] extraIds;

    /**
     * Satellite catalog snapshot at the time of key creation
     */
    public final Map<Integer, Satellite> satellites;

    /**
     * Forecast window start (milliseconds since the epoch)
     */
    public final long startTime;

    /**
     * Forecast window end (milliseconds since the epoch)
     */
    public final long endTime;

    /**
     * Ground station model
     */
    public final GroundStation observer;

    /**
     * Bitfield with well-known category flags
     */
    public final int flags;

    /**
     * Magnitude limit
     */
    public final float magLimit;

    /**
     * Elevation limit (lower values will be excluded)
     */
    public final float minElevation;

    /**
     * Whether to include ISS amateur transmitters.
     */
    public final boolean includeIss;

    /**
     * Additional text filter (may be empty).
     */
    public final String query;

    /**
     * Cleared when a calculation starts. It is returned from the pass filter so that setting it
     * ends the search.
     */
    public volatile boolean cancelled = false;

    /*
     * Constructs key.
     * @param observer Ground station model
     * @param startTime Forecast window start
     * @param endTime Forecast window end
     * @param flags Category options as bitfield
     * @param magLimit Magnitude limit
     * @param query Additional text filter (optional, may be null)
     * @param satIds Satellite ids (may be empty)
     * @param asExtraIds If true, the given ids are added to the category selection,
     *                     otherwise the selection is restricted to them
     */
    public PassesKey(GroundStation observer, long startTime, long endTime,
                      int flags, float magLimit, String query,
                      int[] satIds, boolean asExtraIds) {
        this.observer = observer;
        this.startTime = startTime;
        this.endTime = endTime;
        this.flags = flags;
        this.magLimit = magLimit;
        // Normalized to "" so that equals, hashCode and isEmpty never see null.
        this.query = query != null ? query : "";

        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        // Read from the preferences rather than passed in, yet it is still part of the key's
        // identity.
        minElevation = prefs != null ? prefs.getFloat("min_elevation", 10.0F) : 10.0F;

        context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        prefs = Settings.Setting.preferences;
        includeIss = prefs != null ? prefs.getBoolean("iss_as_radiosat", false) : false;

        // Exactly one of the two arrays receives satIds and the other is empty. The array is
        // stored without copying, so changing it afterwards changes equals and hashCode.
        this.includedIds = asExtraIds ? new int[0] : satIds;
        this.extraIds = !asExtraIds ? new int[0] : satIds;
        this.satellites = SatelliteCache.getSatelliteMap();
    }
    
    /**
     * Creates new PassesKey based on shared criteria.
     * @param anchorTime Base time for forecast calculation
     * @param categories Category options as bitfield
     * @return PassesKey object
     */
    public static PassesKey create(long anchorTime, int categories) {
        // The window starts 3 hours before the anchor's hour and lasts 9 hours. For example, an
        // anchor at 14:37 local time gives 11:00 to 20:00.
        GroundStation observer = LocationTracker.currentObserver();

        Calendar calendar = Calendar.getInstance();
        long startTime, endTime;
        synchronized (calendar) {
            calendar.setTimeInMillis(anchorTime);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.HOUR, -3);
            startTime = calendar.getTimeInMillis();
            calendar.add(Calendar.HOUR, 9);
            endTime = calendar.getTimeInMillis();
        }
        
        Satellite selected = SatelliteStateCache.getState().satellite;
        String filter = NavigationKey.getTextFilter();
        // Both branches pass true, so keys made here always carry the ids in extraIds and leave
        // includedIds empty.
        boolean asExtraIds = true;

        // Limit to selected satellite?
        int satIds[];
        // The selected satellite's passes are added on top of the category selection.
        if (selected != null) {
            int satId = selected.satId;
            satIds = new int[] { satId };
            asExtraIds = true;
        }
        else {
            URI uri = NavigationKey.getKey();
            satIds = NavigationKey.getSatelliteIds(uri);
            asExtraIds = true;
        }

        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        float magLimit = prefs != null ? prefs.getFloat("mag_limit", 3.5F) : 3.5F;

        PassesKey key = new PassesKey(
            observer, startTime, endTime,
            categories, magLimit, filter,
            satIds, asExtraIds);

        return key;
    }

    /**
     * Attempts to match a given requirements set to the existing
     * key, and creates new key if it doesn't match.
     * @param anchorTime Base time for forecast calculation
     * @param backwardHours Minimum number of hours to go back in time
     * @param forwardHours Minimum number of hours to go forward in time
     * @return Cached or newly created PassesKey, as appropriate
     */
    public static PassesKey getCached(PassesKey key, long anchorTime, int backwardHours, int forwardHours) {
        // key must be non-null. It is reused only if the observer, the settings, the categories,
        // the query and the extra ids all match, and its window reaches backwardHours before
        // and forwardHours after anchorTime. For example, with 1 and 4 hours, a key for
        // 11:00–20:00 and an anchor at 14:30 has 3.5 h and 5.5 h, so it is reused. The catalog
        // snapshot is not compared.
        Satellite selected = SatelliteStateCache.getState().satellite;
        int extraIds[] = selected != null ? new int[] { selected.satId } : new int[0];
        int categories = NavigationKey.getVisibleCategories();
        String query = NavigationKey.getTextFilter();

        GroundStation obs = LocationTracker.currentObserver();

        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        float magLimit = prefs != null ? prefs.getFloat("mag_limit", 3.5F) : 3.5F;
        float minElevation = prefs != null ? prefs.getFloat("min_elevation", 10.0F) : 10.0F;
        boolean includeIss = prefs != null ? prefs.getBoolean("iss_as_radiosat", false) : false;

        if (key.observer.equals(obs) &&
                key.magLimit == magLimit &&
                key.minElevation == minElevation &&
                key.flags == categories &&
                key.includeIss == includeIss &&
                anchorTime - key.startTime >= backwardHours * 3600L * 1000L &&
                key.endTime - anchorTime >= forwardHours * 3600L * 1000L &&
                key.query.equals(query) &&
                Arrays.equals(key.extraIds, extraIds)) {
            return key;
        }
        else { return create(anchorTime, categories); }
    }

    @Override
    public Object getValue() {
        // Same placeholder scheme as FlaresKey: an empty result is returned at once and is
        // replaced as passes arrive.
        try {
            CalculatorTask task = new CalculatorTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            AppLog.error("PassesKey.createResource failed", e);
        }
        return new Result(new Pass[0], true);
    }
    
    @Override
    public int measure(Object value) {
        return ((Result) value).passes.length * 297;
    }

    /**
     * Returns a non-null array of passes.
     */
    public Pass[] getPasses() {
        return ((Result) get()).passes;
    }

    @Override public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        else if (!(another instanceof PassesKey)) {
            return false;
        }
        else {
            PassesKey other = (PassesKey) another;
            return Arrays.equals(includedIds, other.includedIds) &&
                    Arrays.equals(extraIds, other.extraIds) &&
                    observer.equals(other.observer) &&
                    satellites == other.satellites &&
                    startTime == other.startTime &&
                    endTime == other.endTime &&
                    Float.compare(magLimit, other.magLimit) == 0 &&
                    minElevation == other.minElevation &&
                    query.equals(other.query) &&
                    flags == other.flags && includeIss == other.includeIss;
        }
    }

    /**
     * Returns the flag of the cached result.
     * @return True while the calculation is still running, false once it has finished
     */
    public boolean isCalculating() {
        return ((Result) get()).calculating;
    }

    @Override public int hashCode() {
        // Must cover every field that equals compares. The catalog contributes its identity, not
        // its contents.
        int hashCode = Arrays.hashCode(includedIds) - 1522084160;
        hashCode = hashCode * 31 + Arrays.hashCode(extraIds);
        hashCode = hashCode * 31 + observer.hashCode();
        hashCode = hashCode * 31 + System.identityHashCode(satellites);
        hashCode = hashCode * 31 + (int) (startTime ^ (startTime >>> 32));
        hashCode = hashCode * 31 + (int) (endTime ^ (endTime >>> 32));
        hashCode = hashCode * 31 + Float.floatToIntBits(magLimit);
        hashCode = hashCode * 31 + Float.floatToIntBits(minElevation);
        hashCode = hashCode * 31 + query.hashCode();
        hashCode = hashCode * 31 + flags;
        hashCode = hashCode * 31 + (includeIss ? 1 : 0);
        return hashCode;
    }

    @Override public String toString() {
        Theme theme = Theme.getInstance();
        DateFormat dateFormat = theme.dateTimeFormat;
        String startString = dateFormat.format(startTime);
        String endString = dateFormat.format(endTime);

        return String.format("PassesKey(%s - %s)", startString, endString);
    }

    public static final class Result {
        public final Pass[] passes;
        public final boolean calculating;

        public Result(Pass[] passes, boolean calculating) {
            this.passes = passes;
            this.calculating = calculating;
        }
    }

    /**
     * Helper class that manages asynchronous calculation tasks.
     */
    public static class CalculatorTask extends AsyncTask<Void, Pass, Pass[]> {
        public final PassesKey key;
        public final List<Pass> results = new ArrayList<>();

        public CalculatorTask(PassesKey key) {
            this.key = key;
        }

        public final GroundStation.PassFilter listener = new GroundStation.PassFilter() {
            // Publishes each pass as soon as it is found, so the list can fill in while the search
            // runs.
            @Override public boolean accept(Pass pass) {
                Pass[] items = new Pass[] { pass };
                publishProgress(items);
                return key.cancelled;
            }
        };

        /**
         * Adds the orbit model of a catalog entry to the collection, logging failures.
         */
        public static void addSatellite(Collection<orbit.Satellite> collection, Satellite entry) {
            try {
                collection.add(entry.createOrbitSatellite());
            }
            catch (Exception e) {
                AppLog.warning("Failed to create satellite: " + entry.name, e);
            }
        }

        @Override public Pass[] doInBackground(Void... params) {
            key.cancelled = false;

            // Select the catalog entries to consider
            Collection<Satellite> data;
            // Ids missing from the snapshot are skipped. With no included ids, the whole catalog
            // is considered.
            if (key.includedIds.length > 0) {
                // Restrict selection to given ids
                Map<Integer, Satellite> catalog = key.satellites;
                ArrayList<Satellite> list = new ArrayList<>(key.includedIds.length);

                for (int id : key.includedIds) {
                    Satellite entry = catalog.get(id);
                    if (entry != null) { list.add(entry); }
                }

                data = list;
            }
            else {
                data = key.satellites.values();
            }

            // Gather satellite objects for filtered items
            Set<orbit.Satellite> hamSatellites = new HashSet<>(data.size());
            {
                String[] queryElements = null;
                if (!key.query.isEmpty()) {
                    // Trimmed, lowercased and split on runs of whitespace.
                    queryElements = key.query.trim().toLowerCase().split("\\s+");
                }

                // Bit 8 adds radio entries that pass the text filter.
                if ((key.flags & 8) != 0) {
                    for (Satellite entry: data) {
                        if (entry.ham && (queryElements == null ||
                                SatelliteCache.matchesText(entry, queryElements))) {
                            addSatellite(hamSatellites, entry);
                        }
                    }
                }

                // Entry 25544 joins the radio set only when bit 1 and includeIss are both set. The
                // ham flag and the text filter are not checked for it.
                if ((key.flags & 1) != 0 && key.includeIss) {
                    for (Satellite s: data) {
                        if (s.satId == 25544) {
                            addSatellite(hamSatellites, s);
                        }
                    }
                }

                // Extra ids are looked up in the full catalog, not in data. They are added
                // regardless of category flags and query, but only if they are radio entries.
                for (int id: key.extraIds) {
                    Satellite item = key.satellites.get(id);
                    if (item != null && item.ham &&
                            (item.satId != 25544 || key.includeIss)) {
                        addSatellite(hamSatellites, item);
                    }
                }
            }

            // Gather satellite objects for filtered items
            Set<orbit.Satellite> visibleSatellites = new HashSet<>(data.size());
            {
                String[] queryElements = null;
                if (!key.query.isEmpty()) {
                    queryElements = key.query.trim().toLowerCase().split("\\s+");
                }
                int flags = key.flags;

                // Any of bits 0x01, 0x04, 0x10 or 0x40 enables the visible scan, and matchesFilter
                // decides per entry. An entry is visible only if magLimit ≥ its maxMagnitude. For
                // example, with a limit of 3.5, 2.0 passes and 4.0 is rejected.
                if ((flags & 0x55) != 0) {
                    for (Satellite entry: data) {
                        float magLimit = key.magLimit;
                        boolean visible = entry.visible && Float.compare(magLimit, entry.maxMagnitude) >= 0;

                        if (visible && SatelliteCache.matchesFilter(entry, flags) &&
                                (queryElements == null ||
                                        SatelliteCache.matchesText(entry, queryElements))) {
                            addSatellite(visibleSatellites, entry);
                        }
                    }
                }

                // Extra ids skip the category and text filters but must still be visible.
                for (int id: key.extraIds) {
                    Satellite entry = key.satellites.get(id);
                    if (entry != null) {
                        float magLimit = key.magLimit;
                        boolean visible = entry.visible && Float.compare(magLimit, entry.maxMagnitude) >= 0;

                        if (visible) {
                            addSatellite(visibleSatellites, entry);
                        }
                    }
                }
            }

            // Filter out any duplicate entries
            visibleSatellites.removeAll(hamSatellites);

            // Calculate radio sat passes
            List<Pass> satellitePasses = new ArrayList<>(data.size());

            if (!hamSatellites.isEmpty()) {
                double minElevation = Math.toRadians(key.minElevation);
                // The radio search sets no twilight limit (90°) and no magnitude limit (NaN). The
                // visible search below requires the sun at or below -6° and applies magLimit.
                double maxTwilight = Math.toRadians(90.0);

                List<Pass> passes = key.observer.findPasses(hamSatellites,
                        key.startTime, key.endTime,
                        minElevation, maxTwilight,
                        true, Float.NaN, listener);

                satellitePasses.addAll(passes);
            }

            // Calculate visible satellite passes
            if (!visibleSatellites.isEmpty()) {
                double minElevation = Math.toRadians(key.minElevation);
                double maxTwilight = Math.toRadians(-6.0);

                List<Pass> passes = key.observer.findPasses(visibleSatellites,
                        key.startTime, key.endTime,
                        minElevation, maxTwilight,
                        true, key.magLimit, listener);

                satellitePasses.addAll(passes);
            }

            return satellitePasses.toArray(new Pass[0]);
        }

        @Override
        public void onPostExecute(Pass[] result) {
            // Uses the passes collected in onProgressUpdate and ignores result. Storing them with
            // calculating false marks the final state.
            Pass[] resultArray = results.toArray(new Pass[0]);

            EntryCache cache = EntryCache.getInstance();
            cache.put(key, new Result(resultArray, false));
            EventBus.notifyTopic(key);
        }

        @Override
        public void onProgressUpdate(Pass[] item) {
            int flags = key.flags;

            // Keeps a pass if it has a brightest event, or if its satellite is active and bit 8 is
            // set. Other passes are dropped.
            if (item[0].findBrightestEvent() != null ||
                    item[0].satellite.active && (flags & 8) != 0) {
                this.results.add(item[0]);
            }

            // Same throttle as FlaresKey: each of the first 9 passes, then every 20th.
            if (this.results.size() < 10 || this.results.size() % 20 == 0) {
                Result result = new Result(results.toArray(new Pass[0]),
                        true);

                EntryCache cache = EntryCache.getInstance();
                cache.put(key, result);
                EventBus.notifyTopic(key);
            }
        }
    }
}
