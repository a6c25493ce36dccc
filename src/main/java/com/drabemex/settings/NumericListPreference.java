/*
 * List preference backed by a Settings value instead of its own storage: the constructor finds the
 * setting with the same key, selects the entry matching its current int or float value, and hands
 * later changes to NumericPreferenceListener.
 */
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
    public final Object setting;

    public NumericListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPersistent(false);

        setting = Settings.findSetting(getKey());

        // The int's decimal string must equal an entry value exactly; 5 selects "5" but not "05".
        if (setting instanceof Settings.IntSetting)
            setValue(Integer.toString(((Settings.IntSetting) setting).getValue()));

        if (setting instanceof Settings.FloatSetting) {
            float value = ((Settings.FloatSetting) setting).getValue();

            for (CharSequence entry : getEntryValues()) {
                float entryFloat = Float.parseFloat(entry.toString());

                // Entries are compared as floats, so "0.50" matches 0.5; with no match, no
                // setValue call is made here.
                if (Float.compare(entryFloat, value) == 0) {
                    setValue(entry.toString());
                }
            }
        }

        // register listeners
        setOnPreferenceChangeListener(new NumericPreferenceListener(this));
    }
}
