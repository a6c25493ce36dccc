/*
 * Edits the stored location through a dialog with four modes, numbered 0 to 3 for GPS, address,
 * coordinates and locator input. While the dialog is open, each input handler parses or geocodes
 * its text and stages the result in the location field through storeLocation. Closing with OK
 * saves the staged location and mode to Settings and LocationStore, or submits the current mode's
 * pending text if nothing was staged. After a location is accepted, an ElevationTask runs in the
 * background, and its result is stored in turn: into the staging while the dialog is open,
 * straight into LocationStore once it is closed.
 */
package com.drabemex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drabemex.viewer_pro.R;

import core.app.location.LocationStore;
import core.app.tasks.ElevationTask;
import core.app.tasks.GeocodeTask;
import core.app.util.AppLog;
import core.app.util.Coordinates;
import core.app.util.LocatorParser;
import core.app.util.Settings;
import core.astro.geo.GeoLocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationSettingControl extends DialogPreference implements ElevationTask.Listener {
	/**
	 * Kept for the resources and shared preferences used by formatLocation and the input handlers.
	 */
	public final Context context;

	/**
	 * Mode chosen in the dialog (0 GPS, 1 address, 2 coordinates, 3 locator); it reaches
	 * Settings.locationMode only when a location is saved.
	 */
	public int mode;
	/**
	 * Location staged while the dialog is open; null means nothing new was chosen, and the stored
	 * location is shown instead.
	 */
	public GeoLocation location;
	
	/**
	 * Set in onBindDialogView and cleared in onDialogClosed, so it is non-null only while the
	 * dialog is bound; storeLocation uses it to choose between staging and saving.
	 */
	public View dialogView;
	
	public InputHandler addressInput = null;
	public InputHandler coordinatesInput = null;	
	public InputHandler locatorInput = null;
	
	public LocationSettingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		setPersistent(false);
		
		setDialogLayoutResource(R.layout.dialog_location);
		updateSummary();
	}
	
	@Override
	public void onElevationResult(double longitude, double latitude, double elevation, Exception error) {
		// The result is compared with the staged location, or with the stored one when nothing is
		// staged.
		final GeoLocation currentLoc = location != null ? location : LocationStore.getLocation();
		
		double lonOffset = Math.abs(currentLoc.getLongitude() - longitude);
		double latOffset = Math.abs(currentLoc.getLatitude() - latitude);
		
		// Ignore results for a location that has changed in the meantime
		if (error == null && lonOffset < 0.01 && latOffset < 0.01) {
			AppLog.log("Retrieved elevation " + currentLoc.name + ": " + elevation);
			
			// The tolerance is 0.01 degrees on each axis, e.g. a result for longitude 10.000 is
			// kept while the current longitude is 10.005 but dropped at 10.02. Negative elevations
			// are clamped to 0, and passing false stops the lookup from repeating.
			storeLocation(
				new GeoLocation(
					currentLoc.name, currentLoc.description, latitude, longitude, Math.max(elevation, 0.)
				),
				false
			);
		}
	}
	
	/**
	 * Stages the location while the dialog is open, where a null clears the staging; otherwise it
	 * saves the location with the current mode and refreshes the summary, and a null saves
	 * nothing. With fetchElevation true, a lookup runs on the thread pool and reports back to
	 * onElevationResult.
	 */
	public final void storeLocation(GeoLocation location, boolean fetchElevation) {
		if (dialogView != null) {
			this.location = location;
			updateDataView();
		} else {
			if (location != null) {
				Settings.locationMode.set(mode);
				
				LocationStore.setLocation(location);
				
				updateSummary();
			}
		}
		
		if (location != null && fetchElevation) {
			new ElevationTask(
				LocationSettingControl.this, location.getLongitude(), location.getLatitude()
			).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public void openDialog() {
        showDialog(null);
    }
	
	public final String formatLocation(int mode, GeoLocation location) {
    	// mode must be a valid index into location_mode_abbr_array.
    	String label = context.getResources().getStringArray(R.array.location_mode_abbr_array)[mode];
    	
    	// Address and locator modes add the name when it isn't empty, e.g. mode 1 with name Paris
    	// at 48.8566, 2.3522 gives "label: Paris (48.857 2.352)"; other modes show only the
    	// coordinates.
    	if ((mode == 1 || mode == 3) && !location.name.isEmpty())
    		return String.format(Locale.US, "%s: %s (%.03f %.03f)", label, location.name, location.getLatitude(), location.getLongitude());
    	else
    		return String.format(Locale.US, "%s: %.03f %.03f", label, location.getLatitude(), location.getLongitude());
    }
	
	/**
	 * Only the input row of the current mode is shown; GPS mode (0) shows none of them.
	 */
	public final void updateLayoutVisibility(View dialogView) {
		View addressLayout = dialogView.findViewById(R.id.addressLayout);
		View coordinatesLayout = dialogView.findViewById(R.id.coordinatesLayout);
		View locatorLayout = dialogView.findViewById(R.id.locatorLayout);
		
		addressLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		coordinatesLayout.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		
		locatorLayout.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Uses the dialog's current mode, not the saved one, so the preview follows the radio buttons.
	 */
	public final void updateDataView() {
		if (dialogView != null) {
			final GeoLocation loc = location != null ? location : LocationStore.getLocation();
			
			String locationStr = formatLocation(mode, loc);
			
			TextView locationView = (TextView) dialogView.findViewById(R.id.locationDataView);
			locationView.setText(locationStr);
		}
	}
	
	/**
	 * The summary reflects what is saved, not what is staged in the dialog.
	 */
	public final void updateSummary() {
		setSummary(
			formatLocation(
				Settings.locationMode.get(),
				LocationStore.getLocation()
			)				
		);
	}
	
	@Override
	public void onBindDialogView(final View dialogView) {
		super.onBindDialogView(dialogView);
		
		this.dialogView = dialogView;
		
		location = null;
				
		mode = Settings.locationMode.get();	
		
		final RadioGroup modeView = (RadioGroup) dialogView.findViewById(R.id.location_mode);
		
		// An unknown saved mode checks the GPS button, but mode keeps the saved value until a
		// button is checked. The listener is attached only after this check, so it doesn't fire
		// here.
		switch (Settings.locationMode.get()) {
	        case 0:
	        	modeView.check(R.id.location_mode_gps);
	        	break;
	        case 1:
	        	modeView.check(R.id.location_mode_address);
	        	break;
	        case 2:
	        	modeView.check(R.id.location_mode_coordinates);
	        	break;
	        case 3:
	        	modeView.check(R.id.location_mode_locator);
	        	break;
            default:
            	modeView.check(R.id.location_mode_gps);
        }
		
		((RadioGroup) dialogView.findViewById(R.id.location_mode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching mode discards the staged location, so a location found in one mode is
				// not saved under another.
				location = null;
				
				switch (checkedId) {
				case R.id.location_mode_gps:
					mode = 0;
					break;
				case R.id.location_mode_address:
					mode = 1;
					break;
				case R.id.location_mode_coordinates:
					mode = 2;
					break;
				case R.id.location_mode_locator:
					mode = 3;
					break;
				default:
					mode = 0;
				}
				
				// GPS mode stages the last known fix at once and without an elevation lookup; with
				// no fix, null is staged and OK saves nothing.
				if (mode == 0) {
					Location lastKnown = LocationStore.getLastKnownLocation();
					
					storeLocation(lastKnown != null ? LocationStore.fromLocation(lastKnown) : null, false);
				}
												
				updateLayoutVisibility(dialogView);
															
				updateDataView();
			}
		});
		
		updateLayoutVisibility(dialogView);
		
		updateDataView();
		
		// Each handler loads its saved suggestions as it is built.
		AutoCompleteTextView addressView = (AutoCompleteTextView) dialogView.findViewById(R.id.addressInput);
		addressInput = new AddressInput(addressView);
		
		AutoCompleteTextView coordinatesView = (AutoCompleteTextView) dialogView.findViewById(R.id.coordinatesInput);
		coordinatesInput = new CoordinatesInput(coordinatesView);
		
		AutoCompleteTextView locatorView = (AutoCompleteTextView) dialogView.findViewById(R.id.locatorInput);
		locatorInput = new LocatorInput(locatorView);
	}
	
	@Override
    public void onDialogClosed(boolean positiveResult) {
		// dialogView is cleared before any submit, so storeLocation, whether called from here,
		// from a geocode result or from a late elevation result, saves directly instead of
		// staging.
		super.onDialogClosed(positiveResult);
		
		dialogView = null;
		
		if (positiveResult) {	
			// A staged location is saved as is. Otherwise the text still typed in the current
			// mode's field is submitted: coordinates and locators are saved at once if they parse,
			// and addresses once geocoding returns.
			if (location != null) {
				Settings.locationMode.set(mode);
				
				LocationStore.setLocation(location);
				
				updateSummary();
			} else {	
				switch (mode) {
	        	case 1:
					if (addressInput != null)
						addressInput.submit();
					
	        		break;
	        	case 2:
					if (coordinatesInput != null)
						coordinatesInput.submit();
					
	        		break;
	        	case 3:
	        		if (locatorInput != null)
	        			locatorInput.submit();
	        		
	        		break;
	            default:
	        }
			}
		} else {
			// A cancelled dialog drops its staged location, so a late elevation result can't
			// store it.
			location = null;
		}
	}
	
	
	/**
	 * Shared behaviour of the three text inputs: a dropdown of past successful entries kept under
	 * key in the main_settings preferences, and submitting on an item pick or on the Done or Enter
	 * key. Subclasses implement search to turn the text into a location.
	 */
	public abstract class InputHandler {
		public final AutoCompleteTextView view;
		public final String key;
		
		public abstract void search(String value);
		
		public InputHandler(AutoCompleteTextView view, String suggestionKey) {
			this.view = view;
			this.key = suggestionKey;
			
			refreshSuggestions();
			
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					submit();
				}
			});
			
			view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false leaves the key event to the view's default handling after
					// the submit.
					if (actionId == EditorInfo.IME_ACTION_DONE ||
						(actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						submit();						
					}
					
					return false;
				}
			});
		}
		
		/**
		 * Works on a copy because the set returned by getStringSet must not be modified.
		 * Duplicates collapse in the set, and the list has no order or size limit.
		 */
		public void saveRecent(String value) {
			SharedPreferences pref = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
			
			Set<String> recent = new HashSet<>(pref.getStringSet(key, Collections.<String>emptySet()));
			
			SharedPreferences.Editor editor = pref.edit();
			
			recent.add(value);
			
			editor.putStringSet(key, recent);
			
			editor.apply();
			
			refreshSuggestions();
		}
		
		/**
		 * Empty text is ignored, so pressing Done on a blank field does nothing.
		 */
		public void submit() {
			String value = view.getText().toString();
			
			if (!value.isEmpty())
				search(value);
		}

		public final void refreshSuggestions() {
			SharedPreferences pref = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
			
			Set<String> recent = pref.getStringSet(key, Collections.<String>emptySet());
			
			ArrayAdapter<String> adapter = new ArrayAdapter<>(
				context,
				android.R.layout.simple_dropdown_item_1line, recent.toArray(new String[0])
			);
						
			view.setAdapter(adapter);
		}
	}
	
	
	/**
	 * Geocodes free text on the thread pool; the field stays disabled and shows a progress hint
	 * until onGeocodeResult runs.
	 */
	public class AddressInput extends InputHandler implements GeocodeTask.Listener {
		public AddressInput(AutoCompleteTextView view) {
			super(view, "addresses");			
		}
		
		@Override
		public void onGeocodeResult(final String value, Address result, Exception error) {
			view.setEnabled(true);
			
			// Only a result with both coordinates is used. Its name is the locality, else the
			// feature name, else empty, in which case formatLocation shows coordinates only. The
			// query becomes a suggestion only on success, and the hint tells a failed lookup apart
			// from no match.
			if (result != null && result.hasLatitude() && result.hasLongitude()) {
				String name = "";
				
				if (result.getLocality() != null)
					name = result.getLocality();
				else if (result.getFeatureName() != null)
					name = result.getFeatureName();
				
				storeLocation(
					GeoLocation.create(name, "", result.getLatitude(), result.getLongitude()),
					true
				);
				
				view.setHint(R.string.settings_address_hint);
				
				saveRecent(value);
			} else if (error != null) {
				view.setHint(R.string.settings_address_lookup_fail);
			} else {
				view.setHint(R.string.settings_address_not_found);
			}
		}
		
		@Override
		public void search(final String value) {
			// The field is cleared before the lookup; the query lives on in value, which is handed
			// to the task.
			view.setText("");
			
			view.setHint(R.string.settings_address_lookup);
			view.setEnabled(false);
			
			new GeocodeTask(
				AddressInput.this, value
			).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
	public class CoordinatesInput extends InputHandler {
		public CoordinatesInput(AutoCompleteTextView view) {
			super(view, "coordinates");	
		}
		
		@Override
		public void search(final String value) {
			// Leading and trailing whitespace is trimmed because the pattern must match the whole
			// string.
			String seaerchStr = value.replaceAll("^\\s+", "").replaceAll("\\s+$", "");

			Coordinates coords = null;
			
			// Latitude and longitude, each as degrees with optional minutes and seconds and an optional hemisphere sign
			Pattern pat = Pattern.compile("([NSEOW+-])?\\s?([0-9.]+)\\s?([0-9.]+)?\\s?([0-9.]+)?([NSEOW+-])?\\s?[,\\s]\\s?([NSEOW+-])?\\s?([0-9.]+)\\s?([0-9.]+)?\\s?([0-9.]+)?([NSEOW+-])?", Pattern.CASE_INSENSITIVE);
			// Groups 1 to 5 are the latitude's leading sign, degrees, minutes, seconds and
			// trailing sign; groups 6 to 10 are the same for the longitude, after a comma or
			// whitespace.
			Matcher mat = pat.matcher(seaerchStr);
			
			if (mat.matches()) {
				Double latDeg = mat.group(2) != null ? Coordinates.parseNumber(mat.group(2)) : null;
				Double latMin = mat.group(3) != null ? Coordinates.parseNumber(mat.group(3)) : null;
				Double latSec = mat.group(4) != null ? Coordinates.parseNumber(mat.group(4)) : null;
				
				Double lonDeg = mat.group(7) != null ? Coordinates.parseNumber(mat.group(7)) : null;
				Double lonMin = mat.group(8) != null ? Coordinates.parseNumber(mat.group(8)) : null;
				Double lonSec = mat.group(9) != null ? Coordinates.parseNumber(mat.group(9)) : null;
				
				// Input without signs is taken as north and east.
				String latHem = "N", lonHem = "E";
				
				if (mat.group(1) != null)
					latHem = mat.group(1);
				
				// A trailing sign after the latitude is the latitude's own hemisphere unless the
				// latitude had a leading sign, in which case it sets the longitude's. For example,
				// in "48N 11E" the N goes to latitude and the E (group 10) to longitude.
				if (mat.group(5) != null) {
					if (mat.group(1) != null)
						lonHem = mat.group(5);
					else
						latHem = mat.group(5);
				}
				
				if (mat.group(6) != null)
					lonHem = mat.group(6);
				
				if (mat.group(10) != null)
					lonHem = mat.group(10);
				
				// The number of latitude parts picks the format for both halves: three use
				// degrees-minutes-seconds, two use degrees-minutes, and one uses plain degrees.
				if (latDeg != null && latMin != null && latSec != null) {
					final double lat = Coordinates.fromDegreesMinutesSeconds(latDeg, latMin, latSec, latHem);					
					final double lon = Coordinates.fromDegreesMinutesSeconds(lonDeg, lonMin, lonSec, lonHem);
					
					coords = new Coordinates(lat, lon);
				} else if (latDeg != null && latMin != null) {
					final double lat = Coordinates.fromDegreesMinutes(latDeg, latMin, latHem);
					final double lon = Coordinates.fromDegreesMinutes(lonDeg, lonMin, lonHem);
					
					coords = new Coordinates(lat, lon);
				} else if (latDeg != null && latSec == null) {
					double lat = latDeg;
					double lon = lonDeg != null ? lonDeg : 0.0;
					
					// For plain degrees, only S, W or a minus sign negate, e.g. "-33.9, 151.2"
					// gives latitude -33.9 and longitude 151.2.
					if (latHem.equalsIgnoreCase("S") || latHem.equalsIgnoreCase("-"))
						lat = -lat;
					
					if (lonHem.equalsIgnoreCase("W") || lonHem.equalsIgnoreCase("-"))
						lon = -lon;
					
					coords = new Coordinates(lat, lon);
				}
			}
			
			if (coords != null) {  
				// The raw input becomes the location's name, which formatLocation doesn't show in
				// coordinates mode.
				storeLocation(
					GeoLocation.create(value, "", coords.latitude, coords.longitude),
					true
				);	            
			}
			
			if (coords != null) {
				view.setHint(R.string.settings_coords_hint);
				
				saveRecent(value);
			} else {
				view.setHint(R.string.settings_coords_parser_fail);
			}
			
			// The field is cleared whether or not parsing worked, and the hint reports the
			// outcome.
			view.setText("");
		}
	}
	
	
	public class LocatorInput extends InputHandler {
		public LocatorInput(AutoCompleteTextView view) {
			super(view, "locators");	
		}
		
		@Override
		public void search(final String value) {
			// A null here means the text could not be read; on success the typed locator becomes
			// the name, an elevation lookup starts and the text is kept as a suggestion.
			Coordinates coords = LocatorParser.parse(value);
			
			if (coords != null)
				storeLocation(
					GeoLocation.create(value, "", coords.latitude, coords.longitude),
					true
				);
			
			if (coords != null) {
				view.setHint(R.string.settings_locator_hint);
				
				saveRecent(value);
			} else {
				view.setHint(R.string.settings_locator_parser_fail);
			}
			
			view.setText("");
		}
	}
}
