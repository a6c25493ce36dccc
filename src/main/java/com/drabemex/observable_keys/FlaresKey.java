/*
 * Cache entry keyed by observer, forecast window, catalog snapshot and two preference limits,
 * whose value is a set of iridium flares computed in the background. getValue starts a
 * CalculatorTask and at once returns an empty placeholder. The task's marker filters flares by sun
 * elevation and brightness. Progress and completion each store a new Result for this key in
 * EntryCache and notify the key's EventBus topic, so listeners can re-read getFlares and
 * isCalculating.
 */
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

import orbit.Flare;
import orbit.FlareDetector;
import orbit.GroundStation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Cache key that represents a set of iridium flares.
 */
public final class FlaresKey extends EntryCache.CacheEntry {
    /**
     * Static satellite catalog snapshot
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
     * Magnitude limit
     */
    public final float magLimit;

    /**
     * Elevation limit (lower values will be excluded)
     */
    public final float minElevation;

    /**
     * Creates key and stores a satellite catalog snapshot.
     */
    public FlaresKey(GroundStation observer, long startTime, long endTime) {
        this.observer = observer;
        // Keeps the map reference itself. equals and hashCode compare it by identity, so keys
        // built from different catalog snapshots never match, even with equal contents.
        this.satellites = SatelliteCache.getSatelliteMap();
        this.startTime = startTime;
        this.endTime = endTime;

        // Settings are read lazily from the shared preferences
        Context context = App.getContext();
        // Preferences are created only when none are set and a context exists. Otherwise the
        // defaults apply: magnitude 3.5 and elevation 10 degrees.
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        this.magLimit = prefs != null ? prefs.getFloat("mag_limit", 3.5F) : 3.5F;

        context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        prefs = Settings.Setting.preferences;
        this.minElevation = prefs != null ? prefs.getFloat("min_elevation", 10.0F) : 10.0F;
    }

    /**
     * Cleared when a calculation starts and returned by the marker after each batch, so it reports
     * a stop request back to the detector.
     */
    public volatile boolean stopped = false;

    @Override
    public Object getValue() {
        try {
            // Uses the shared thread pool executor, so this calculation can run alongside other
            // AsyncTasks.
            CalculatorTask task = new CalculatorTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            AppLog.error("FlaresKey.createResource failed", e);
        }
        // Returned even when starting the task failed. An empty array with calculating true is the
        // placeholder until the task stores its own Result.
        return new Result(new Flare[0], true);
    }
    
    @Override
    public int measure(Object value) {
        // Cache size estimate of 48 per flare, so 25 flares measure 1200.
        return ((Result) value).items.length * 48;
    }

    /**
     * Returns a non-null array of flare events.
     */
    public Flare[] getFlares() {
        return ((Result) get()).items;
    }

    /**
     * calculating is true for the placeholder and for partial results. It is false only for the entry
     * stored by onPostExecute.
     */
    public boolean isCalculating() {
        return ((Result) get()).calculating;
    }

