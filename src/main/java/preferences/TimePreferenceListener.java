/*
 * Converts a picked time into total minutes and stores it in the IntSetting behind the held
 * TimePreference.
 */
package preferences;

import androidx.preference.Preference;

import app.core.Settings;

import com.drabemex.settings.TimePreference;
import com.takisoft.preferencex.TimePickerPreference;

public final class TimePreferenceListener implements Preference.OnPreferenceChangeListener {
    public final TimePreference preference;

    @Override
    public boolean onPreferenceChange(Preference changed, Object newValue) {
        TimePreference timePreference = this.preference;
        Object setting = timePreference.setting;
        // Any other setting type is left unchanged, but the change is still accepted. newValue
        // must be a TimeWrapper, or the cast throws.
        if (setting instanceof Settings.IntSetting) {
            TimePickerPreference.TimeWrapper time;
            int minutes;
            time = (TimePickerPreference.TimeWrapper) newValue;
            // Stored as total minutes, with time.hour as hours: 7:30 becomes 450.
            minutes = time.minute + time.hour * 60;
            ((Settings.IntSetting) setting).setValue(minutes);
        }

        return true;
    }


    public TimePreferenceListener(TimePreference preference) {
        this.preference = preference;
    }
}
