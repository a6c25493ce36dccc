/*
 * Satellite record built from XML attributes or by callers, with a lazily built orbit and
 * visibility helpers; its identity is the numeric id alone. The helpers that read preferences
 * first fill the shared Settings.Setting.preferences from "main_settings" when it is still null
 * and a context exists. When no preferences are available, they fall back to defaults.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drabemex.base.App;
import com.drabemex.viewer_pro.R;

import orbit.Sgp8Orbit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public final class Satellite {
    /**
     * Fallback whose TLE replaces any that fails to parse in getOrbit and createOrbitSatellite. Its id is -1.
     */
    public static final Satellite UNKNOWN = new Satellite(-1, 2, "Unknown satellite", "",
            "1 25544U 98067A   15092.22361256  .00016906  00000-0  24910-3 0  99952 25544 051.6459 103.5125 0006800 162.3182 298.1506 15.55507152936214",
            "", "", Float.NaN, Float.NaN, false, false, false);

    public final int satId;
    public final int category;
    public final float magnitude;
    public final float maxMagnitude;
    public final String name;
    public final String alternativeNames;
    public final String tle;
    public final String uplink;
    public final String downlink;
    public final String displayName;
    public final boolean visible;
    public final boolean ham;
    public final boolean iridium;

    /**
     * Not set by the constructor; SatelliteStorage.loadCustomSatellites sets it after loading.
     */
    public boolean custom = false;

    public Sgp8Orbit orbit;

    public Satellite(int satId, int category, String name, String alternativeNames, String tle, String uplink, String downlink, float magnitude, float maxMagnitude, boolean visible, boolean ham, boolean iridium) {
        this.satId = satId;
        this.category = category;
        this.name = name;
        this.alternativeNames = alternativeNames;
        // For example, name "A" with alternatives "B, C" gives "A (B, C)"; null or empty
        // alternatives give the bare name.
        this.displayName = alternativeNames != null && alternativeNames.length() > 0
                ? String.format("%s (%s)", name, alternativeNames)
                : name;
        this.tle = tle;
        this.uplink = uplink;
        this.downlink = downlink;
        this.magnitude = magnitude;
        this.maxMagnitude = maxMagnitude;
        this.visible = visible;
        this.ham = ham;
        this.iridium = iridium;

    }

    /**
     * Returns NaN for anything fainter than the limit, since a larger magnitude is dimmer: with
     * the default 3.5, a value of 4.0 becomes NaN while 3.5 is kept. A NaN input fails the
     * comparison and stays NaN.
     */
    public static float applyMagnitudeLimit(float magnitude, boolean applyLimit) {
        if (!applyLimit)
            return magnitude;

        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null)
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);

        SharedPreferences prefs = Settings.Setting.preferences;
        float limit = prefs != null ? prefs.getFloat("mag_limit", 3.5f) : 3.5f;

        if (magnitude > limit) {
            magnitude = Float.NaN;
        }

        return magnitude;
    }

    /**
     * Reads only the attributes of the parser's current tag and does not advance the parser.
     * Unknown attributes are ignored and absent ones keep the defaults above; a malformed number
     * throws NumberFormatException out of this method.
     */
    public static Satellite parse(final XmlPullParser parser) {
        int id = 0;
        int category = 0;
        float magnitude = Float.NaN;
        float maxMagnitude = Float.NaN;
        String name = "";
        String alternativeNames = "";
        String tle = "";
        String uplink = "";
        String downlink = "";
        boolean visible = false;
        boolean ham = false;
        boolean iridium = false;

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attribute = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);

            switch (attribute) {
                case "name":
                    name = value;
                    break;
                case "alternativeNames":
                    alternativeNames = value;
                    break;
                case "tle":
                    tle = value;
                    break;
                case "uplink":
                    uplink = value;
                    break;
                case "downlink":
                    downlink = value;
                    break;
                case "mag":
                    magnitude = Float.parseFloat(value);
                    break;
                case "maxmag":
                    maxMagnitude = Float.parseFloat(value);

                    // -100 is mapped to NaN, the same result as an absent maxmag.
                    if (maxMagnitude == -100f)
                        maxMagnitude = Float.NaN;

                    break;
                case "vis":
                    // Only "1", or "true" in any case, counts as true; anything else, such as
                    // "yes", gives false.
                    visible = value.equals("1") || value.equalsIgnoreCase("true");
                    break;
                case "ham":
                    ham = value.equals("1") || value.equalsIgnoreCase("true");
                    break;
                case "irid":
                    iridium = value.equals("1") || value.equalsIgnoreCase("true");
                    break;
                case "cat":
                    category = Integer.parseInt(value);
                    break;
                case "satid":
                    id = Integer.parseInt(value);
                    break;
            }
        }

        // Splits on ";", trims each piece, drops any piece equal to the primary name, then rejoins
        // the rest with ", ": name "X" with "X; Y ;Z" gives "Y, Z". If every piece is dropped the
        // result is empty, so displayName is just the name.
        if (alternativeNames.length() > 0) {
            String[] names = alternativeNames.split(";");
            List<String> validNames = new ArrayList<>(names.length);

            for (int i = 0; i < names.length; i++) {
                String altName = names[i].trim();

                if (!altName.equals(name)) {
                    validNames.add(altName);
                }
            }

            alternativeNames = TextUtils.join(", ", validNames);
        }

        return new Satellite(id, category, name, alternativeNames, tle, uplink, downlink, magnitude, maxMagnitude, visible, ham, iridium);
    }

    public static boolean isStarlink(String satelliteName) {
        // Case-insensitive match of the first 8 characters; names shorter than 8 characters return
        // false.
        return satelliteName.regionMatches(true, 0, "Starlink", 0, 8);
    }

    /**
     * True when the satellite is active and flag value 8 is set. It is also true for catalog
     * number 25544 whenever the iss_as_radiosat preference is on, whatever the flags. Unlike
     * isVisibleWithFlags, it tests active rather than ham and needs no flag for 25544.
     */
    public static boolean shouldShow(orbit.Satellite sat, int flags) {
        if (sat.active && (flags & 8) != 0) {
            return true;
        }

        if (sat.catalogNumber == 25544) {
            Context context = App.getContext();
            if (Settings.Setting.preferences == null && context != null)
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);

            SharedPreferences prefs = Settings.Setting.preferences;

            if (prefs != null && prefs.getBoolean("iss_as_radiosat", false))
                return true;
        }

        return false;
    }

    public int getIconRes() {
        // Category is checked first, so categories 12, 2 and 5 keep their icons even for iridium,
        // Starlink or ham satellites; after that, iridium wins over the name and ham tests.
        switch (category) {
            case 12:
                return R.drawable.ic_iss;
            case 2:
                return R.drawable.ic_rocket;
            case 5:
                return R.drawable.ic_radiosat;
        }

        if (iridium)
            return R.drawable.ic_events;

        return isStarlink(name) ? R.drawable.ic_starlink : ham ? R.drawable.ic_radiosat : R.drawable.ic_satellite;
    }

    public Sgp8Orbit getOrbit() {
        if (orbit == null) {
            try {
                this.orbit = new Sgp8Orbit(tle);
            } catch (Exception ex) {
                this.orbit = new Sgp8Orbit(UNKNOWN.tle);
            }
        }

        return orbit;
    }

    @Override
    public boolean equals(Object one) {
        if (one == this)
            return true;

        if (one instanceof Satellite) {
            Satellite other = (Satellite) one;

            // Only the id is compared, so two records with the same id but different TLEs or names
            // are equal and hash alike.
            return other.satId == satId;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return -2090309396 + satId;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Satellite(%d, %s, mag: %.2f, iridium: %b)", satId, name, magnitude, iridium);
    }

    public orbit.Satellite createOrbitSatellite() {
        try {
            return new orbit.Satellite(satId, name, tle, magnitude, ham);
        } catch (Exception ex) {
            // Builds a new object on each call; on failure it keeps the real id and magnitude, but
            // uses the name "Invalid TLE" and the TLE of UNKNOWN.
            return new orbit.Satellite(satId, "Invalid TLE", UNKNOWN.tle, magnitude, ham);
        }
    }

    /**
     * True for ham satellites when flag value 8 is set. For id 25544 with flag value 1 set, the
     * result is the iss_as_radiosat preference, which is false if no preferences exist; otherwise
     * the result is false.
     */
    public boolean isVisibleWithFlags(final int flags) {
        if (ham && (flags & 8) != 0)
            return true;

        if (satId == 25544 && (flags & 1) != 0) {
            Context context = App.getContext();

            if (Settings.Setting.preferences == null && context != null)
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);

            SharedPreferences prefs = Settings.Setting.preferences;

            return prefs != null && prefs.getBoolean("iss_as_radiosat", false);
        }

        return false;
    }
}
