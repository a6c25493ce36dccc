/*
 * Shows a boolean app setting as a checkbox that reads and writes the setting object itself rather
 * than the preference store. The constructor looks the setting up by the preference key and seeds
 * the checkbox from it, and a change listener writes each new value back.
 */
package com.drabemex.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import core.app.util.Settings;

public class BooleanSettingControl extends CheckBoxPreference {
	public final Object setting;

	public BooleanSettingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPersistent(false);
		
		setting = Settings.get(getKey());
		
		// A key without a BooleanSetting leaves the checkbox at its default, and its changes go
		// nowhere.
		if (setting instanceof Settings.BooleanSetting)
			setChecked(((Settings.BooleanSetting)setting).get());
		
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (setting instanceof Settings.BooleanSetting)
					((Settings.BooleanSetting)setting).set((Boolean) newValue);
				
				return true;
			}
		});
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		// Allow long titles to wrap onto several lines
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		if (tv != null)
		    tv.setSingleLine(false);
	}
}
