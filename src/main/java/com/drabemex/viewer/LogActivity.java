/*
 * Shows the in-memory log filtered by a minimum level and refreshes it every second while the
 * screen is in the foreground. onCreate reads the stored level name, turns it into a number and
 * selects the matching spinner entry. onResume starts the refresh task and onPause removes it, so
 * the task does not keep reposting in the background.
 */
package com.drabemex.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drabemex.base.App;
import com.drabemex.viewer_pro.R;

import app.core.AppLog;
import app.core.Settings;
import app.core.Theme;

import java.util.Arrays;

import ui.LogClearClickListener;
import ui.LogSpinnerListener;

public class LogActivity extends AppCompatActivity
{
	/**
	 * The handler is created on the main thread, so the refresh task runs there and may update
	 * views.
	 */
	public final Handler handler = new Handler();
	/**
	 * Shows the recent entries at or above the chosen level, then runs again a second later.
	 */
	public final Runnable refreshTask = new Runnable()
	{
		@Override
		public void run()
		{
			StringBuilder builder = new StringBuilder();
			// Holding the list's lock stops other threads from changing it during iteration; the
			// text is rebuilt in full on each run.
			synchronized (AppLog.recentLogs)
			{
				for (AppLog.LogEntry entry : AppLog.recentLogs)
				{
					if (entry.level >= logLevel)
						builder.append(entry.html);
				}
			}
			((TextView)findViewById(R.id.logView)).setText(Html.fromHtml(builder.toString()));
			handler.postDelayed(this, 1000L);
		}
	};

	public int logLevel = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Theme.getThemeMode() == 2)
			setTheme(R.style.NightTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

		Context context = App.getContext();
		if (Settings.Setting.preferences == null && context != null)
			Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
		SharedPreferences preferences = Settings.Setting.preferences;
		String level = (preferences != null) ? preferences.getString("log_level", "DEBUG") : "DEBUG";
		// Level names in order: VERBOSE is 1, ERROR is 5.
		this.logLevel = Arrays.asList(LogSpinnerListener.LEVEL_NAMES).indexOf(level) + 1;

		Spinner spinner = findViewById(R.id.logLevelSpinner);

		// map the log level to its spinner position
		int selected_level = 0;
		// The spinner position is the level minus one, so ERROR at 5 selects position 4. An
		// unknown name makes indexOf return -1, which gives level 0 and position 0, and a level of
		// 0 lets through every entry whose level is 0 or more.
		int levelIndex = logLevel - 1;
		switch (levelIndex)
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
		findViewById(R.id.logClearButton).setOnClickListener(LogClearClickListener.INSTANCE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		handler.postDelayed(refreshTask, 0L);
	}

}
