/*
 * Keeps the current navigation target as a URI and decodes the query parameters such URIs carry.
 * Parameters such as sat, satlist and time become satellite ids, timestamps, Pass objects and
 * Flare objects, using the satellite cache, the current observer and the min_elevation setting.
 * Settings are read from the shared "main_settings" preferences, with defaults when no context
 * exists.
 */
package com.drabemex.observable_keys;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabemex.base.App;

import app.core.AppLog;
import app.core.EventBus;
import app.core.Settings;
import app.core.Theme;
import orbit.GroundStation;
import orbit.Pass;
import orbit.Flare;
import orbit.Satellite;
import util.IntentUtil;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NavigationKey extends EventBus.ObservableValue {
    public static final NavigationKey INSTANCE = new NavigationKey();

    public static final URI MAIN = create("list://main");
    public static final URI CYRALIX = create("detail://cyralix");
    public static final URI EVENTS = create("list://events");
    public static final URI PASSES = create("list://passes?sat=25544");
    public static final URI SATELLITES = create("list://satellites");
    public static final URI RADIOSATS = create("list://radiosats");
    public static final URI FLARES = create("list://flares");

    /**
     * A malformed string returns MAIN instead of throwing URISyntaxException.
     */
    public static URI create(String url) {
        try {
            return new URI(url);
        } catch (Exception e) {
            return MAIN;
        }
    }

    /**
     * On the first read with nothing set, MAIN is written straight into
     * EventBus.ObservableValue.values, so later reads return the same URI.
     */
    public static URI getKey() {
        EventBus.ObservableValue key = INSTANCE;
        URI uri = (URI) key.getValue();
        if (uri == null) {
            uri = MAIN;
            EventBus.ObservableValue.values.put(key, uri);
        }
        return uri;
    }

    // Lazily opens the shared "main_settings" preferences.
    private static SharedPreferences getSettings() {
        Context context = App.getContext();
        // The preferences object is cached in Settings.Setting.preferences; with no context it
        // stays null and every getter below returns its default.
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        return Settings.Setting.preferences;
    }

    private static boolean getSettingBool(String key) {
        SharedPreferences settings = getSettings();
        return settings != null ? settings.getBoolean(key, false) : false;
    }

    private static int getSettingInt(String key, int defaultValue) {
        SharedPreferences settings = getSettings();
        return settings != null ? settings.getInt(key, defaultValue) : defaultValue;
    }

    private static float getSettingFloat(String key, float defaultValue) {
        SharedPreferences settings = getSettings();
        return settings != null ? settings.getFloat(key, defaultValue) : defaultValue;
    }

    private static String getSettingStr(String key) {
        SharedPreferences settings = getSettings();
        return settings != null ? settings.getString(key, "") : "";
    }

    /**
     * Ternaries nest to the right. With display_categories on, the stored visible_categories mask
     * (default 85) is used. Otherwise the result is 8 when the test is true and 85 when it is
     * false. On PASSES the test is the iss_as_radiosat flag, and on any other screen it is whether
     * the screen is RADIOSATS. For matchesFilter, 85 is 0x55 (bits 0x01, 0x04, 0x10, 0x40), while
     * 8 alone admits only ham-flagged satellites outside categories 2 and 12 whose names do not
     * start with starlink.
     */
    public static int getVisibleCategories() {
        return getSettingBool("display_categories")
            ?getSettingInt("visible_categories", 85)
            :(currentOrMain().equals(PASSES)
                ? getSettingBool("iss_as_radiosat")
                : currentOrMain().equals(RADIOSATS))
            ?8
            :85;
    }

    /**
     * Read by getVisibleCategories and kept apart from the value getKey returns; null counts as
     * MAIN.
     */
    public static URI current;

    public static URI currentOrMain() {
        URI value = NavigationKey.current;
        return value != null ? value : NavigationKey.MAIN;
    }

    @Override
    public String toString() {
        return "NavigationKey(" + getKey() + ")";
    }

    /**
     * Yields the empty string, never null, unless both display flags are on.
     */
    public static String getTextFilter() {
        return getSettingBool("display_categories") && getSettingBool("display_text_filter")
            ?getSettingStr("text_filter"):"";
    }

    /**
     * A missing sat, or one that is not an int, gives -1.
     */
    public static int getSatelliteId(URI current) {
        Map<String, String> params = IntentUtil.parseQuery(current);
        String satParam = params.get("sat");
        int satId = -1;
        if (satParam != null) {
            try {
                satId = Integer.parseInt(satParam);
            } catch (Exception e) {
                AppLog.verbose("Could not parse satellite from URI: " + current);
            }
        }
        return satId;
    }

    /**
     * Merges sat with the '+'-separated satlist, so sat=5&satlist=5+7 gives 5 and 7. The HashSet
     * drops duplicates, and its iteration order, not the URI's, sets the array order.
     */
    public static int[] getSatelliteIds(URI current) {
        Set<Integer> result = new HashSet<>();
        int satId = getSatelliteId(current);
        if (satId != -1) {
            result.add(satId);
        }
        Map<String, String> params = IntentUtil.parseQuery(current);
        String satListParam = params.get("satlist");
        if (satListParam != null) {
            String[] satIds = satListParam.split("\\+");
            for (String s : satIds) {
                result.add(Integer.parseInt(s));
            }
        }

        int[] satellites = new int[result.size()];
        int idx = 0;
        for (int i : result) { satellites[idx++] = i; }

        return satellites;
    }

    public static URI toPassKey(Pass pass) {
        // Round the peak time to the nearest minute.
        long timestamp = pass.peakEvent.timestampMillis + 30000;
        // Integer division floors, so adding half a minute first rounds: 89999 becomes 119999 and
        // floors to 60000, while 90000 becomes 120000 and stays there.
        timestamp = ((timestamp / 60000) * 60000);

        return create(String.format(
                Locale.US, "detail://pass?sat=%d&time=%d",
                pass.satellite.catalogNumber, timestamp));
    }

    /**
     * A missing or non-numeric time gives 0; Long.parseLong(null) also lands in the catch.
     */
    public static long getTime(final Map<String, String> params) {
        try {
            return Long.parseLong(params.get("time"));
        } catch (Exception e) {
            AppLog.debug("Could not parse time from URI", e);
            return 0;
        }
    }

    public static Pass toPass(final URI current) {
        Map<String, String> params = IntentUtil.parseQuery(current);

        GroundStation observer = LocationTracker.currentObserver();

        // An unknown id resolves to Satellite.UNKNOWN, not null, before createOrbitSatellite is
        // called.
        Satellite satellite = SatelliteCache.getSatellite(getSatelliteId(current)).createOrbitSatellite();

        long timestamp = getTime(params);
        // The pass is searched for in a one-hour window centred on the URI time.
        long startTime = timestamp - 30 * 60 * 1000L;
        long endTime = timestamp + 30 * 60 * 1000L;

        // The setting is read as degrees, and Pass takes radians.
        double minimumElevation = Math.toRadians(getSettingFloat("min_elevation", 10.0F));
        try {
            return new Pass(observer, satellite, timestamp, startTime, endTime, minimumElevation);
        } catch (RuntimeException e) {
            AppLog.error(
                String.format(
                    "Failed to create pass for %s, %s, %s",
                    Theme.getInstance().timeFormat.format(timestamp),
                    satellite.name,
                    observer
                ),
                e
            );
            // Callers get null when Pass construction fails.
            return null;
        }
    }

    public static Flare toFlare(final URI current) {
        Map<String, String> params = IntentUtil.parseQuery(current);
        long t = getTime(params);

        Satellite s = SatelliteCache.getSatellite(getSatelliteId(current)).createOrbitSatellite();
        GroundStation observer = LocationTracker.currentObserver();
        double minEl = Math.toRadians(getSettingFloat("min_elevation", 10.0F));

        // The loop keeps the axis with the smallest of the three angles; because the test is
        // strict, a tie goes to the lower index.
        double[] angles = Flare.solveFlareAngles(t, observer, s.orbit, 3, new int[]{0, 1, 2});
        int bestAxis = 0;
        double smallestAngle = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (angles[i] < smallestAngle) {
                bestAxis = i;
                smallestAngle = angles[i];
            }
        }

        return new Flare(t, s, observer, bestAxis, minEl);
    }
}