    @Override public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        else if (!(another instanceof FlaresKey)) {
            return false;
        }
        else {
            FlaresKey other = (FlaresKey) another;
            // Float.compare treats NaN as equal to itself, matching the floatToIntBits values used
            // in hashCode.
            return observer.equals(other.observer) &&
                    satellites == other.satellites &&
                    startTime == other.startTime &&
                    endTime == other.endTime &&
                    Float.compare(magLimit, other.magLimit) == 0 &&
                    Float.compare(minElevation, other.minElevation) == 0;
        }
    }

    @Override public int hashCode() {
        // Mixes the same fields that equals compares. The catalog map uses an identity hash,
        // matching its reference comparison.
        int hashCode = observer.hashCode() - 157430362;
        hashCode = hashCode * 31 + System.identityHashCode(satellites);
        hashCode = hashCode * 31 + (int) (startTime ^ (startTime >>> 32));
        hashCode = hashCode * 31 + (int) (endTime ^ (endTime >>> 32));
        hashCode = hashCode * 31 + Float.floatToIntBits(magLimit);
        hashCode = hashCode * 31 + Float.floatToIntBits(minElevation);
        return hashCode;
    }

    @Override public String toString() {
        Theme theme = Theme.getInstance();
        DateFormat dateFormat = theme.dateTimeFormat;
        String startString = dateFormat.format(startTime);
        String endString = dateFormat.format(endTime);

        return String.format("FlaresKey(%s - %s)", startString, endString);
    }

    /**
     * Immutable cache value. Each update stores a new instance instead of changing the old one.
     */
    public static final class Result {
        public final Flare[] items;
        public final boolean calculating;

        public Result(Flare[] items, boolean calculating) {
            this.items = items;
            this.calculating = calculating;
        }
    }
    
    /**
     * doInBackground runs on a worker thread. onProgressUpdate and onPostExecute run on the main
     * thread, which is where the results list is read and changed.
     */
    public static class CalculatorTask extends AsyncTask<Void, Flare, Flare[]> {
        public final FlaresKey key;
        public final List<Flare> results = new ArrayList<Flare>();

        public CalculatorTask(FlaresKey key) {
            this.key = key;
        }

        public final Flare.Marker listener = new Flare.Marker() {
            // Keeps a flare if any of these holds: the sun is below -6 degrees; the sun is below
            // -3 and the magnitude is -3 or brighter; the sun is below 0 and the magnitude is -5
            // or brighter; or the magnitude is -6 or brighter. Example: with the sun at -4
            // degrees, magnitude -3.5 is kept and -2.5 is dropped.
            @Override public boolean mark(Flare[] flares) {
                // A local list, separate from the task's results field. It holds only this batch's
                // accepted flares.
                List<Flare> results = new ArrayList<Flare>(flares.length);

                for (Flare flare: flares) {
                    float magnitude = flare.magnitude;

                    double sunElevation = Math.toDegrees(key.observer.sunElevationAt(flare.timestampMillis));
                    if (sunElevation < -6.0 ||
                            sunElevation < -3.0 && magnitude <= -3.0f ||
                            sunElevation < 0.0 && magnitude <= -5.0f ||
                            magnitude <= -6.0f) {
                        results.add(flare);
                    }
                }

                // Batches with no accepted flares queue no progress update.
                if (!results.isEmpty()) {
                    publishProgress(results.toArray(new Flare[0]));
                }

                return key.stopped;
            }
        };

        @Override public Flare[] doInBackground(Void... params) {
            // Reset so that a stop request left from an earlier run does not end this one.
            key.stopped = false;

            Collection<Satellite> satelliteList = key.satellites.values();
            List<orbit.Satellite> iridiums = new ArrayList<orbit.Satellite>(64);

            for (Satellite entry: satelliteList) {
                // Only iridium entries are modelled. An entry whose orbit model fails is logged
                // and skipped, and the search continues with the rest.
                if (entry.iridium) {
                    try {
                        orbit.Satellite s = entry.createOrbitSatellite();
                        iridiums.add(s);
                    }
                    catch (Exception e) {
                        AppLog.warning("Failed to create satellite", e);
                    }
                }
            }

            // The key's elevation preference in degrees, converted to radians. Flares the marker
            // accepts reach the main thread through publishProgress while the search runs.
            double minElevation = Math.toRadians(key.minElevation);
            double maxTwilight = Math.toRadians(90.0);

            ArrayList<Flare> result = new ArrayList<>();
            key.observer.findPasses(iridiums, key.startTime, key.endTime,
                    minElevation, maxTwilight, true,
                    Float.NaN, new FlareDetector(key.magLimit, result, listener));

            return result.toArray(new Flare[0]);
        }

        @Override public void onPostExecute(Flare[] result) {
            // Built from the flares collected in onProgressUpdate, not from the returned array.
            // Storing it with calculating false marks the final state.
            Flare[] resultArray = results.toArray(new Flare[0]);

            EntryCache cache = EntryCache.getInstance();
            // Replaces any partial entry with the full accumulated list. Notifying after the put
            // lets listeners read the final entry.
            cache.put(key, new Result(resultArray, false));
            EventBus.notifyTopic(key);
        }

        @Override
        public void onProgressUpdate(Flare[] item) {
            Collections.addAll(results, item);
            // Publishes after every batch while fewer than 10 flares are held, then only when the
            // count lands exactly on a multiple of 20. Because a batch can add several flares,
            // going from 18 to 22 publishes nothing, and those flares wait for a later update or
            // for onPostExecute.
            if (results.size() < 10 || results.size() % 20 == 0) {
                Result result = new Result(results.toArray(new Flare[0]), true);

                EntryCache cache = EntryCache.getInstance();
                cache.put(key, result);
                EventBus.notifyTopic(key);
            }
        }
    }
}
