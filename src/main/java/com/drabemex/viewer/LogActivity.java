package com.drabemex.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.y0_2;
import androidx.emoji2.text.l_2;

import com.drabemex.base.App;
import com.drabemex.viewer_pro.R;

import d.h_2;

import app.core.Settings;
import app.core.Theme;

import p.g_2;

import ui.LogClearClickListener;
import ui.LogSpinnerListener;

/**
 * Shows the app log at a selectable level and refreshes it while the screen is visible.
 */
public class LogActivity extends h_2
{
	public static final int NO_LEVEL = 0;

	public final Handler handler = new Handler();
	public final Runnable refreshTask = new l_2(this, 1);

	public int logLevel = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Theme.getThemeMode() == 2)
			setTheme(R.style.NightTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		v((Toolbar)findViewById(R.id.toolbar));

		Context context = App.getContext();
		if (Settings.Store.preferences == null && context != null)
			Settings.Store.preferences = context.getSharedPreferences("main_settings", 0);
		SharedPreferences preferences = Settings.Store.preferences;
		// The level defaults to DEBUG when nothing is stored or preferences cannot be loaded.
		String level = (preferences != null) ? preferences.getString("log_level", "DEBUG") : "DEBUG";
		this.logLevel = y0_2.l(level);

		Spinner spinner = findViewById(R.id.logLevelSpinner);

		// map the log level to its spinner position
		int selected_level = 0;
		int levepos = g_2.a(logLevel);
		switch (levepos)
		{
			case 1:
				selected_level = 1;
				break;
			case 2:
				selected_level = 2;
				break;
			case 3:
				selected_level = 3;
				break;
			case 4:
				selected_level = 4;
				break;
		}
		spinner.setSelection(selected_level);

		spinner.setOnItemSelectedListener(new LogSpinnerListener(LogActivity.this));
		((Button)findViewById(R.id.logClearButton)).setOnClickListener(LogClearClickListener.INSTANCE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removing the task on pause stops refreshing while the screen is hidden. onResume
		// restarts it with no delay.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		handler.postDelayed(refreshTask, 0L);
	}

}
