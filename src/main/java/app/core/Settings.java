package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabemex.base.App;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Application-wide settings backed by Android shared preferences.
 */
public final class Settings {
    /**
     * Base class for preference-backed settings.
     */
    public static class Setting implements EventBus.Topic {
        /**
         * Lookup key in the preferences file; findSetting matches on it, so each key should belong
         * to exactly one static setting.
         */
        public final String key;
        /**
         * Shared by every setting and also filled by Theme.getThemeMode from the same file; once
         * set it is never replaced.
         */
        public static SharedPreferences preferences;

        public Setting(final String key) {
            this.key = key;
        }

        /**
         * Opens the preferences on first use and returns null while App has no context; the next
         * call tries again.
         */
        public SharedPreferences getPreferences() {
            // Missing preferences simply mean that default values are returned.
            final Context context = App.getContext();

            if (preferences == null && context != null) {
                preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }

            return preferences;
        }

        @Override
        public String toString() {
            return "Setting " + key;
        }
    }

    /**
     * Preference setting that stores Boolean values.
     */
    public static class BooleanSetting extends Setting {
        public final boolean defaultValue;

        public BooleanSetting(final String key, final boolean defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
        }

        /**
         * Returns the current setting value.
         */
        public boolean getValue() {
            final SharedPreferences preferences = getPreferences();

            // Without preferences nothing is read and the default is returned.
            return preferences != null ? preferences.getBoolean(key, defaultValue) : defaultValue;
        }

        /**
         * Stores a new value and notifies all subscribers if the value changed.
         */
        public void setValue(final boolean value) {
            final SharedPreferences preferences = getPreferences();

            // Compared against the stored value, or the default when nothing is stored, so writing
            // the default to an unset key stores nothing and sends no event. Without preferences
            // the value is dropped and no event is sent.
            if (value != getValue() && preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean(key, value);
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // later getValue already sees the new value.
                editor.apply();

                // Sent after the edit so subscribers read the new value.
                EventBus.notifyTopic(this);
            }
        }
    }

    /**
     * Preference setting that stores float values.
     */
    public static class FloatSetting extends Setting {
        public final float defaultValue;

        public FloatSetting(final String key, final float defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
        }

        /**
         * Returns the current setting value.
         */
        public float getValue() {
            final SharedPreferences preferences = getPreferences();

            return preferences != null ? preferences.getFloat(key, defaultValue) : defaultValue;
        }

        /**
         * Stores a new value and notifies all subscribers if the value changed.
         */
        public void setValue(final float value) {
            final SharedPreferences preferences = getPreferences();

            // NaN never equals itself, so storing NaN always counts as a change; -0f equals 0f, so
            // switching between them stores nothing.
            if (value != getValue() && preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                editor.putFloat(key, value);
                editor.apply();

                EventBus.notifyTopic(this);
            }
        }
    }

    /**
     * Preference setting that stores integer values.
     */
    public static class IntSetting extends Setting {
        public final int defaultValue;

        public IntSetting(final String key, final int defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
        }

        /**
         * Returns the current setting value.
         */
        public int getValue() {
            final SharedPreferences preferences = getPreferences();

            return preferences != null ? preferences.getInt(key, defaultValue) : defaultValue;
        }

        /**
         * Stores a new value and notifies all subscribers if the value changed.
         */
        public void setValue(final int value) {
            final SharedPreferences preferences = getPreferences();

            if (value != getValue() && preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                editor.putInt(key, value);
                editor.apply();

                EventBus.notifyTopic(this);
            }
        }
    }

    /**
     * Preference setting that stores string values.
     */
    public static class StringSetting extends Setting {
        public final String defaultValue;

        public StringSetting(final String key, final String defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
        }

        /**
         * Returns the current setting value.
         */
        public String getValue() {
            final SharedPreferences preferences = getPreferences();

            return preferences != null ? preferences.getString(key, defaultValue) : defaultValue;
        }

        /**
         * Stores a new value and notifies all subscribers if the value changed.
         */
        public void setValue(final String value) {
            final SharedPreferences preferences = getPreferences();

            // value must not be null, since equals is called on it.
            if (!value.equals(getValue()) && preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                editor.putString(key, value);
                editor.apply();

                EventBus.notifyTopic(this);
            }
        }
    }

    /**
     * Preference setting that stores a set of integer IDs as one comma-separated string.
     */
    public static class IntSetSetting extends Setting {
        public IntSetSetting(final String key) {
            super(key);
        }

