package com.drabemex.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.core.Settings;

import preferences.NumericPreferenceListener;

/**
 * List preference that has a numeric representation as well as a string one
 */
public class NumericListPreference extends ListPreference {
    public final Object value;

    public NumericListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPersistent(false);

        // Only int and float settings are mirrored into the list selection. Any other type leaves
        // it unchanged.
        value = Settings.findSetting(getKey());

        if (value instanceof Settings.IntSetting)
            setValue(Integer.toString(((Settings.IntSetting) value).getValue()));

        if (value instanceof Settings.FloatSetting) {
            float value = ((Settings.FloatSetting) this.value).getValue();

            // Every entry must parse as a float. Matching is exact per Float.compare, so 0.0 and
            // -0.0 differ. If several entries match, the last one wins.
            for (CharSequence entry : getEntryValues()) {
                float entryFloat = Float.parseFloat(entry.toString());

                if (Float.compare(entryFloat, value) == 0) {
                    setValue(entry.toString());
                }
            }
        }

        // register listeners
        setOnPreferenceChangeListener(new NumericPreferenceListener(this));
    }
}
