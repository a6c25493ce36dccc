/*
 * Lets the user pick how the observer location is set: device GPS (mode 0), a geocoded address
 * (1), typed coordinates (2) or a Maidenhead locator (3). Each text mode has an InputHandler
 * subclass that parses its entry, calls applyLocation and stores successful entries as dropdown
 * suggestions in the main_settings preferences. applyLocation writes the mode and, when a station
 * is given, its name, latitude, longitude and altitude to the Settings values and the
 * LocationTracker, then refreshes the label. The locationMode field, read from location_mode in
 * onCreate, decides which input row is visible, which radio button is checked and which handler
 * submits pending text in onStop.
 */
package com.drabemex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drabemex.base.App;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.viewer_pro.R;

import app.core.Coordinates;
import app.core.Settings;
import app.core.Theme;

import orbit.GroundStation;

import preferences.LocationEditorActionListener;
import preferences.LocationItemClickListener;
import preferences.LocationModeListener;

import org.json.JSONException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationSettingsActivity extends AppCompatActivity {
    /**
     * Shared base for the three text inputs: binds an AutoCompleteTextView to a preferences key
     * holding past successful entries as a string set, and wires item-click and editor-action
     * listeners that receive this handler. Subclasses supply process().
     */
    public abstract class InputHandler {
        public final String storageKey;
        public final AutoCompleteTextView input;
        public final Context activity;

        public InputHandler(AutoCompleteTextView input, String storageKey) {
            this.activity = LocationSettingsActivity.this;
            this.input = input;
            this.storageKey = storageKey;

            // loadSuggestions is final and touches only fields set above, so calling it here is
            // fine even though subclass field initializers have not run yet.
            loadSuggestions();
            input.setOnItemClickListener(new LocationItemClickListener(this));
            input.setOnEditorActionListener(new LocationEditorActionListener(this));
        }

        public void saveEntry(String entry) {
            SharedPreferences sp = activity.getSharedPreferences("main_settings", Context.MODE_PRIVATE);

            // safe copy!
            Set<String> items = new HashSet<>(sp.getStringSet(storageKey, Collections.emptySet()));

            SharedPreferences.Editor editor = sp.edit();
            // A set, so saving an entry twice keeps one copy; suggestion order follows the set's
            // iteration order, not recency.
            items.add(entry);
            editor.putStringSet(storageKey, items);
            // apply updates the in-memory preferences at once, so the loadSuggestions call below
            // already sees the new entry.
            editor.apply();

            loadSuggestions();
        }

        public void submit() {
            String raw = input.getText().toString();
            // Empty text is skipped, so onStop does nothing when the field is blank;
            // whitespace-only text still reaches process.
            if (!raw.isEmpty())
                process(raw);
        }

        public abstract void process(String raw);

        public final void loadSuggestions() {
            SharedPreferences sp = activity.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            Set<String> items = sp.getStringSet(storageKey, Collections.emptySet());
            // A fresh adapter is built from the stored set on each call, replacing the previous
            // one.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity, android.R.layout.simple_dropdown_item_1line, items.toArray(new String[0]));
            input.setAdapter(adapter);
        }
    }

    public class AddressInputHandler extends InputHandler implements Geocoder.GeocodeCallback {
        /**
         * Each handler owns its Geocoder, so its lookups queue on that Geocoder's single worker
         * thread.
         */
        public final Geocoder geocoder = new Geocoder();

        public AddressInputHandler(AutoCompleteTextView input) {
            super(input, "addresses");
        }

        @Override
        public void process(String raw) {
            // The field stays disabled until onGeocoded runs, so no second lookup can be started
            // from it while one is pending.
            input.setText("");
            input.setHint(R.string.settings_address_lookup);
            input.setEnabled(false);

            // look the address up in the background and report back on the main thread
            Geocoder lookup = geocoder;
            // geocode does network I/O, so it runs on the worker; both outcomes are posted to the
            // main thread because onGeocoded touches views.
            lookup.executor.execute(() -> {
                try {
                    final Address result = Geocoder.geocode(raw);
                    lookup.handler.post(() -> onGeocoded(raw, result, null));
                } catch (IOException | JSONException e) {
                    lookup.handler.post(() -> onGeocoded(raw, null, e));
                }
            });
        }

        /**
         * Runs on the main thread. A null address with no exception is the no-results case, an
         * exception marks a failed lookup; either way the input is re-enabled first.
         */
        public void onGeocoded(String address, android.location.Address addr, Exception ex) {
            input.setEnabled(true);

            if (addr == null || !addr.hasLatitude() || !addr.hasLongitude()) {
                // geocode gives null when the response has no results (not-found hint) and throws
                // when the lookup fails (failure hint).
                if (ex != null) {
                    input.setHint(R.string.settings_address_lookup_fail);
                }
                else {
                    input.setHint(R.string.settings_address_not_found);
                }
                return;
            }

            // The name falls back from locality to feature name to an empty string; an empty name
            // makes updateLocationLabel show only coordinates in address mode.
            String locName = "";
            if (addr.getLocality() != null)
                locName = addr.getLocality();
            else if (addr.getFeatureName() != null)
                locName = addr.getFeatureName();

            // Manual entry, so applyLocation replaces the altitude with its default. Only an
            // address that resolved is saved as a suggestion.
            applyLocation(GroundStation.fromLatLon(locName, "", addr.getLatitude(), addr.getLongitude()), true);
            input.setHint(R.string.settings_address_hint);

            saveEntry(address);
        }
    }

    public class CoordinatesInputHandler extends InputHandler {
        public CoordinatesInputHandler(AutoCompleteTextView input) {
            super(input, "coordinates");
        }

        @Override
        public void process(String original) {
            // remove leading and trailing whitespace
            String trimmed = original.replaceAll("^\\s+", "");
            trimmed = trimmed.replaceAll("\\s+$", "");

            // Groups 1 and 5 are optional signs or hemisphere letters before and after the
            // latitude, and 2 to 4 are its degrees, minutes and seconds; one comma or whitespace
            // character separates the halves; 6 and 10 wrap the longitude's 7 to 9 the same way.
            // CASE_INSENSITIVE lets lowercase letters match.
            String pattern = "([NSEOW+-])?\\s?([0-9.]+)\\s?([0-9.]+)?\\s?([0-9.]+)?([NSEOW+-])?\\s?[,\\s]\\s?([NSEOW+-])?\\s?([0-9.]+)\\s?([0-9.]+)?\\s?([0-9.]+)?([NSEOW+-])?";
            Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

            Coordinates coord = null;
            Matcher m = r.matcher(trimmed);


            if (m.matches()) {
                Double latDeg = m.group(2) != null ? Coordinates.parseDoubleOrZero(m.group(2)) : null;
                Double latMin = m.group(3) != null ? Coordinates.parseDoubleOrZero(m.group(3)) : null;
                Double latSec = m.group(4) != null ? Coordinates.parseDoubleOrZero(m.group(4)) : null;
                Double lngDeg = m.group(7) != null ? Coordinates.parseDoubleOrZero(m.group(7)) : null;
                Double lngMin = m.group(8) != null ? Coordinates.parseDoubleOrZero(m.group(8)) : null;
                Double lngSec = m.group(9) != null ? Coordinates.parseDoubleOrZero(m.group(9)) : null;


                // Unsigned input defaults to the positive hemispheres, north and east.
                String latPrefix = "N";
                String lngPrefix = "E";

                // [prefix sign] [latitude] [lng prefix] [longitude]
                if (m.group(1) != null) {
                    latPrefix = m.group(1);
                    if (m.group(5) != null)
                        lngPrefix = m.group(5);
                }
                // [latitude] [lat suffix sign] [longitude]
                else if (m.group(5) != null) {
                    latPrefix = m.group(5);
                }

                if (m.group(6) != null) {
                    lngPrefix = m.group(6);
                }

                if (m.group(10) != null) {
                    lngPrefix = m.group(10);
                }

                double finalLat, finalLng;

                // degrees and decimal minutes
                if (latDeg != null && latMin != null && latSec == null) {
                    finalLat = Coordinates.degreesMinutesToDecimal(latDeg, latMin, latPrefix);
                    finalLng = Coordinates.degreesMinutesToDecimal(lngDeg, lngMin, lngPrefix);
                    coord = new Coordinates(finalLat, finalLng);
                }
                // degrees, minutes and decimal seconds
                else if (latDeg != null && latMin != null && latSec != null) {
                    finalLat = Coordinates.dmsToDecimal(latDeg, latMin, latSec, latPrefix);
                    finalLng = Coordinates.dmsToDecimal(lngDeg, lngMin, lngSec, lngPrefix);
                    coord = new Coordinates(finalLat, finalLng);
                }
                // decimal degrees
                else if (latDeg != null && latSec == null) {
                    finalLat = latDeg;
                    finalLng = lngDeg != null ? lngDeg : 0;

                    // S or - makes latitude negative and W or - makes longitude negative; any
                    // other sign keeps the value positive.
                    if (latPrefix.equalsIgnoreCase("S") || latPrefix.equalsIgnoreCase("-") ) {
                        finalLat = -finalLat;
                    }

                    if (lngPrefix.equalsIgnoreCase("W") || lngPrefix.equalsIgnoreCase("-")) {
                        finalLng = -finalLng;
                    }

                    coord = new Coordinates(finalLat, finalLng);
                }
            }

            if (coord != null) {
                // The untrimmed text becomes the station name; as a manual entry it gets the
                // default altitude.
                applyLocation(GroundStation.fromLatLon(original, "", coord.latitude, coord.longitude), true);
            }

            // notify about parsing result
            if (coord != null) {
                input.setHint(R.string.settings_coords_hint);
                saveEntry(original);
            }
            else {
                input.setHint(R.string.settings_coords_parser_fail);
            }

            input.setText("");
        }
    }

    public class LocatorInputHandler extends InputHandler {
        public LocatorInputHandler(AutoCompleteTextView input) {
            super(input, "locators");
        }

        @Override
        public void process(String original) {
            String in = original;
            // check for all possible Maidenhead Locator formats: from 4 to 8 symbol
            Coordinates coord = null;

            // Length is checked before padding, so substring(length - 4) is 0..4 and the result is
            // always 8 symbols. Example: "JO31" becomes "JO31ll55" (near the square's centre), and
            // "JO31ab" becomes "JO31ab55".
            if (in.length() >= 4 && in.length() <= 8) {
                // pad shorter locators to 8 symbols
                final String MAX_LOC = "ll55";
                in += MAX_LOC.substring(in.length() - 4);

                // Uppercasing lets lowercase input pass, including the lowercase pad letters. A
                // 5-symbol input such as JO31a gains the last three pad symbols, l55, giving
                // JO31al55; input outside 4 to 8 symbols skips all of this and gets the failure
                // hint.
                final char[] ch = in.toUpperCase().toCharArray();
                // field letters
                if (ch[0] >= 'A' && ch[0] <= 'R' && ch[1] >= 'A' && ch[1] <= 'R' &&
                        // square digits
                        ch[2] >= '0' && ch[2] <= '9' && ch[3] >= '0' && ch[3] <= '9' &&
                        // subsquare letters
                        ch[4] >= 'A' && ch[4] <= 'X' &&
                        ch[5] >= 'A' && ch[5] <= 'X' &&
                        // extended square digits
                        ch[6] >= '0' && ch[6] <= '9' &&
                        ch[7] >= '0' && ch[7] <= '9') {
                    // Each symbol becomes an index from zero: field 0 to 17, square and extended 0
                    // to 9, subsquare 0 to 23.
                    final int aChar = 'A', num = '0'; // usual char and number
                    final int[] field = {ch[0] - aChar, ch[1] - aChar};
                    final int[] square = {ch[2] - num, ch[3] - num};
                    final int[] subsquare = {ch[4] - aChar, ch[5] - aChar};
                    final int[] extended = {ch[6] - num, ch[7] - num};

                    double lat, lng;
                    // Worked example for "JO31": J=9, O=14, digits 3 and 1, pad L,L,5,5. Latitude
                    // is 141 + 11/24 + 5/240 - 90 ≈ 51.479. Longitude is (93 + 11/24 + 5/240) * 2 -
                    // 180 ≈ 6.958. The divisions are float, so results carry float precision.
                    lat = (field[1] * 10 + square[1]) + (subsquare[1] / 24f) + (extended[1] / 240f) -
                            90;  // latitude
                    // For latitude each index step is 10 degrees per field, 1 per square, 1/24 per
                    // subsquare and 1/240 per extended digit; longitude doubles the same sum, so
                    // its steps are twice as wide.
                    lng = ((field[0] * 10 + square[0]) + (subsquare[0] / 24f) + (extended[0] / 240f)) * 2 -
                            180; // longitude
                    coord = new Coordinates(lat, lng);
                }
            }
            if (coord != null) {
                // Coordinates come from the padded text, but the station name is the text as
                // typed.
                applyLocation(GroundStation.fromLatLon(original, "", coord.latitude, coord.longitude), true);
            }
            if (coord != null) {
                input.setHint(R.string.settings_locator_hint);
                saveEntry(original);
            }
            else {
                input.setHint(R.string.settings_locator_parser_fail);
            }

            input.setText("");
        }
    }

    /**
     * Zero checks the GPS radio button and shows none of the three inputs.
     */
    public static final int NO_MODE = 0;

    /**
     * 0 GPS, 1 address, 2 coordinates, 3 locator, as the switches below map them; it decides the
     * visible input and which handler onStop submits.
     */
    public int locationMode;
    public InputHandler addressHandler = null;
    public InputHandler coordinatesHandler = null;
    public InputHandler locatorHandler = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // night theme
        if (Theme.getThemeMode() == 2) {
            // Set before super.onCreate so the theme applies to the views inflated below.
            setTheme(R.style.NightTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null)
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);

        // The shared preferences are created lazily above; with neither them nor an app context,
        // the mode falls back to NO_MODE.
        locationMode = Settings.Setting.preferences != null
                ? Settings.Setting.preferences.getInt("location_mode", NO_MODE)
                : NO_MODE;

        // init location mode
        restoreModeSelection();

        // init input handlers
        AutoCompleteTextView addressInput = (AutoCompleteTextView)findViewById(R.id.addressInput);
        // Handlers are built after the radio group is restored; each constructor fills its
        // dropdown from the stored suggestions.
        addressHandler = new AddressInputHandler(addressInput);
        AutoCompleteTextView coordsInput = (AutoCompleteTextView)findViewById(R.id.coordinatesInput);
        coordinatesHandler = new CoordinatesInputHandler(coordsInput);
        AutoCompleteTextView locatorInput = (AutoCompleteTextView)findViewById(R.id.locatorInput);
        locatorHandler = new LocatorInputHandler(locatorInput);

        updateLocationLabel();
        updateInputVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final int LOCATION_PERMISSION_REQ = 1;

        // When granted, the last device fix is applied with manualEntry false, so its own altitude
        // is kept.
        if (requestCode == LOCATION_PERMISSION_REQ) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                Location lastKnownLocation = LocationTracker.getLastKnownLocation();
                // A granted permission with no known fix passes null: only the GPS mode is stored.
                applyLocation(lastKnownLocation != null ? LocationTracker.toObserver(lastKnownLocation) : null, false);
            }
            else {
                Context context = App.getContext();
                if (Settings.Setting.preferences == null && context != null)
                    Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);

                locationMode = Settings.Setting.preferences != null
                        ? Settings.Setting.preferences.getInt("location_mode", NO_MODE)
                        : NO_MODE;

                // Without the permission GPS mode cannot stay selected, so a stored NO_MODE
                // becomes address mode; this choice lives only in the field, as nothing here
                // writes it back.
                if (locationMode == NO_MODE) {
                    locationMode = 1; // select by default: Address mode
                }

                // restore selection because not granted
                restoreModeSelection();
                updateInputVisibility();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Theme.applyWindowTheme(getWindow());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Text left in the active input is processed as if confirmed; GPS mode has no input. An
        // address submitted here is still looked up on the worker thread after the activity stops.
        switch (locationMode) {
            case 1:
                if (addressHandler != null)
                    addressHandler.submit();
                break;

            case 2:
                if (coordinatesHandler != null)
                    coordinatesHandler.submit();
                break;

            case 3:
                if (locatorHandler != null)
                    locatorHandler.submit();
                break;
        }
    }

    public final void applyLocation(GroundStation ground, boolean manualEntry) {
        // The mode is stored even without a fix, so GPS mode waits for the next device fix.
        Settings.locationMode.setValue(locationMode);

        // Null stores nothing else (the label follows the mode), so callers may pass a missing fix.
        if (ground == null) {
            updateLocationLabel();
            return;
        }

        // Manual entries carry no altitude of their own, so 200 is used for them.
        final double DEFAULT_ALTITUDE = 200;
        if (manualEntry)
            ground = new GroundStation(ground.name, ground.label, ground.getLatitudeDegrees(),ground.getLongitudeDegrees(), DEFAULT_ALTITUDE);

        // manually apply settings
        LocationTracker tracker = LocationTracker.instance;

        Settings.locationName.setValue(ground.name);
        // Stored as float, so coordinates keep only float precision, about seven significant
        // digits.
        Settings.latitude.setValue((float) ground.getLatitudeDegrees());
        Settings.longitude.setValue((float) ground.getLongitudeDegrees());
        Settings.altitude.setValue((float) ground.altitudeMeters);

        tracker.setValue(ground);

        updateLocationLabel();
    }

    public final void updateInputVisibility() {
        View addressLayout = findViewById(R.id.addressLayout);
        View coordinatesLayout = findViewById(R.id.coordinatesLayout);
        View locatorLayout = findViewById(R.id.locatorLayout);

        // Only the input for the current mode is shown; mode 0 hides all three.
        addressLayout.setVisibility(locationMode == 1 ? View.VISIBLE : View.GONE);
        coordinatesLayout.setVisibility(locationMode == 2 ? View.VISIBLE : View.GONE);
        locatorLayout.setVisibility(locationMode == 3 ? View.VISIBLE : View.GONE);
    }

    public final void updateLocationLabel() {
        GroundStation observer = LocationTracker.currentObserver();

        int mode;
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null)
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);

        // The mode comes from the stored location_mode value, not the locationMode field, and
        // indexes the abbreviation array, which needs an entry for each stored mode.
        mode = Settings.Setting.preferences != null
                ? Settings.Setting.preferences.getInt("location_mode", NO_MODE)
                : NO_MODE;

        String abbr = getResources().getStringArray(R.array.location_mode_abbr_array)[mode];
        String label;

        // Only address and locator modes show a name, and only a non-empty one, so a locator typed
        // as JO31 shows "JO31 (51.479 6.958)" under the abbreviation; Locale.US keeps the decimal
        // point as a dot.
        if ((mode == 1 || mode == 3) && !observer.name.isEmpty()) {
            label = String.format(Locale.US, "%s:\n%s (%.03f %.03f)", abbr, observer.name, observer.getLatitudeDegrees(), observer.getLongitudeDegrees());
        }
        else {
            label = String.format(Locale.US, "%s:\n%.03f %.03f", abbr, observer.getLatitudeDegrees(), observer.getLongitudeDegrees());
        }
        ((TextView)findViewById(R.id.locationDataView)).setText(label);
    }

    public final void restoreModeSelection() {
        RadioGroup modeGroup = (RadioGroup)findViewById(R.id.location_mode);
        // The listener is removed while checking programmatically so the restore does not trigger
        // LocationModeListener; a new one is attached afterwards.
        modeGroup.setOnCheckedChangeListener(null);

        switch (this.locationMode) {
            case 1:
                modeGroup.check(R.id.location_mode_address);
                break;
            case 2:
                modeGroup.check(R.id.location_mode_coordinates);
                break;
            case 3:
                modeGroup.check(R.id.location_mode_locator);
                break;
            // Any mode value outside 1 to 3 falls back to the GPS button.
            default:
            case NO_MODE:
                modeGroup.check(R.id.location_mode_gps);
                break;
        }

        modeGroup.setOnCheckedChangeListener(new LocationModeListener(this));
    }
}
