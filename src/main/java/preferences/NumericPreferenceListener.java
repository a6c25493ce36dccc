/*
 * Parses a new list value from its string form into the numeric type of the setting behind the
 * held NumericListPreference, stores it, and accepts the change.
 */
package preferences;

import androidx.preference.Preference;

import app.core.Settings;

import com.drabemex.settings.NumericListPreference;

/**
 * Applies numeric list preference changes to the backing setting
 */
public final class NumericPreferenceListener implements Preference.OnPreferenceChangeListener, app.cyralix.OrientationTracker.Listener {
    /**
     * The preference is held as Object and cast to NumericListPreference on every change, so a
     * different type fails there.
     */
    public final Object preference;

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        NumericListPreference listPreference = (NumericListPreference) this.preference;
        // The string must parse as the setting's type. For example, "1.5" works for a FloatSetting
        // but throws NumberFormatException for an IntSetting. A setting of neither type is left
        // unchanged, yet true is still returned.
        if (listPreference.setting instanceof Settings.FloatSetting) {
            float value = Float.parseFloat(newValue.toString());
            ((Settings.FloatSetting) listPreference.setting).setValue(value);
        }
        if (listPreference.setting instanceof Settings.IntSetting) {
            int value = Integer.parseInt(newValue.toString());
            ((Settings.IntSetting) listPreference.setting).setValue(value);
        }

        return true;
    }

    public NumericPreferenceListener(Object preference) {
        this.preference = preference;
    }

}
