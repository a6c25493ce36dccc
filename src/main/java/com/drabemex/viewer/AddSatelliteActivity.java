/*
 * Creates or edits a user-defined satellite from four text fields: id, name, two-line element text
 * and magnitude. The sat_id extra chooses the mode. An existing cache entry prefills the fields
 * and offers remove and update; without one, only add is shown. Focus listeners call the per-field
 * validate methods, and each parses its input, sets or clears an error and shows a check icon.
 * buildSatellite parses the same fields without checking them, so it relies on validateAll having
 * returned true, and it normalizes the TLE through formatTle exactly as validation does.
 */
package com.drabemex.viewer;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.viewer_pro.R;

import app.core.Satellite;
import app.core.Theme;

import app.list.ActionClickListener;
import app.list.NavigationClickListener;
import app.list.WirelessClickListener;

import ui.FocusChangeHandler;
import ui.NameFocusListener;
import ui.TleFocusListener;

import orbit.TwoLineElements;

import java.util.Locale;

public class AddSatelliteActivity extends AppCompatActivity
{
	/**
	 * Zero marks add mode; a positive value read from the intent names an existing cache entry to
	 * edit.
	 */
	public static final int NO_ID = 0;

	public int satId = NO_ID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Theme.getThemeMode() == 2)
			setTheme(R.style.NightTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_satellite);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		satId = intent.getIntExtra("sat_id", NO_ID);

		// Only positive ids enter edit mode; a missing extra gives NO_ID, and a negative value
		// also falls through to add mode.
		if (satId > 0)
		{
			Satellite satellite = SatelliteCache.getSatellite(satId);

			EditText satIdInput = findViewById(R.id.satIdInput);
			EditText satNameInput = findViewById(R.id.satNameInput);
			EditText satTleInput = findViewById(R.id.satTleInput);
			EditText satMagnitudeInput = findViewById(R.id.satMagnitudeInput);

			// The id is zero-padded to five digits, so 5 shows as 00005 and 25544 as 25544;
			// isIdValid parses either back to the same number.
			satIdInput.setText(String.format(Locale.US, "%05d", satellite.satId));
			satNameInput.setText(satellite.name);
			satTleInput.setText(satellite.tle);
			satMagnitudeInput.setText(String.format(Locale.US, "%.2f", satellite.magnitude));

			((TextInputEditText)findViewById(R.id.satIdInput)).setEnabled(false);
			// The id field is disabled just above, so edit mode offers only remove and update and
			// never add.
			findViewById(R.id.addSatelliteButton).setVisibility(View.GONE);
			findViewById(R.id.removeSatelliteButton).setOnClickListener(new ActionClickListener(AddSatelliteActivity.this, 1));
			findViewById(R.id.updateSatelliteButton).setOnClickListener(new WirelessClickListener(AddSatelliteActivity.this, 1));
		}
		else
		{
			findViewById(R.id.addSatelliteButton).setOnClickListener(new NavigationClickListener(AddSatelliteActivity.this, 1));
			findViewById(R.id.removeSatelliteButton).setVisibility(View.GONE);
			findViewById(R.id.updateSatelliteButton).setVisibility(View.GONE);
		}

		EditText satIdInput = findViewById(R.id.satIdInput);
		EditText satNameInput = findViewById(R.id.satNameInput);
		EditText satTleInput = findViewById(R.id.satTleInput);
		EditText satMagnitudeInput = findViewById(R.id.satMagnitudeInput);

		// Listeners are attached in both modes; one FocusChangeHandler class serves both the id
		// and magnitude fields, told apart by its second argument.
		satIdInput.setOnFocusChangeListener(new FocusChangeHandler(AddSatelliteActivity.this, 0));
		satNameInput.setOnFocusChangeListener(new NameFocusListener(AddSatelliteActivity.this));
		satTleInput.setOnFocusChangeListener(new TleFocusListener(AddSatelliteActivity.this));
		satMagnitudeInput.setOnFocusChangeListener(new FocusChangeHandler(AddSatelliteActivity.this, 1));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Theme.applyWindowTheme(getWindow());
	}

	public final boolean isIdValid()
	{
		TextInputEditText satIdInput = findViewById(R.id.satIdInput);
		String id = (satIdInput.getText() != null) ? satIdInput.getText().toString() : "";
		boolean result;
		try
		{
			// Accepts 1 to 99999, which matches the five-digit display; "0" and "100000" fail the
			// range check, while blank text or letters fail through NumberFormatException.
			int number = Integer.parseInt(id);
			result = (number > 0 && number <= 99999);
		}
		catch (NumberFormatException e)
		{
			result = false;
		}
		return result;
	}

	public final boolean isNameValid()
	{
		TextInputEditText satNameInput = findViewById(R.id.satNameInput);
		String name = (satNameInput.getText() != null) ? satNameInput.getText().toString() : "";
		// Any non-empty name passes, including one made only of spaces, since the text is not
		// trimmed.
		return (name.length() > 0);
	}

	public final boolean isMagnitudeValid()
	{
		TextInputEditText satMagnitudeInput = findViewById(R.id.satMagnitudeInput);
		String mag = (satMagnitudeInput.getText() != null) ? satMagnitudeInput.getText().toString() : "";
		boolean result;
		try
		{
			float float_mag = Float.parseFloat(mag);
			// Both bounds are exclusive, so -20 and 100 fail while -19.9 and 99.9 pass; text that
			// does not parse, such as an empty field, fails.
			result = (float_mag > -20 && float_mag < 100);
		}
		catch (NumberFormatException e)
		{
			result = false;
		}
		return result;
	}

	public final boolean isTleValid()
	{
		TextInputEditText satTleInput = findViewById(R.id.satTleInput);
		String tle = (satTleInput.getText() != null) ? satTleInput.getText().toString() : "";
		// Trimming and formatting here match buildSatellite, so a TLE accepted here is the same
		// string that is later stored.
		tle = tle.trim();
		tle = formatTle(tle);
		try
		{
			// The parsed object is discarded; constructing it serves only as the check, and any
			// exception it throws counts as invalid.
			new TwoLineElements(tle);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public static String formatTle(String tle)
	{
		// Newlines are deleted, not replaced by spaces, so the last token of one line merges with
		// the first token of the next unless other whitespace, such as a space or carriage return,
		// separates them; the resulting token count picks the layout.
		tle = tle.replace("\n", "");
		String[] pieces = tle.split("\\s+");							// split on whitespace
		int[] simple_column_widths = {1, 6, 8, 14, 10, 8, 8, 1, 6, 5, 8, 8, 7, 8, 8, 17};
		int[] classic_column_widths = {1, 6, 8, 14, 10, 8, 8, 1, 6, 5, 8, 8, 7, 8, 8, 11, 5};
		char[] simple_column_alignment = {'r', 'l', 'r', 'l', 'l', 'l', 'l', 'r', 'l', 'l', 'l', 'l', 'r', 'l', 'l', 'r'};
		char[] classic_column_alignment = {'r', 'l', 'r', 'l', 'l', 'l', 'l', 'r', 'l', 'l', 'l', 'l', 'r', 'l', 'l', 'l', 'l'};
		int[] column_widths;
		char[] column_alignment;

		// use the right format for the column widths
		if (pieces.length == 16)
		{
			// Sixteen tokens use the layout whose last column is 17 wide, and seventeen tokens use
			// the layout that splits it into 11 and 5.
			column_widths = simple_column_widths;
			column_alignment = simple_column_alignment;
		}
		else if (pieces.length == 17)
		{
			column_widths = classic_column_widths;
			column_alignment = classic_column_alignment;
		}
		else
		{
			// Any other token count leaves column_widths null, so the text comes back with only
			// its newlines removed and its whitespace runs intact.
			column_widths = null;
			column_alignment = null;
		}

		// pad columns that are shorter than their required width
		if (column_widths != null)
		{
			for (int i = 0; i < pieces.length; i++)
			{
				// Tokens longer than their width are kept whole, never cut; alignment 'r' appends
				// spaces and keeps the first width characters, so "5" at width 8 becomes 5
				// followed by seven spaces.
				if (pieces[i].length() < column_widths[i])
				{
					if (column_alignment[i] == 'l')							// pad on the left
					{
						// 'l' right-justifies by prefixing width spaces and keeping the last width
						// characters, so "123" at width 6 becomes three spaces followed by 123.
						pieces[i] = String.format("%" + column_widths[i] + "s", "") + pieces[i];
						pieces[i] = pieces[i].substring(pieces[i].length() - column_widths[i]);
					}
					else													// pad on the right
						pieces[i] = (pieces[i] + String.format("%" + column_widths[i] + "s", "")).substring(0, column_widths[i]);
				}
			}

			// The padded tokens are joined with single spaces, so each column starts at a fixed
			// offset.
			tle = TextUtils.join(" ", pieces);
		}

		return tle;
	}

	public final void validateIdField()
	{
		// Each validate method sets or clears the field's error text and then its check icon, so
		// the two always agree; a null error removes the message.
		boolean valid = isIdValid();
		((TextInputEditText)findViewById(R.id.satIdInput)).setError((valid == false) ? getString(R.string.add_satellite_invalid_id) : null);
		setFieldValidity(R.id.satIdLayout, valid);
	}

	public final void validateNameField()
	{
		boolean valid = isNameValid();
		((TextInputEditText)findViewById(R.id.satNameInput)).setError((valid == false) ? getString(R.string.add_satellite_invalid_name) : null);
		setFieldValidity(R.id.satNameLayout, valid);
	}

	public final void validateMagnitudeField()
	{
		boolean valid = isMagnitudeValid();
		((TextInputEditText)findViewById(R.id.satMagnitudeInput)).setError((valid == false) ? getString(R.string.add_satellite_invalid_brightness) : null);
		setFieldValidity(R.id.satMagnitudeLayout, valid);
	}

	public final void validateTleField()
	{
		boolean valid = isTleValid();
		((TextInputEditText)findViewById(R.id.satTleInput)).setError((valid == false) ? getString(R.string.add_satellite_invalid_tle) : null);
		setFieldValidity(R.id.satTleLayout, valid);
	}

	public final void setFieldValidity(int field_id, boolean valid)
	{
		TextInputLayout field = findViewById(field_id);
		// An invalid field gets no end icon; the drawable and tint are still set, but they only
		// show when the mode is custom.
		field.setEndIconMode((valid) ? TextInputLayout.END_ICON_CUSTOM : TextInputLayout.END_ICON_NONE);
		field.setEndIconDrawable(R.drawable.ic_check);
		field.setEndIconTintList(ColorStateList.valueOf(Theme.getInstance().textColorSecondary));
	}

	public final boolean validateAll()
	{
		// All four validators run before the combined test so every field shows its error at once;
		// the return line then parses each field a second time, and && stops at the first failure.
		validateIdField();
		validateNameField();
		validateTleField();
		validateMagnitudeField();

		return (isIdValid() && isNameValid() && isTleValid() && isMagnitudeValid());
	}

	public final Satellite buildSatellite()
	{
		TextInputEditText satIdInput = findViewById(R.id.satIdInput);
		TextInputEditText satNameInput = findViewById(R.id.satNameInput);
		TextInputEditText satTleInput = findViewById(R.id.satTleInput);
		TextInputEditText satMagnitudeInput = findViewById(R.id.satMagnitudeInput);

		// The fallback strings apply only when getText is null; a non-null field with bad text
		// still reaches parseInt and parseFloat, which then throw NumberFormatException.
		String idStr = (satIdInput.getText() != null) ? satIdInput.getText().toString() : "99999";						// satellite id
		String name = (satNameInput.getText() != null) ? satNameInput.getText().toString() : "unnamed";					// satellite name
		String tle = (satTleInput.getText() != null) ? satTleInput.getText().toString() : "";							// TLE text
		String magStr = (satMagnitudeInput.getText() != null) ? satMagnitudeInput.getText().toString() : "0";			// brightness

		int id = Integer.parseInt(idStr);
		// Trimming and formatting match isTleValid, so the stored TLE is the exact text that
		// passed validation.
		tle = formatTle(tle.trim());
		float magnitude = Float.parseFloat(magStr);

		Satellite satellite = new Satellite(id, 4, name, "", tle, "", "", magnitude, 0, true, false, false);
		// The custom flag is set after construction, on top of the constructor arguments.
		satellite.custom = true;

		return satellite;
	}
}
