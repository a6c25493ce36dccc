/*
 * Checkbox preference whose initial state comes from the app's Settings entry matching its key
 * rather than from stored preferences; changes are handed to an AlarmPreferenceListener.
 */
package com.drabemex.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import app.core.Settings;
import preferences.AlarmPreferenceListener;

public class BooleanPreference extends CheckBoxPreference {
  public final Object setting;

	public BooleanPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Turned off so the checkbox does not store its own value.
		setPersistent(false);

		setting = Settings.findSetting( getKey() );
		if( setting instanceof Settings.BooleanSetting ) {
			setChecked( ((Settings.BooleanSetting)setting).getValue() );
		}

		setOnPreferenceChangeListener(new AlarmPreferenceListener(this, 1));
	}
}
