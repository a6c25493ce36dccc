/*
 * Drives the location settings screen through its modes and checks what each stores in Settings
 * and shows in its data label. The stored mode numbers used here are 0 for GPS, 1 for an address,
 * 2 for coordinates and 3 for a locator. Each test resets preferences and observable values, then
 * opens the screen from the main menu through the MainScreen rule. It types into an input and
 * presses Done, then reads back the mode, position and the latitude of LocationTracker's current
 * observer. Address lookups run off the main thread against a local geocoder server, so those
 * tests poll until the input is enabled again.
 */
package com.drabemex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.viewer.MainScreen;
import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Settings;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GeocoderServer;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsActivityTest {
    @Rule
    public final MainScreen main = new MainScreen();

    static String geocoder;
    ActivityController<LocationSettingsActivity> controller;
    LocationSettingsActivity activity;

    @BeforeClass
    public static void startGeocoder() throws Exception {
        geocoder = GeocoderServer.start(0);
    }

    @Before
    public void setUp() {
        // Dropping the cached preferences and the observable values makes every test start from
        // default settings, not from values an earlier test stored.
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // Set before every test because unknownOrFailedAddressShowsItsHint replaces it with a path
        // that fails.
        System.setProperty("geocoder.url", geocoder);
    }

    /** Opens the screen from the menu in the given stored mode. */
    void open(int mode) {
        // Stored before opening, so the screen starts with this mode checked and a click on
        // another mode is a real change.
        Settings.locationMode.setValue(mode);
        controller = main.open(R.id.action_location, LocationSettingsActivity.class);
        activity = controller.get();
    }

    /** Types the text into the input and presses Done. */
    AutoCompleteTextView enter(int inputId, String text) {
        AutoCompleteTextView input = activity.findViewById(inputId);
        input.setText(text);
        // Pressing Done is what submits the text here; setText alone stores nothing until the
        // screen is left, as leavingTheScreenSubmitsTypedText shows.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return input;
    }

    /** Waits for the geocoder's thread and the answer it posts to the main thread. */
    static void awaitLookup(AutoCompleteTextView input) throws InterruptedException {
        // Each pass sleeps 10 ms so the lookup thread can finish, then idles the main looper so
        // the posted answer is applied. At most 2000 passes bound the wait near 20 seconds, after
        // which the assert fails instead of hanging.
        for (int i = 0; i < 2000 && !input.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(input.isEnabled());
    }

    void assertPlace(int mode, double latitude, double longitude, double altitude) {
        assertEquals(mode, Settings.locationMode.getValue());
        assertEquals(latitude, Settings.latitude.getValue(), 1e-3);
        assertEquals(longitude, Settings.longitude.getValue(), 1e-3);
        // Coordinate and locator entries carry no altitude, yet the tests expect 200 for them as
        // well.
        assertEquals(altitude, Settings.altitude.getValue(), 1e-3);
        // Shows that the new place also reached the observer LocationTracker hands out, not only
        // the stored setting.
        assertEquals(latitude, LocationTracker.currentObserver().getLatitudeDegrees(), 1e-3);
    }

    String label() {
        return ((TextView) activity.findViewById(R.id.locationDataView)).getText().toString();
    }

    @Test
    public void gpsModeTakesTheLastFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting permission and planting a last known GPS fix before opening lets the GPS click
        // read the fix at once, without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setAltitude(520);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        open(2);

        activity.findViewById(R.id.location_mode_gps).performClick();

        assertPlace(0, 48.137, 11.575, 520);
        // The label is "GPS:" and a line with latitude and longitude, and the manual coordinate
        // input is hidden in this mode.
        assertEquals("GPS:\n48.137 11.575", label());
        assertEquals(View.GONE, activity.findViewById(R.id.coordinatesLayout).getVisibility());
    }

    @Test
    public void gpsModeAsksAndIsStoredWhenGrantedEvenWithoutAFix() {
        open(3);
        activity.findViewById(R.id.location_mode_gps).performClick();
        // Without permission, the click only asks for it with request code 1, and the stored mode
        // stays 3 until an answer comes.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(3, Settings.locationMode.getValue());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Mode 0 is stored once the grant arrives, although no fix exists, and the label then
        // begins "GPS:".
        assertEquals(0, Settings.locationMode.getValue());
        assertTrue(label().startsWith("GPS:"));
    }

    @Test
    public void gpsModeWithoutPermissionAsksAndFallsBackWhenRefused() {
        open(0);
        // Choosing the locator first makes the GPS click a change from the checked button while
        // GPS is still the stored mode.
        activity.findViewById(R.id.location_mode_locator).performClick();
        activity.findViewById(R.id.location_mode_gps).performClick();

        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Nothing was stored, so the screen falls back to the address input.
        assertEquals(R.id.location_mode_address, ((RadioGroup) activity.findViewById(R.id.location_mode)).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addressLayout).getVisibility());
    }

    @Test
    public void addressIsGeocodedSavedAndSuggested() throws Exception {
        open(1);
        AutoCompleteTextView input = enter(R.id.addressInput, "Berlin");
        // Checked before awaitLookup idles the main looper, so the answer posted by the lookup
        // can't yet have replaced the lookup hint.
        assertEquals(activity.getString(R.string.settings_address_lookup), input.getHint().toString());
        awaitLookup(input);

        assertPlace(1, 52.52, 13.405, 200);
        assertEquals("Berlin", Settings.locationName.getValue());
        // Coordinates are shown with three decimals, so 52.52 appears as "52.520".
        assertEquals("ADR:\nBerlin (52.520 13.405)", label());
        // A found address joins the input's suggestions.
        assertEquals("Berlin", input.getAdapter().getItem(0));

        // Picking the suggestion looks it up again.
        Settings.latitude.setValue(0f);
        input.setText("Berlin");
        // Picking suggestion 0 goes through the item click listener; the null views and zero id
        // are enough for it.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        awaitLookup(input);
        assertEquals(52.52, Settings.latitude.getValue(), 1e-3);
    }

    @Test
    public void unknownOrFailedAddressShowsItsHint() throws Exception {
        open(1);
        AutoCompleteTextView input = enter(R.id.addressInput, "Atlantis");
        awaitLookup(input);
        assertEquals(activity.getString(R.string.settings_address_not_found), input.getHint().toString());

        // From here the geocoder path fails, so the next lookup ends in the failure hint rather
        // than the not-found hint.
        System.setProperty("geocoder.url", geocoder.replace("/json?", "/missing?"));
        enter(R.id.addressInput, "Berlin");
        awaitLookup(input);
        assertEquals(activity.getString(R.string.settings_address_lookup_fail), input.getHint().toString());
        // After these two lookups, the stored location name reads "unknown".
        assertEquals("unknown", Settings.locationName.getValue());
    }

    @Test
    public void coordinatesInTheirFormats() {
        open(2);
        enter(R.id.coordinatesInput, "-33.87 151.21");
        assertPlace(2, -33.87, 151.21, 200);
        // Hemisphere letters before degrees and minutes: N51 30 is 51 + 30/60 = 51.5, and W0 7.5
        // is -(7.5/60) = -0.125.
        enter(R.id.coordinatesInput, "N51 30 W0 7.5");
        assertPlace(2, 51.5, -0.125, 200);
        // Degrees, minutes and seconds with a trailing letter: 51 + 28/60 + 38/3600 = 51.47722,
        // and 0 0 36W is -36/3600 = -0.01.
        enter(R.id.coordinatesInput, "51 28 38N 0 0 36W");
        assertPlace(2, 51.47722, -0.01, 200);
        // Trailing letters with a comma: S and E make -33.87 and 151.21, the same place as the
        // first entry.
        AutoCompleteTextView input = enter(R.id.coordinatesInput, "33.87S, 151.21E");
        assertPlace(2, -33.87, 151.21, 200);
        assertEquals("COO:\n-33.870 151.210", label());
        // Each of the four accepted entries was kept as a suggestion.
        assertEquals(4, input.getAdapter().getCount());

        enter(R.id.coordinatesInput, "somewhere");
        assertEquals(activity.getString(R.string.settings_coords_parser_fail), input.getHint().toString());
        // Unparsable text changes only the hint; the last accepted latitude stays stored.
        assertEquals(-33.87, Settings.latitude.getValue(), 1e-3);
    }

    @Test
    public void locatorIsTheCentreOfItsSquare() {
        open(3);
        // A four-character square expects 51.479, 6.958, which is the centre of subsquare "ll"
        // within JO31: longitude 6 + 11.5 × 5/60 = 6.958 and latitude 51 + 11.5 × 2.5/60 = 51.479.
        enter(R.id.locatorInput, "JO31");
        assertPlace(3, 51.479, 6.958, 200);
        // Lower case is accepted: "a" gives 6 + 0.5 × 5/60 = 6.0417 and "c" gives 51 + 2.5 ×
        // 2.5/60 = 51.1042.
        enter(R.id.locatorInput, "jo31ac");
        assertPlace(3, 51.1042, 6.0417, 200);
        assertEquals("LOC:\njo31ac (51.104 6.042)", label());

        // Three characters are too short, and Z lies past R, the last of the 18 Maidenhead fields;
        // both leave the stored place unchanged.
        AutoCompleteTextView input = enter(R.id.locatorInput, "JO3");
        assertEquals(activity.getString(R.string.settings_locator_parser_fail), input.getHint().toString());
        enter(R.id.locatorInput, "ZZ31");
        assertEquals(activity.getString(R.string.settings_locator_parser_fail), input.getHint().toString());
        assertEquals(51.1042, Settings.latitude.getValue(), 1e-3);
        MainScreen.tapHome(activity);
    }

    @Test
    public void leavingTheScreenSubmitsTypedText() {
        open(3);
        ((AutoCompleteTextView) activity.findViewById(R.id.locatorInput)).setText("IO91");
        // The text was typed but never submitted with Done; pausing and stopping the screen is
        // what stores it. IO91 gives -20 + 18 + 0.958 = -1.042 and 51.479.
        controller.pause().stop();

        assertPlace(3, 51.479, -1.042, 200);
        assertEquals("IO91", Settings.locationName.getValue());
    }
}
