/*
 * Edits an int setting that holds a time of day as minutes since midnight, using a 24-hour
 * TimePicker dialog. The setting is looked up by preference key, and the picker is seeded from it
 * when the dialog view is created. Only an OK close writes hour × 60 + minute back and refreshes
 * the HH:MM summary.
 */
package com.drabemex.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import core.app.util.Settings;

import java.util.Locale;

public class TimeSettingControl extends DialogPreference {
	public final Object setting;
	
	public TimePicker picker;

	public TimeSettingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPersistent(false);
		
		setting = Settings.get(getKey());
		
		updateSummary();
	}

	
	// The setting holds the time as minutes since midnight
	public final void updateSummary() {
		if (setting instanceof Settings.IntSetting) {
			int time = ((Settings.IntSetting)setting).get();
			
			// For example, 545 minutes splits into 545 / 60 = 9 and 545 % 60 = 5 and shows as
			// 09:05.
			setSummary("" +
				String.format(Locale.US, "%02d", time / 60) +
				":" +
				String.format(Locale.US, "%02d", time % 60)
			);
		}
	}
	
	@Override
	public View onCreateDialogView() {
		// A new picker is built for each dialog, so onDialogClosed reads the one last shown.
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		
		if (setting instanceof Settings.IntSetting) {
			int time = ((Settings.IntSetting)setting).get();
			
			picker.setCurrentHour(time / 60);
			picker.setCurrentMinute(time % 60);
		}
		
	    return picker;
	}
	
	@Override
    public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			if (setting instanceof Settings.IntSetting) {
				int hour = picker.getCurrentHour();
				int min = picker.getCurrentMinute();
				
				((Settings.IntSetting)setting).set(hour * 60 + min);
				
				updateSummary();
			}
		}
	}
}
