/*
 * Shows an about screen: it picks the style from the theme mode, puts the app name and a version
 * in the title, turns the author lines into tappable mail links, hides the translator row when its
 * string resource is empty, and closes on the toolbar's up arrow.
 */
package com.drabemex.viewer;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drabemex.viewer_pro.R;

import app.core.Theme;

public class AboutActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The style has to be set before super.onCreate and setContentView, because views take the
		// theme that is active when they are inflated; mode 2 selects the night style.
		if (Theme.getThemeMode() == 2)
			setTheme(R.style.NightTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// set content
		((TextView)findViewById(R.id.titleView)).setText(String.format(getString(R.string.app_name) + " v%s", "1.73"));
		((TextView)findViewById(R.id.contentView)).setMovementMethod(LinkMovementMethod.getInstance());

		TextView authorView = findViewById(R.id.calculationsAuthorView);
		// Html.fromHtml turns the anchor into a URL span whose mailto target carries the subject;
		// the link shows either way, but it only responds to taps once LinkMovementMethod is set
		// on the view.
		authorView.setText(Html.fromHtml(String.format("<a href='mailto:%s?subject=%s'>%s</a>", "alex.sample@mail.example",
			"Sky-Viewer App", "Alex Sample")));
		authorView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView guiAuthorView = findViewById(R.id.guiAuthorView);
		guiAuthorView.setText(Html.fromHtml(String.format("<a href='mailto:%s?subject=%s'>%s</a>", "sam.sample@mail.example",
			"Sky-Viewer App", "Sam Sample")));
		guiAuthorView.setMovementMethod(LinkMovementMethod.getInstance());

		TableRow translationAuthorRow = findViewById(R.id.translationAuthorRow);
		// An empty translator string hides the whole table row rather than leaving it blank.
		if (getString(R.string.about_translator).isEmpty())
			translationAuthorRow.setVisibility(View.GONE);
		else
			translationAuthorRow.setVisibility(View.VISIBLE);
		TextView translationAuthorView = findViewById(R.id.translationAuthorView);
		translationAuthorView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow enabled in onCreate arrives as android.R.id.home; finishing and returning
		// true consumes the event, and other items fall through to the default handling.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Window theming runs on every resume, not once in onCreate, so it is applied again each
		// time the screen returns to the foreground.
		Theme.applyWindowTheme(getWindow());
	}
}
