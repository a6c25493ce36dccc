package com.drabemex.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.takisoft.preferencex.TimePickerPreference;

import app.core.Settings;

import dialogs.DialogRegistry;

import preferences.TimePreferenceListener;

public class TimePreference extends TimePickerPreference {
    static {
        // Runs once at class load and registers the dialog fragment used for this preference type.
        DialogRegistry.dialogFragments.put(TimePreference.class, com.takisoft.preferencex.b_2.class);
    }

    public final Object value;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        v = false;

        value = Settings.findSetting(o);

        if (value instanceof Settings.IntSetting) {
            int value = ((Settings.IntSetting) this.value).getValue();

            // The int setting is minutes, split into hours and minutes. For example, 135 gives
            // 2:15.
            I(value / 60, value % 60);
        }

        h = new TimePreferenceListener(this);
    }
}
