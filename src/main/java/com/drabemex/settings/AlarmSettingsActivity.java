/*
 * Reuses the whole setup of SettingsActivity and only swaps the shown preferences through the
 * newFragment hook that onCreate calls.
 */
package com.drabemex.settings;

import androidx.fragment.app.Fragment;

import preferences.AlarmsSettingsFragment;

/**
 * Alarm settings screen; hosts AlarmsSettingsFragment, set up like the main settings screen.
 */
public class AlarmSettingsActivity extends SettingsActivity {
    @Override
    public Fragment newFragment() {
        return new AlarmsSettingsFragment();
    }
}
