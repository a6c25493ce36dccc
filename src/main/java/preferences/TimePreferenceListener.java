package preferences;

import androidx.preference.Preference;

import app.core.Settings;

import com.drabemex.settings.TimePreference;
import com.takisoft.preferencex.TimePickerPreference;

public final class TimePreferenceListener implements Preference.c {
    public final TimePreference preference;

    @Override
    public boolean a(Preference changed, Object newValue) {
        TimePreference timePreference = this.preference;
        Object setting = timePreference.value;
        // Other setting types are left unchanged, but the change is still accepted.
        if (setting instanceof Settings.IntSetting) {
            TimePickerPreference.b_2 time;
            int minutes;
            time = (TimePickerPreference.b_2) newValue;
            // Stored as total minutes, with time.a as hours: 7:30 becomes 450.
            minutes = time.b + time.a * 60;
            ((Settings.IntSetting) setting).setValue(minutes);
        }

        return true;
    }


    public TimePreferenceListener(TimePreference preference) {
        this.preference = preference;
    }
}
