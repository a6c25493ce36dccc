/*
 * Time picker preference backed by an int Settings value counted in minutes: the constructor
 * splits it into hours and minutes for the picker and routes changes to TimePreferenceListener,
 * while the static block registers the picker dialog fragment once when the class loads.
 */
package com.drabemex.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.takisoft.preferencex.PreferenceFragmentCompat;
import com.takisoft.preferencex.TimePickerPreference;
import com.takisoft.preferencex.TimePickerPreferenceDialogFragmentCompat;

import app.core.Settings;

import preferences.TimePreferenceListener;

public class TimePreference extends TimePickerPreference {
    static {
        PreferenceFragmentCompat.registerPreferenceFragment(TimePreference.class, TimePickerPreferenceDialogFragmentCompat.class);
    }

    public final Object setting;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);

        setting = Settings.findSetting(getKey());

        if (setting instanceof Settings.IntSetting) {
            int value = ((Settings.IntSetting) setting).getValue();

            // Example: 615 gives hour 10 and minute 15.
            setTime(value / 60, value % 60);
        }

        setOnPreferenceChangeListener(new TimePreferenceListener(this));
    }
}
