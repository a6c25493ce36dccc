package preferences;

import androidx.preference.Preference;

import app.core.Settings;

/**
 * Handles changes to the alarm clock option and the alarm type filters
 */
public final class AlarmModeChangeListener implements Preference.OnPreferenceChangeListener {

    /**
     * 0 handles the clock option; any other value toggles a type filter.
     */
    public final int mode;
    public final AlarmsSettingsFragment fragment;

    public AlarmModeChangeListener(AlarmsSettingsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (this.mode) {
            case 0: {
                // Sets whether the alarm uses the clock
                Settings.alarmUseClock.setValue((Boolean) newValue);

                return true;
            }
            default: {
                // Unknown keys give mask 0, which leaves the filter unchanged.
                final int mask = fragment.getAlarmMask(
                        preference.getKey());

                int flags = Settings.alarmsFilter.getValue();

                // Only this type's bits change: filter 5 with mask 20 becomes 21 when set and 1
                // when cleared.
                if ((Boolean) newValue) {
                    flags |= mask;
                } else {
                    flags &= (~mask);
                }

                // Sets which types of alarm are enabled
                Settings.alarmsFilter.setValue(flags);
            }
        }
        return true;
    }

}
