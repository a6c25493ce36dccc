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
		v = false;

		setting = Settings.findSetting( o );
		// The stored value is pushed only when the found setting is a BooleanSetting. Otherwise it
		// is left unchanged.
		if( setting instanceof Settings.BooleanSetting ) {
			H( ((Settings.BooleanSetting)setting).getValue() );
		}

		h = new AlarmPreferenceListener(this, 1);
	}
}
