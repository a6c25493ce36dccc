/*
 * Handles preference events chosen by mode and by callback. In mode 0 a change toggles a satellite
 * id in the alarm set and persists it as a comma-joined string. In any other mode a change
 * forwards a Boolean to the owner's BooleanSetting. A click starts a satellite info refresh. The
 * owner's type must match its use: AlarmsSettingsFragment for mode 0, BooleanPreference for other
 * changes and SatelliteInfoFragment for clicks. Any mismatch fails the cast.
 */
package preferences;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.Preference;

import app.core.EventBus;
import app.core.Settings;

import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.settings.BooleanPreference;
import com.drabemex.viewer_pro.R;

import java.util.Set;

/**
 * Handles satellite alarm toggles, boolean setting changes and the satellite info download click
 */
public final class AlarmPreferenceListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public final int mode;
    public final Object owner;

    public AlarmPreferenceListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (mode) {
            case 0: {
                AlarmsSettingsFragment fragment = (AlarmsSettingsFragment) owner;
                // The preference key must be a decimal satellite id, or parseInt throws
                // NumberFormatException. AlarmsSettingsFragment sets each key to Integer.toString
                // of the id.
                int satId = Integer.parseInt(
                        preference.getKey());

                Settings.IntSetSetting setting = Settings.alarmsSatids;
                Set<Integer> values = setting.getSatIds();

                if ((Boolean) newValue) {
                    values.add(satId);
                } else {
                    values.remove(satId);
                }

                // With no SharedPreferences nothing is written or notified, but the set returned
                // by getSatIds has already been changed.
                SharedPreferences preferences = setting.getPreferences();
                if (preferences != null) {
                    // The ids are joined in the set's iteration order. For example, {25544, 43013}
                    // gives "25544,43013".
                    final String newStringValue = TextUtils.join(",", values);
                    String oldValue = preferences.getString("alarms_satids", "");

                    // Writing and notifying happen only when the string actually changes.
                    // Re-applying the same state sends no EventBus notification.
                    if (!newStringValue.equals(oldValue)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("alarms_satids", newStringValue);
                        editor.apply();
                        EventBus.notifyTopic(setting);
                    }
                }
            }
            // Adds or removes the satellite from the alarm list
            break;
            default: {
                BooleanPreference booleanPreference = (BooleanPreference) owner;
                Object setting = booleanPreference.setting;
                // A setting of any other type is ignored, but the change is still accepted by
                // returning true.
                if (setting instanceof Settings.BooleanSetting) {
                    ((Settings.BooleanSetting) setting).setValue((Boolean) newValue);
                }
            }
            break;
        }
        return true;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Starts a satellite info download
        SatelliteInfoFragment fragment = (SatelliteInfoFragment) owner;
        // The summary is the date label followed directly by "loading".
        // SatelliteInfoFragment.updateSummary overwrites it when the cache topic changes.
        final String summary = fragment.getString(R.string.settings_satinfo_date) + "loading";
        preference.setSummary(summary);
        SatelliteLoader.refreshIfConnected();
        return true;
    }

}