        /**
         * Returns the current set of integer IDs stored in this setting.
         */
        public Set<Integer> getSatIds() {
            final SharedPreferences preferences = getPreferences();

            // A null preferences object and a missing key both end up as the empty string, which
            // yields an empty set.
            String valueString = preferences != null ? preferences.getString(key, "") : null;
            valueString = valueString != null ? valueString : "";
            final Set<Integer> valueSet = new HashSet<>();

            // "".split(",") gives one empty string, and ",," or a leading comma give empty
            // entries; all are skipped. Example: "12,,x,7" gives {12, 7} and logs one error for
            // "x".
            for (final String strValue : valueString.split(",")) {
                try {
                    if (!strValue.isEmpty()) {
                        // Entries are not trimmed, so " 5" fails to parse; duplicate IDs collapse
                        // into one set element.
                        valueSet.add(Integer.parseInt(strValue));
                    }
                }
                catch (final NumberFormatException e) {
                    // A bad entry is logged and skipped; the remaining entries are still read.
                    AppLog.error("Failed to parse number", e);
                }
            }

            return valueSet;
        }
    }

    /** Enables or disables night mode. */
    public static final BooleanSetting nightMode = new BooleanSetting("night_mode", false);

    /** Determines whether to display the ISS as Radiosat type. */
    public static final BooleanSetting issAsRadiosat = new BooleanSetting("iss_as_radiosat", false);

    /** Minimum elevation. */
    public static final FloatSetting minElevation = new FloatSetting("min_elevation", 10f);

    /** Magnitude limit for satellites. */
    public static final FloatSetting magLimit = new FloatSetting("mag_limit", 3.5f);

    /** Magnitude limit for comets. */
    public static final FloatSetting magLimitComets = new FloatSetting("mag_limit_comets", 5f);

    /** Latitude of the location. */
    public static final FloatSetting latitude = new FloatSetting("latitude", 0f);

    /** Longitude of the location. */
    public static final FloatSetting longitude = new FloatSetting("longitude", 0f);

    /** Altitude of the location. */
    public static final FloatSetting altitude = new FloatSetting("altitude", 200f);

    /** Mode used for determining the location. */
    public static final IntSetting locationMode = new IntSetting("location_mode", 0);

    /** Display mode of the sky chart. */
    public static final IntSetting cyralixMode = new IntSetting("cyralix_mode", 0);

    /** The currently visible categories of satellites. */
    public static final IntSetting visibleCategories = new IntSetting("visible_categories",
            85);

    /** Hash code of the most recently displayed message. */
    public static final IntSetting displayedMsgHash = new IntSetting("displayed_msg_hash", 0);

    /** A descriptive or human-readable name for the current location */
    public static final StringSetting locationName = new StringSetting("location_name",
            "unknown");

    /** Text used for filtering. */
    public static final StringSetting textFilter = new StringSetting("text_filter", "");

    /** If the categories menu is displayed */
    public static final BooleanSetting displayCategories
            = new BooleanSetting("display_categories", false);

    /** If the text filter is displayed */
    public static final BooleanSetting displayTextFilter
            = new BooleanSetting("display_text_filter", false);

    /** The log level. */
    public static final StringSetting logLevel = new StringSetting("log_level", "DEBUG");

    /** Log console and log file; AppLog reads them when it loads. */
    public static final BooleanSetting logProvideConsole = new BooleanSetting("log_provide_console", false);
    public static final BooleanSetting logWriteToDisk = new BooleanSetting("log_write_to_disk", false);

    /** Satellite IDs for alarms. */
    public static final IntSetSetting alarmsSatids = new IntSetSetting("alarms_satids");

    /** Alarm filter preference. */
    public static final IntSetting alarmsFilter = new IntSetting("alarms_filter", 0);

    /** Satellite list for alarms. */
    public static final StringSetting alarmsSatlist = new StringSetting("alarms_satlist", "");

    /** URI for alarm events. */
    public static final StringSetting alarmEventUri = new StringSetting("alarm_event_uri", "");

    /** Lead time for alarms. */
    public static final IntSetting alarmLeadTime = new IntSetting("alarm_lead_time", 5);

    /** Earliest time for alarms. */
    public static final IntSetting alarmEarliest = new IntSetting("alarm_earliest", 450);

    /** Latest time for alarms. */
    public static final IntSetting alarmLatest = new IntSetting("alarm_latest", 1410);

    /** Whether alarms use the clock. */
    public static final BooleanSetting alarmUseClock
            = new BooleanSetting("alarm_use_clock", false);

    /**
     * Returns the static setting whose key equals the given key, found by reflection so new fields
     * need no registration. If two fields share a key, which one is returned depends on field
     * order, which reflection does not fix.
     */
    public static Setting findSetting(final String key) {
        // Looks up the setting with the given key among the static fields.
        for (final Field field : Settings.class.getDeclaredFields()) {
            // Instance fields are skipped; reading them with a null target would fail.
            if (Modifier.isStatic(field.getModifiers())) {
                try {
                    // A field that cannot be read is skipped and the scan continues.
                    final Object obj = field.get(null);

                    if (obj instanceof Setting && ((Setting)obj).key.equals(key)) {
                        return (Setting)obj;
                    }
                }
                catch (final IllegalAccessException ignored) {}
            }
        }

        // Also returned for a null key, since no setting key equals null.
        return null;
    }
}
