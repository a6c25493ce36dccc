/*
 * Shows an update dialog whose title carries a version string and whose content view has tappable
 * links. The close button gets a navigation listener; the upgrade button is hidden but still wired
 * to an action listener. The window theme is applied again on each resume.
 */
package com.drabemex.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabemex.viewer_pro.R;

import app.core.Theme;

import app.list.ActionClickListener;
import app.list.NavigationClickListener;

public class UpdateDialogActivity extends Activity
{
	public static final int NO_FLAGS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The dialog night style has to be set before super.onCreate so the inflated views use it.
		if (Theme.getThemeMode() == 2)
			setTheme(R.style.DialogNightTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		((TextView)findViewById(R.id.titleView)).setText(getString(R.string.dialog_update_title, "1.73"));
		((TextView)findViewById(R.id.contentView)).setMovementMethod(LinkMovementMethod.getInstance());

		findViewById(R.id.closeButton).setOnClickListener(new NavigationClickListener(UpdateDialogActivity.this, 2));

		Button upgradeButton = findViewById(R.id.upgradeButton);
		upgradeButton.setVisibility(View.GONE);
		upgradeButton.setOnClickListener(new ActionClickListener(UpdateDialogActivity.this, 3));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Theme.applyWindowTheme(getWindow());
	}
}
