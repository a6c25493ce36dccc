/*
 * Shows an int or float app setting as a list preference whose entry values are the setting's
 * values written as strings. loadValue, run from both constructors, looks the setting up by key,
 * selects the matching entry, and installs a listener that parses the chosen string back into the
 * setting. The summary always shows the selected entry's label.
 */
package com.drabemex.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import core.app.util.Settings;

public class ListSettingControl extends ListPreference {
	public Object setting;
	
    public ListSettingControl(Context context) {
        super(context);
        
        loadValue();
    }
	    
	public ListSettingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        loadValue();
	}
	
	public final void loadValue() {
		setPersistent(false);
		
		setting = Settings.get(getKey());
		
		if (setting instanceof Settings.IntSetting)
			setValue(Integer.toString(((Settings.IntSetting)setting).get()));
		
		if (setting instanceof Settings.FloatSetting) {
			float ratio = ((Settings.FloatSetting)setting).get();
			
			CharSequence[] values = getEntryValues();
			
			// Float entries are matched by parsing each entry value, so "1.0" and "1" both match
			// 1.0f. If several entries match, the last one wins; if none match, the list keeps its
			// default.
			for (CharSequence value : values) {
				float val = Float.parseFloat(value.toString());
				
				if (Float.compare(val, ratio) == 0)
					setValue(value.toString());
			}
		}
		
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				preference.setSummary(getEntry());
				
				if (setting instanceof Settings.FloatSetting) {
					float val = Float.parseFloat(newValue.toString());
					
					((Settings.FloatSetting)setting).set(val);
				}
				
				if (setting instanceof Settings.IntSetting) {
					int val = Integer.parseInt(newValue.toString());
					
					((Settings.IntSetting)setting).set(val);
				}
				
				return true;
			}
		});
	}
	
	@Override
	public CharSequence getSummary() {
		return super.getEntry();
	}
}
