/*
 * A LinearLayout that inflates the pass-events layout and fills it two ways: addEventRow appends
 * one row per timed event to a given table, and updateDisplay refreshes a live readout for the
 * current selection. updateDisplay reads the secondary time key, the current observer and the
 * shared SatelliteStateCache state. A selected satellite with an orbit takes priority over a plain
 * position provider, and when neither is present every readout row is hidden. For a visible
 * satellite above the horizon it works out the range rate, turns it into a Doppler factor and
 * rescales the uplink and downlink text through scaleRangeValues.
 */
package com.drabemex.sky_chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabemex.base.App;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import orbit.Flare;
import orbit.GroundStation;
import orbit.Pass;
import orbit.PositionProvider;
import orbit.Planet;
import orbit.Sgp8Orbit;
import orbit.SatellitePass;
import orbit.StationEvent;
import orbit.Sun;
import orbit.TimedEvent;
import orbit.Vector3;

import astronomy.EarthRotation;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PassEventsTables extends LinearLayout {
    public PassEventsTables(Context context, AttributeSet attributes) {
        super(context, attributes);

        // Inflating with this view as the root attaches the layout's children here, which is what
        // lets updateDisplay find them by ID.
        inflate(getContext(), R.layout.view_pass_events, this);
    }

    public final String compassDirection(double theta) {
        // Adding half a 22.5° sector centres each of the 16 sectors on its compass point: 350°
        // gives 361.25 / 22.5 = 16.05, which becomes 16 and then wraps to 0, and 100° gives 4.94,
        // which becomes 4. The directions array must therefore hold at least 16 entries in compass
        // order.
        int direction = (int)((theta + 11.25) / 22.5) % 16;
        return getResources().getStringArray(R.array.directions_array)[direction];
    }

    public final void addEventRow(ViewGroup table, TimedEvent event) {
        if (event == null)
            return;

        // Get the resource ID for the category title
        int categoryTitleID;

        int eventCode = event.code;
        // Cases are keyed on code minus one, so code 1 is rise, 2 is set, 10 is flare and 11 to 17
        // are the remaining titles. Codes 16 and 17 reuse the set and rise titles, and any other
        // code maps to -1 and adds no row.
        switch (eventCode - 1) {
            case 0: // rise
                categoryTitleID = R.string.cyralix_rises;
                break;
            case 1: // set
                categoryTitleID = R.string.cyralix_sets;
                break;
            case 9: //  flare
                categoryTitleID = R.string.cyralix_flare;
                break;
            case 10: // ce-rise
                categoryTitleID = R.string.cyralix_ce_rises;
                break;
            case 11: // ce-set
                categoryTitleID = R.string.cyralix_ce_sets;
                break;
            case 12: // exit
                categoryTitleID = R.string.cyralix_exits_shadow;
                break;
            case 13: // enter
                categoryTitleID = R.string.cyralix_enters_shadow;
                break;
            case 14: // highest
                categoryTitleID = R.string.cyralix_highest;
                break;
            case 15: // set
                categoryTitleID = R.string.cyralix_sets;
                break;
            case 16: // rise
                categoryTitleID = R.string.cyralix_rises;
                break;
            default:
                categoryTitleID = -1;
        }

        Context context = getContext();
        // An unmapped code returns before any view is inflated, so the table is left unchanged.
        if (categoryTitleID == -1 || context == null)
            return;

        Locale locale = Locale.getDefault();

        // With a null root the row stays detached until table.addView at the end of the method.
        View row = inflate(context, R.layout.row_event_table, null);

        // The category
        TextView categoryLabel = (TextView)row.findViewById(R.id.labelView);
        // These two titles are format strings that take the minimum elevation as an integer
        // argument.
        if (categoryTitleID == R.string.cyralix_ce_rises
                || categoryTitleID == R.string.cyralix_ce_sets) {
            String format = context.getString(categoryTitleID);

            // The minimum elevation setting, loading the preferences if needed
            Context appContext = App.getContext();
            // The shared preferences are loaded lazily into the static Settings field, so later
            // readers reuse the same instance.
            if (Settings.Setting.preferences == null && appContext != null) {
                Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences preferences = Settings.Setting.preferences;
            // Falls back to 10 both when the key is absent and when no preferences could be
            // loaded.
            float minimumElevation = (preferences != null) ? preferences.getFloat("min_elevation", 10.0f) : 10.0f;

            // The cast truncates the value, so a stored 12.7 is shown as 12.
            categoryLabel.setText(String.format(format, (int)minimumElevation));
        }
        else {
            categoryLabel.setText(categoryTitleID);
        }

        // The time
        TextView timeLabel = (TextView)row.findViewById(R.id.timeView);
        timeLabel.setText(Theme.getInstance().timeFormat.format(event.getTimestampMillis()));

        // The elevation and compass bearing
        double elevation = 0, horizontalDirection = 0;
        // A SatellitePass carries its angles in radians. Adding 360 before the modulo maps a
        // negative azimuth such as -90° to 270°.
        if (event instanceof SatellitePass) {
            SatellitePass pass = (SatellitePass)event;
            elevation = Math.toDegrees(pass.elevation);
            horizontalDirection = (Math.toDegrees(pass.azimuth) + 360) % 360;
        }
        else if (event instanceof StationEvent) {
            StationEvent stationEvent = (StationEvent)event;

            // A StationEvent holds no angles, so the satellite's position at the event time is
            // converted into the observer's topocentric frame. Its heading is then used as azimuth
            // and its latitude as elevation.
            Vector3 position = stationEvent.satellite.positionAt(stationEvent.timestampMillis);
            Vector3 point = LocationTracker.currentObserver().toTopocentric(stationEvent.timestampMillis, position);

            horizontalDirection = point.headingDegrees();
            elevation = point.latitudeDegrees();
        }

        // Other event types leave the elevation, direction and azimuth views as the layout
        // inflated them.
        if (event instanceof SatellitePass || event instanceof StationEvent) {
            TextView elevationLabel = (TextView)row.findViewById(R.id.elevationView);
            elevationLabel.setText(String.format(locale, "%d°", Math.round((elevation))));

            TextView directionLabel = (TextView)row.findViewById(R.id.directionView);
            // The trailing ", " separates the compass point from the azimuth shown next to it.
            directionLabel.setText(String.format(locale, "%s, ", compassDirection(horizontalDirection)));

            TextView bearingLabel = (TextView)row.findViewById(R.id.azimuthView);
            bearingLabel.setText(String.format(locale, "%d°", Math.round((horizontalDirection))));
        }

        table.addView(row);
    }

    /**
     * Returns the satellite frequency string, scaling it by the specified factor.
     *
     * @param description the range value description
     * @param factor the scaling factor
     * @return the range value description, with frequency or wavelength values scaled by the given
     * factor
     */
    public final String scaleRangeValues(String description, double factor) {
        // Runs two passes: it first merges ranges into midpoints, then multiplies every number by
        // factor. Any exception returns description as it stood when the exception occurred. A
        // failure in the second pass therefore returns the merged but unscaled text, and a null
        // description comes back as null.
        try {
            // DecimalFormat built from a pattern alone uses the default locale's symbols and
            // always writes three decimals.
            NumberFormat nf = new DecimalFormat("#0.000");

            // First use a regex find-replace to merge ranges, e.g. "2400-2500" becomes its midpoint 2450
            Pattern rangePattern = Pattern.compile("(\\d+(\\.\\d+)?)\\s*-\\s*(\\d+(\\.\\d+)?)");
            Matcher match = rangePattern.matcher(description);
            StringBuffer replacement = new StringBuffer();

            while (match.find()) {
                MatchResult result = match.toMatchResult();
                String group1String = result.group(1);
                String value = String.valueOf(0.5 *
                        (Float.parseFloat(group1String) + Float.parseFloat(result.group(3))));
                // Counts the digits after the point in the first number. With no point, indexOf
                // returns -1 and the count is the whole length. For example "145.800" gives 3,
                // while "2400" gives 4, so "2400-2500" becomes "2450.0000".
                int requiredPrecision = group1String.length() -
                        (group1String.indexOf(".") + 1);

                // Generate a precision-preserving replacement
                Locale locale = Locale.US;
                // The inner format builds a pattern such as "%.3f". Locale.US guarantees a '.'
                // decimal point, which the second pass's regex needs in order to read the number
                // back whole.
                match.appendReplacement(replacement,
                        String.format(locale, String.format(
                                locale, "%%.%df", requiredPrecision),
                                Float.parseFloat(value)
                        )
                );
            }
            // Copies the text after the last range, such as a unit suffix, so it is not lost.
            match.appendTail(replacement);

            // Multiply every number in the string by the given factor
            description = replacement.toString();

            // Every number is scaled, including any that are not frequencies. For example,
            // "145.800-146.000 MHz" becomes "145.900 MHz" after the first pass, and a factor of
            // 0.99999 then yields "145.899 MHz".
            Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?"); // Any decimal floating point value
            Matcher inputMatcher = pattern.matcher(description);
            StringBuffer output = new StringBuffer();

            while (inputMatcher.find()) {
                MatchResult result = inputMatcher.toMatchResult();
                // Values are parsed as float, so precision is limited to float even though the
                // product is a double.
                double scaledValue = factor * Float.parseFloat(result.group());
                inputMatcher.appendReplacement(output, nf.format(scaledValue));
            }

            inputMatcher.appendTail(output);
            description = output.toString();
        } catch (Exception ignored) {
            // Bad input format, doing nothing is fine
        }

        return description;
    }

    public void updateDisplay() {
        Context context = getContext();
        // The readout follows the secondary time key, not the wall clock.
        long time = TimeKey.SECONDARY.getTimestamp();
        Locale locale = Locale.getDefault();

        GroundStation observer = LocationTracker.currentObserver();
        Satellite satellite = SatelliteStateCache.getState().satellite;
        PositionProvider object = SatelliteStateCache.getState().event;

        TextView currentTimeLabel = findViewById(R.id.currentTimeLabel);
        TextView currentTimeValue = findViewById(R.id.currentTime);

        TextView currentElevationValue = findViewById(R.id.currentElevation);
        TextView currentDirectionValue = findViewById(R.id.currentDirection);
        TextView currentAzimuthValue = findViewById(R.id.currentAzimuth);
        TextView currentDistanceValue = findViewById(R.id.rangeView);
        TextView currentMagnitudeLabel = findViewById(R.id.brightnessView);

        // The orbit branch is taken whenever the satellite has an orbit, even if a position
        // provider is also cached.
        Sgp8Orbit orbit = (satellite != null) ? satellite.getOrbit() : null;
        int categoryFlags = NavigationKey.getVisibleCategories();
        // Visibility under the current category flags gates the range rows and the frequency text.
        boolean isVisible = (satellite != null && satellite.isVisibleWithFlags(categoryFlags));

        Vector3[] position = null;
        Vector3 horizontal;
        if (orbit != null) {
            // Element 0 is used as the position, and element 1 is used further down as the
            // velocity.
            position = orbit.propagate(time, true);
            horizontal = observer.toTopocentric(time, position[0]);

            // An elevation of exactly 0° counts as above the horizon.
            boolean isAboveHorizon = (horizontal.latitudeDegrees() >= 0);
            findViewById(R.id.currentRow).setVisibility(isAboveHorizon ? View.VISIBLE : View.GONE);
            findViewById(R.id.rangeRow).setVisibility((isAboveHorizon && isVisible) ? View.VISIBLE : View.GONE);
            findViewById(R.id.rangeRateRow).setVisibility((isAboveHorizon && isVisible) ? View.VISIBLE : View.GONE);

            if (isAboveHorizon) {
                // The label reads "current" while the secondary time key is active and "display"
                // otherwise.
                currentTimeLabel.setText(TimeKey.SECONDARY.active ?
                        R.string.cyralix_current : R.string.cyralix_display);
                currentTimeValue.setText(Theme.getInstance().timeFormat.format(time));
                currentElevationValue.setText(String.format(locale,"%d°",
                        Math.round(horizontal.latitudeDegrees())));
                currentDirectionValue.setText(String.format(locale,"%s, ",
                        compassDirection(horizontal.headingDegrees())));
                currentAzimuthValue.setText(String.format(locale, "%d°",
                        Math.round(horizontal.headingDegrees())));
            }

            orbit.Satellite tle = satellite.createOrbitSatellite();

            float magnitude = Float.NaN;
            if (isAboveHorizon) {
                Sgp8Orbit modelOrbit = tle.orbit;

                // Magnitude is estimated only when the model has a standard magnitude and the
                // horizon angle is not ≤ 0. A NaN angle also passes this test.
                if (!Float.isNaN(tle.magnitude) &&
                        !(modelOrbit.getHorizonAngle(time) <= 0)) {
                    Vector3 satelliteHorizontal = observer.toTopocentric(time,
                            modelOrbit.propagate(time, false)[0]);

                    double range = satelliteHorizontal.magnitude();

                    // The sun vector is scaled by the same kilometres-per-AU constant used as AU
                    // below, so both vectors are in km.
                    Vector3 sunHorizontal = observer.toTopocentric(time,
                            Sun.getSunPosition(time).scale(1.4959787066E08));

                    // The estimate uses the range and the angle between the sun and the satellite
                    // as seen from the observer, then adds the standard magnitude.
                    magnitude = GroundStation.estimateMagnitude(
                            range, sunHorizontal.angleTo(satelliteHorizontal)) +
                            tle.magnitude;
                }
            }
            // While not above the horizon, do other checks for visible flares and passes
            else {
                // Below the horizon a cached pass's brightest magnitude overrides a flare's
                // magnitude. Float.MAX_VALUE is treated as "no value".
                Pass pass = SatelliteStateCache.getState().pass;
                Flare flare = SatelliteStateCache.getState().sighting;
                magnitude = (flare != null) ? flare.magnitude : Float.NaN;
                magnitude = (pass != null) ? pass.brightestMagnitude : magnitude;

                if (magnitude == Float.MAX_VALUE)
                    magnitude = Float.NaN;
            }

            // Show the estimated magnitude
            if (Float.isNaN(magnitude)) {
                // A NaN magnitude shows the Earth-shadow text, which also covers cases where no
                // estimate could be made.
                currentMagnitudeLabel.setText(context.getString(R.string.cyralix_in_earth_shadow));
            } else {
                currentMagnitudeLabel.setText(String.format(Locale.getDefault(),
                        "%.1f %s", magnitude, context.getString(R.string.cyralix_magnitude_unit)));
            }

            if (isVisible) {
                // Stays at 1 below the horizon, so the frequencies are only reformatted, not
                // shifted.
                double dopplerFactor = 1.0;
                if (isAboveHorizon) {
                    currentDistanceValue.setText(String.format(locale,
                            context.getString(R.string.cyralix_km),
                            horizontal.magnitude()));

                    // Satellite velocity relative to the observer, who turns with the Earth
                    Vector3 velocity = position[1];
                    // Distance from the Earth's axis times the rotation rate gives the observer's
                    // tangential speed in km/s when xyRadius is in km.
                    double observerSpeed = observer.xyRadius * 7.292115815600708e-05; // Earth rotation rate, rad/s
                    // Observer angle in the inertial frame is sidereal time plus longitude. The
                    // observer's velocity there is (-sin·v, cos·v, 0), and the next three lines
                    // subtract it from the satellite velocity.
                    double observerAngle = EarthRotation.greenwichSiderealTime(time) + observer.longitudeRad;
                    double sin = Math.sin(observerAngle);
                    double cos = Math.cos(observerAngle);
                    double relativeX = velocity.x - (cos * 0.0 - sin * observerSpeed);
                    double relativeY = velocity.y - (cos * observerSpeed + sin * 0.0);
                    double relativeZ = velocity.z - 0.0;

                    // Project onto the line of sight to get the range rate
                    Vector3 observerPosition = observer.ecefPosition.rotateZ(EarthRotation.greenwichSiderealTime(time));
                    Vector3 lineOfSight = position[0].subtract(observerPosition).normalized();
                    // The dot product with the unit line of sight is positive when the satellite
                    // is moving away.
                    double rangeRate = relativeX * lineOfSight.x + relativeY * lineOfSight.y
                            + relativeZ * lineOfSight.z;

                    ((TextView)this.findViewById(R.id.rangeRateView)).setText(String.format(
                            locale, context.getString(R.string.cyralix_kms),
                            rangeRate));

                    // The factor is c / (c + rangeRate). For example, 7 km/s gives 299792.458 /
                    // 299799.458 ≈ 0.9999767, so 437 MHz is shown as about 436.990.
                    dopplerFactor = 299792.458 / (rangeRate + 299792.458); // speed of light
                }

                ((TextView)findViewById(R.id.uplinkView)).setText(
                        scaleRangeValues(satellite.uplink, dopplerFactor));
                ((TextView)findViewById(R.id.downlinkView)).setText(
                        scaleRangeValues(satellite.downlink, dopplerFactor));
            }
        }
        else if (object != null) {
            // Without an orbit, the cached position provider is placed in the observer's sky
            // instead. Range rate is never shown here.
            horizontal = observer.toTopocentric(time, object.positionAt(time));

            boolean isAboveHorizon = (horizontal.latitudeDegrees() >= 0);
            // Planet number 3, which serves below as the reference position, is excluded from the
            // planet case.
            boolean isPlanet = (object instanceof Planet && !Planet.ofNumber(3).equals(object));
            boolean isSun = (object instanceof Sun);

            findViewById(R.id.currentRow).setVisibility(isAboveHorizon ? View.VISIBLE : View.GONE);
            findViewById(R.id.rangeRow).setVisibility((isPlanet || isSun) ? View.VISIBLE : View.GONE);
            findViewById(R.id.rangeRateRow).setVisibility(View.GONE);

            if (isPlanet) {
                Vector3 earth = Planet.ofNumber(3).getHelioPosition(time);
                final double AU = 1.4959787066E08; // km

                // The distance is the magnitude of the difference of the two heliocentric
                // positions, divided by km per AU.
                Vector3 planetPosition = ((Planet)object).getHelioPosition(time);
                currentDistanceValue.setText(
                        String.format(locale, context.getString(R.string.cyralix_au),
                                planetPosition.subtract(earth).magnitude() / AU));
            }
            else if (isSun) {
                Vector3 earth = Planet.ofNumber(3).getHelioPosition(time);
                final double AU = 1.4959787066E08; // km

                // The sun's distance uses only the x and y components of the reference position.
                currentDistanceValue.setText(
                        String.format(locale, context.getString(R.string.cyralix_au),
                                Math.hypot(earth.x, earth.y) / AU));
            }

            // Set the current time
            if (isAboveHorizon) {
                currentTimeLabel.setText(TimeKey.SECONDARY.active ?
                        R.string.cyralix_current : R.string.cyralix_display);
                currentTimeValue.setText(Theme.getInstance().timeFormat.format(time));
                currentElevationValue.setText(String.format(locale,"%d°",
                        Math.round(horizontal.latitudeDegrees())));
                currentDirectionValue.setText(String.format(locale,"%s, ",
                        compassDirection(horizontal.headingDegrees())));
                currentAzimuthValue.setText(String.format(locale, "%d°",
                        Math.round(horizontal.headingDegrees())));
            }
        }
        else {
            // Hide all of the rows
            findViewById(R.id.currentRow).setVisibility(View.GONE);
            // With neither an orbit nor an object, every readout row is hidden and no text is
            // changed.
            findViewById(R.id.rangeRow).setVisibility(View.GONE);
            findViewById(R.id.rangeRateRow).setVisibility(View.GONE);
        }
    }
}
