package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceGroup;

import app.core.AppLog;
import app.core.Satellite;
import app.core.Settings;
import app.list.SortComparator;

import com.drabemex.base.App;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.viewer_pro.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Alarm settings screen: type filters, the clock option and one checkbox per satellite.
 */
public class AlarmsSettingsFragment extends com.takisoft.preferencex.PreferenceFragmentCompat {

    // Sets whether the alarm should be on
    public final void bindAlarmPreference(String name) {
        // Finds the preference with key 'name'
        final CheckBoxPreference preference = findPreference(name);
        // CheckBoxPreference is a preference with on/off state. If null, ignore
        if (preference != null) {
            // Retrieves the mask for the specified key
            final int mask = getAlarmMask(preference.getKey());
            // The "main_settings" preferences are opened once and cached in the shared static;
            // without a context they stay null.
            final Context context = App.getContext();
            // Loads the shared preferences if not done yet
            if (Settings.Setting.preferences == null && context != null) {
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            final SharedPreferences pref = Settings.Setting.preferences;
            // Missing preferences read as filter 0, so every type starts unchecked.
            final int filter = pref != null ? pref.getInt("alarms_filter", 0) : 0;
            // Checks the preference when its alarm type is enabled in the filter
            preference.setChecked((filter & mask) != 0);
            // Updates the alarm filter when the preference is toggled
            preference.setOnPreferenceChangeListener(new AlarmModeChangeListener(this, 1));
        }
    }

    // Maps an alarm preference key to its filter bits
    public final int getAlarmMask(String name) {
        // Unknown keys give 0. "alarms_satellites" uses two bits (4 and 16): its box is checked if
        // either is set, and toggling sets or clears both.
        int result = 0;
        if (name.equals("alarms_iss")) {
            result = 1;
        } else if (name.equals("alarms_satellites")) {
            result = 20;
        } else if (name.equals("alarms_starlink")) {
            result = 64;
        } else if (name.equals("alarms_radiosats")) {
            result = 8;
        }
        return result;
    }

    /**
     * Loads the XML, binds the four type filters and the clock option, then adds one checkbox per
     * satellite.
     */
    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_alarms, rootKey);
        bindAlarmPreference("alarms_iss");
        bindAlarmPreference("alarms_satellites");
        bindAlarmPreference("alarms_starlink");
        bindAlarmPreference("alarms_radiosats");
        final Context context = App.getContext();

        // Loads the shared preferences if not done yet
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }

        // Extracts satellites from the settings
        SharedPreferences pref = Settings.Setting.preferences;
        final String satellites_csv;
        if (pref != null) {
            satellites_csv = pref.getString("alarms_satids", "");
        } else {
            satellites_csv = null;
        }
        // If satellites_csv is null. Assign it to an empty string
        String csvString = satellites_csv;
        if (csvString == null) {
            csvString = "";
        }
        // Parses the comma-separated satellite ids
        final Set<Integer> values = new HashSet<>();
        // "".split(",") yields one empty string and "1,,2" an empty middle entry; the isEmpty
        // check skips both.
        final String[] strValues = csvString.split(",");
        for (final String strValue : strValues) {
            try {
                if (!strValue.isEmpty()) {
                    final int value = Integer.parseInt(strValue);
                    values.add(value);
                }
            } catch (final NumberFormatException exc) {
                // A bad entry is logged and skipped; the remaining ids still parse.
                AppLog.error("Failed to parse number", exc);
            }
        }

        CheckBoxPreference clockPreference = findPreference("alarm_use_clock");
        if (clockPreference != null) {
            final boolean clockSupported;

            // The clock option defaults to true from Lollipop on and to false before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clockSupported = true;
            } else {
                clockSupported = false;
            }

            // The clock option is shown only where AlarmClockInfo exists.
            clockPreference.setVisible(clockSupported);

            clockPreference.setOnPreferenceChangeListener(new AlarmModeChangeListener(this, 0));
        }

        // getContext() is the context for each new CheckBoxPreference; without it no satellite
        // rows are added.
        if (this.getContext() != null) {
            final PreferenceGroup group = getPreferenceScreen();
            Satellite[] satellites;

            // Rows come from the saved alarm ids plus the ids of the current navigation key.
            Set<Satellite> otherSatellites = new HashSet<>();
            for (int id : values) {
                // Id 25544 gets no row of its own here.
                if (id != 25544) {
                    Satellite satellite = SatelliteCache.getSatellite(id);
                    otherSatellites.add(satellite);
                }
            }
            int satellitesList[] = NavigationKey.getSatelliteIds(NavigationKey.getKey());
            for (int id : satellitesList) {
                if (id != 25544) {
                    Satellite satellite = SatelliteCache.getSatellite(id);
                    otherSatellites.add(satellite);
                }
            }
            satellites = otherSatellites.toArray(new Satellite[0]);
            // Sorted by name because the HashSet order is arbitrary.
            Arrays.sort(satellites, SortComparator.byNameCaseSensitive);
            for (final Satellite satellite : satellites) {
                final CheckBoxPreference satellitePreference =
                        new CheckBoxPreference(this.getContext());
                String prefName = Integer.toString(satellite.satId);
                // The key is the id as text, which AlarmPreferenceListener parses back into an
                // integer.
                satellitePreference.setKey(prefName);
                satellitePreference.setTitle(satellite.name);
                satellitePreference.setPersistent(false);
                // Only saved alarm ids start checked; ids taken only from the navigation key start
                // unchecked.
                satellitePreference.setChecked(values.contains(satellite.satId));
                satellitePreference.setIconSpaceReserved(false);
                satellitePreference.setOnPreferenceChangeListener(new AlarmPreferenceListener(this, 0));
                group.addPreference(satellitePreference);
            }
        }
    }
}
