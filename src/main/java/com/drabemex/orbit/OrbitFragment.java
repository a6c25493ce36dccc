/*
 * Shows the selected object's orbit in three OpenGL views or in a planets view, next to an info
 * table about that object. The empty container inflated by onCreateView is filled in onStart, and
 * the viewsCreated flag then gates every update method. onResume and stateListener both call the
 * update methods, which read the shared SatelliteStateCache, LocationTracker and TimeKey.SECONDARY
 * state. updatePlanets also writes the ObjectGroup value, and onPause sets it back to satellites.
 */
package com.drabemex.orbit;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.ObjectGroup;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.orbit.planets.PlanetsView;
import com.drabemex.viewer_pro.R;

import orbit.MoonPosition;
import orbit.Planet;
import orbit.PositionProvider;
import orbit.Sgp8Orbit;
import orbit.Sun;
import orbit.TwoLineElements;

import java.util.Date;
import java.util.Locale;

/** Displays simulated orbits around the Earth and other planets. */
public class OrbitFragment extends Fragment {
    /** Whether the content views have been inflated. */
    public boolean viewsCreated = false;

    /**
     * Inflates only the empty container; onStart adds the content layout into it, so the returned
     * view has no children at first.
     */
    @Override public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_orbit, container, false /*attachToRoot*/);
    }

    /** Stops listening for changes and resets the selected object group to satellites. */
    @Override public void onPause() {
        super.onPause();
        // Unregistering here keeps topic changes from updating views while the fragment is paused.
        EventBus.unregister(stateListener);
        // The group is reset only when updatePlanets changed it. TimeKey.SECONDARY is restarted
        // with the activity only in that case.
        if (ObjectGroup.getGroup() != ObjectGroup.Group.SATELLITES) {
            ObjectGroup.INSTANCE.setValue(ObjectGroup.Group.SATELLITES);
            TimeKey.SECONDARY.start(getActivity());
        }
    }

    /** Starts listening for changes and refreshes all views. */
    @Override public void onResume() {
        super.onResume();
        // Registration comes before the refreshes, so changes during them still arrive. The
        // refreshes run after onStart, so the content views already exist.
        EventBus.register(stateListener);
        // updatePlanets runs first because it decides which of the orbit views or the planets view
        // is visible before the others fill them.
        updatePlanets();
        updateInfoPanel();
        updateSelectedSatellite();
        updateGroundStation();
        updateTime();
    }

    @Override public void onStart() {
        // The content is only inflated when the container is still empty.
        ViewGroup view = (ViewGroup) getView();
        // Filling the container only while it has no children means a second onStart adds no
        // duplicate content. The one exception is API 24, where onStop empties it again.
        if ((view != null) && (view.getChildCount() == 0)) {
            getLayoutInflater().inflate(
                    R.layout.fragment_orbit_content, view, true);

            // Each of the three views gets its own mode, and the update methods later reach them
            // by these same ids.
            OrbitViewGL groundTrackView = (OrbitViewGL) view.findViewById(R.id.groundTrackViewGL);
            OrbitViewGL orbitAboveView = (OrbitViewGL) view.findViewById(R.id.orbitAboveViewGL);
            OrbitViewGL orbitPlaneView = (OrbitViewGL) view.findViewById(R.id.orbitPlaneViewGL);
            groundTrackView.setMode(OrbitViewGL.ViewMode.MAP);
            orbitAboveView.setMode(OrbitViewGL.ViewMode.GLOBE_ABOVE);
            orbitPlaneView.setMode(OrbitViewGL.ViewMode.GLOBE_PLANE);

            TextView segInfoView = (TextView) view.findViewById(R.id.segInfoViewGL);
            // Dividing by scaledDensity turns the theme's pixel size into the scaled units that
            // setTextSize expects by default.
            segInfoView.setTextSize(Theme.getInstance().microTextSize /
                    Theme.getInstance().scaledDensity);

            // Set only after the inflation and setup succeed, so the update methods never look up
            // views that do not yet exist.
            viewsCreated = true;
        }
        // super.onStart is called after the content is built, so the views exist when the fragment
        // becomes visible.
        super.onStart();
    }

    @Override public void onStop() {
        // On API 24 the content views are removed so that they are inflated again.
        if (android.os.Build.VERSION.SDK_INT == 24) {
            viewsCreated = false;
            ViewGroup view = (ViewGroup) getView();
            if (view != null) {
                view.removeAllViews();
            }
        }

        super.onStop();
    }

    /** Monitors for selected satellite or time changes. */
    public final EventBus.BaseTopicListener stateListener =
            new EventBus.BaseTopicListener(LocationTracker.instance, SatelliteStateCache.INSTANCE,
                    Settings.minElevation, Settings.displayCategories, Settings.visibleCategories,
                    TimeKey.SECONDARY) {
                // Each topic passed to the constructor arrives here. Every topic except
                // LocationTracker.instance refreshes the time, including the state cache topic,
                // which also refreshes the planets, the info panel and the selected satellite.
                @Override public void onTopicChanged(EventBus.Topic topic) {
                    if (topic == SatelliteStateCache.INSTANCE) {
                        updatePlanets();
                        updateInfoPanel();
                        updateSelectedSatellite();
                    }

                    if (topic == LocationTracker.instance) {
                        updateGroundStation();
                    } else {
                        updateTime();
                    }
                }

            };

    /** Updates the displayed ground station position. */
    public final void updateGroundStation() {
        View view = getView();
        // All update methods return without doing anything before onStart has inflated the content
        // or after getView becomes null.
        if (viewsCreated && (view != null)) {
            OrbitViewGL groundTrackView = (OrbitViewGL) view.findViewById(R.id.groundTrackViewGL);
            groundTrackView.setGroundStation(LocationTracker.currentObserver());
        }
    }

    /** Updates the info panel. */
    public final void updateInfoPanel() {
        View view = getView();
        if (viewsCreated && (view != null)) {
            // A selected object may have no satellite and only a position provider in event, for
            // example a planet. In that case orbit stays null.
            Satellite satellite = SatelliteStateCache.getState().satellite;
            Sgp8Orbit orbit = (satellite != null) ? satellite.getOrbit() : null;
            PositionProvider positionProvider = SatelliteStateCache.getState().event;

            View info = view.findViewById(R.id.noSatelliteView);
            boolean planet = positionProvider instanceof Planet;
            boolean sun = positionProvider instanceof Sun;
            // The "no satellite" notice is shown only when there is no satellite orbit and the
            // event is neither a Planet nor a Sun.
            info.setVisibility((orbit != null || planet || sun) ? View.GONE : View.VISIBLE);

            View symbolRow = view.findViewById(R.id.symbolRow);
            View periodRow = view.findViewById(R.id.periodRow);
            View velocityRow = view.findViewById(R.id.velocityRow);

            // Show/hide info table rows.
            TableLayout table = view.findViewById(R.id.infoTable);
            // The table appears for satellites and planets. For a planet only the period and
            // velocity rows stay visible, while a satellite keeps every row.
            table.setVisibility((orbit != null || planet) ? View.VISIBLE : View.GONE);
            for (int i = 0; i < table.getChildCount(); i++) {
                View row = table.getChildAt(i);
                row.setVisibility((orbit != null || row == periodRow || row == velocityRow)
                        ? View.VISIBLE : View.GONE);
            }

            // Runs after the loop, so the symbol row ends up visible only for planets whatever the
            // loop set.
            symbolRow.setVisibility(planet ? View.VISIBLE : View.GONE);

            TextView tleView = (TextView) view.findViewById(R.id.tleView);
            tleView.setVisibility((orbit != null) ? View.VISIBLE : View.GONE);

            TextView segInfoView = (TextView) view.findViewById(R.id.segInfoViewGL);
            // INVISIBLE rather than GONE keeps the text's space in the layout when no orbit is
            // selected.
            segInfoView.setVisibility((orbit != null) ? View.VISIBLE : View.INVISIBLE);

            // Set fields.
            TextView symbolView = (TextView) view.findViewById(R.id.symbolView);
            TextView periodView = (TextView) view.findViewById(R.id.periodView);
            TextView velocityView = (TextView) view.findViewById(R.id.velocityView);

            // Every value below uses the simulated time from TimeKey.SECONDARY, not the wall
            // clock.
            long timestamp = TimeKey.SECONDARY.getTimestamp();
            Locale locale = Locale.getDefault();
            if (orbit != null) {  // For satellites only.
                // Length of one orbit segment (1/30 of the period), rounded up to whole 5 minutes.
                int minutes = ((int) (orbit.getPeriodSeconds() / 30.0) + 299) / 300 * 300 / 60;
                segInfoView.setText(
                        String.format(requireContext().getString(R.string.orbit_seginfo), minutes));
                periodView.setText(
                        String.format(locale, getString(R.string.orbit_period_template),
                                orbit.getPeriodSeconds() / 60.0));
                // Element [1] of the propagated state is the velocity vector, whose magnitude is
                // the speed. The height below uses element [0], the position vector.
                velocityView.setText(String.format(locale,
                        getString(R.string.orbit_velocity_template),
                        orbit.propagate(timestamp, true)[1].magnitude()));
                // To compute orbit height, use equatorial radius, not mean.
                TextView heightView = (TextView) view.findViewById(R.id.heightView);
                // Subtracting 6378.14 km from the distance to the Earth's centre gives the height
                // above the equatorial surface.
                heightView.setText(String.format(locale,
                        getString(R.string.orbit_height_template),
                        orbit.propagate(timestamp, false)[0].magnitude() - 6378.14));
                // Perigee and apogee are recomputed when older than an hour.
                TextView perigeeView = (TextView) view.findViewById(R.id.perigeeView);
                String perigeeTemplate = getString(R.string.orbit_perigee_template);
                // scanAltitudeRange refreshes minAltitudeKm and maxAltitudeKm for the current
                // timestamp. It runs only when the simulated time is more than 3,600,000 ms from
                // orbit.startTime, in either direction.
                if (Math.abs(timestamp - orbit.startTime) > 3600000L) {
                    orbit.scanAltitudeRange(timestamp);
                }
                perigeeView.setText(String.format(locale, perigeeTemplate, orbit.minAltitudeKm));
                TextView apogeeView = (TextView) view.findViewById(R.id.apogeeView);
                String apogeeTemplate = getString(R.string.orbit_apogee_template);
                if (Math.abs(timestamp - orbit.startTime) > 3600000L) {
                    orbit.scanAltitudeRange(timestamp);
                }
                apogeeView.setText(String.format(locale, apogeeTemplate, orbit.maxAltitudeKm));
                TextView inclinationView = (TextView) view.findViewById(R.id.inclinationView);
                // The elements store the inclination in radians, and multiplying by 180/π converts
                // it to degrees.
                inclinationView.setText(String.format(locale,
                        getString(R.string.orbit_inclination_template),
                        orbit.elements.inclination * 180.0 / Math.PI));
                TwoLineElements elements = orbit.elements;
                // The two TLE lines are joined with a platform line separator.
                tleView.setText(
                        String.format("%s%n%s", elements.line1, elements.line2));
            } else if (planet) {  // For planets only, use positionProvider instead of orbit.
                Planet planetPosition = (Planet) positionProvider;
                // One revolution is 2π divided by the mean motion, which the name periodSeconds
                // treats as radians per second.
                double periodSeconds =
                        2 * Math.PI / planetPosition.getOrbitElements(timestamp).meanMotion;
                // Dividing by 31,556,952 s, the length of a 365.2425-day year, turns the period
                // into years.
                periodView.setText(String.format(locale,
                        requireContext().getString(R.string.orbit_years),
                        periodSeconds / 3.1556952E07));
                // The planet's speed is the magnitude of the velocity element of its state vectors
                // at the same timestamp.
                velocityView.setText(String.format(locale, "%.1f km/s",
                        planetPosition.getOrbitElements(timestamp).stateVectorsAt(timestamp)[1].magnitude()));
                // The planet's index selects its symbol from Planet.SYMBOLS.
                symbolView.setText(Planet.SYMBOLS[planetPosition.index]);
            }
        }
    }

    /** Updates the selected satellite. */
    public final void updateSelectedSatellite() {
        View view = getView();
        // The same satellite, which may be null, goes to all three orbit views so that they stay
        // in step.
        if (viewsCreated && (view != null)) {
            Satellite satellite = SatelliteStateCache.getState().satellite;
            OrbitViewGL groundTrackView = (OrbitViewGL) view.findViewById(R.id.groundTrackViewGL);
            groundTrackView.setSelectedSatellite(satellite);

            OrbitViewGL orbitAboveView = (OrbitViewGL) view.findViewById(R.id.orbitAboveViewGL);
            orbitAboveView.setSelectedSatellite(satellite);
            OrbitViewGL orbitPlaneView = (OrbitViewGL) view.findViewById(R.id.orbitPlaneViewGL);
            orbitPlaneView.setSelectedSatellite(satellite);
        }
    }

    /** Updates the current time. */
    public final void updateTime() {
        View view = getView();
        if (viewsCreated && (view != null)) {
            // One Date is built from the simulated timestamp and shared by the three orbit views.
            // PlanetsView takes the raw milliseconds instead.
            long timestamp = TimeKey.SECONDARY.getTimestamp();
            Date date = new Date(timestamp);
            OrbitViewGL groundTrackView = (OrbitViewGL) view.findViewById(R.id.groundTrackViewGL);
            groundTrackView.setTime(date);
            OrbitViewGL orbitAboveView = (OrbitViewGL) view.findViewById(R.id.orbitAboveViewGL);
            orbitAboveView.setTime(date);
            OrbitViewGL orbitPlaneView = (OrbitViewGL) view.findViewById(R.id.orbitPlaneViewGL);
            orbitPlaneView.setTime(date);
            PlanetsView planetsView = (PlanetsView) view.findViewById(R.id.planetsView);
            planetsView.setTime(timestamp);
        }
    }

    /** Shows either the orbit views or the planets view. */
    public final void updatePlanets() {
        View view = getView();
        if (viewsCreated && (view != null)) {
            PositionProvider positionProvider = SatelliteStateCache.getState().event;
            // Any event other than a MoonPosition, such as a planet or the Sun, switches to the
            // planets view. A null event keeps the orbit views.
            boolean showPlanets = (positionProvider != null) && !(positionProvider instanceof MoonPosition);
            View orbitViews = view.findViewById(R.id.orbitViews);
            orbitViews.setVisibility(showPlanets ? View.GONE : View.VISIBLE);
            View planetsView = view.findViewById(R.id.planetsView);
            planetsView.setVisibility(showPlanets ? View.VISIBLE : View.GONE);

            if (showPlanets) {
                PlanetsView planetsView2 = (PlanetsView) planetsView;

                // animate scaling of view to match how far selected planet is from Sun.
                if (planetsView2.scale != 0f) {
                    // The animation runs only when the view already has a nonzero scale. The
                    // target scale is computeBaseScale divided by the distance from the Sun of
                    // Planet.ofNumber(8) when useOuterScale is true, otherwise of
                    // Planet.ofNumber(4).
                    double scale = planetsView2.computeBaseScale() /
                            planetsView2.distanceFromSun(Planet.ofNumber(
                                    planetsView2.useOuterScale() ? 8 : 4));
                    // Animates over 300 ms from the current scale to the target. The update
                    // listener receives each frame's value for planetsView2.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(planetsView2.scale, (float) scale);
                    valueAnimator.setDuration(300);
                    valueAnimator.addUpdateListener(new animation.PlanetsUpdateListener(planetsView2));
                    valueAnimator.start();
                }

                planetsView2.invalidate();
                // The published group follows the same useOuterScale choice that picked the scale,
                // so listeners of ObjectGroup see outer or inner planets to match.
                ObjectGroup.Group group = planetsView2.useOuterScale() ?
                        ObjectGroup.Group.OUTER_PLANETS : ObjectGroup.Group.INNER_PLANETS;
                ObjectGroup.INSTANCE.setValue(group);
            } else {
                // When the orbit views are shown, the group is set back to satellites, matching
                // what onPause restores.
                ObjectGroup.INSTANCE.setValue(ObjectGroup.Group.SATELLITES);
            }
        }
    }
}
