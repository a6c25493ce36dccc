/*
 * Hosts the sky chart and the pass-event tables for whatever pass or body SatelliteStateCache
 * currently selects. Between onResume and onPause it listens on the event bus for state, location,
 * time and filter topics. It also feeds accelerometer and magnetometer readings to an orientation
 * tracker that updates the chart. updateViews rebuilds the event rows, visibility, magnitude and
 * radio fields from the shared state and copies the selection into the chart. Body events are
 * built from two visibility queries over a day-long window. tintSpans recolours the styled spans
 * of fixed texts with theme colours.
 */
package app.cyralix;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabemex.base.App;
import com.drabemex.observable_keys.CometRepository;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.sky_chart.ChartView;
import com.drabemex.sky_chart.PassEventsTables;
import com.drabemex.viewer_pro.R;

import orbit.Flare;
import orbit.MoonPosition;
import orbit.Pass;
import orbit.PositionProvider;
import orbit.Planet;
import orbit.SatellitePass;
import orbit.StationEvent;
import orbit.Sun;
import orbit.TimedEvent;

import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import preferences.NumericPreferenceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CyraLixFragment extends Fragment {
    /**
     * Stays null when onCreateView had no context; onResume and onPause check it before touching
     * sensors.
     */
    public OrientationTracker sensorHelper = null;
    /**
     * Registered in onResume() and unregistered in onPause(), so chart updates arrive only between
     * those calls.
     */
    public final EventBus.BaseTopicListener chartListener = new EventBus.BaseTopicListener(SatelliteStateCache.INSTANCE, LocationTracker.instance, NavigationKey.INSTANCE, TimeKey.SECONDARY, TimeKey.PRIMARY, Settings.magLimit, Settings.minElevation, Settings.displayCategories, Settings.displayTextFilter, Settings.visibleCategories, Settings.textFilter, Settings.issAsRadiosat, CometRepository.instance) {
        @Override
        public void onTopicChanged(EventBus.Topic id) {
            // Topics that arrive after the view is gone are ignored.
            View root = getView();
            if (root != null) {
                ChartView chart = root.findViewById(R.id.cyraLixView);

                // Selection and filter changes can change every table and the chart, so they go
                // through the full updateViews.
                if (id == SatelliteStateCache.INSTANCE
                        || id == Settings.displayCategories
                        || id == Settings.displayTextFilter
                        || id == Settings.visibleCategories
                        || id == Settings.textFilter
                        || id == Settings.issAsRadiosat
                ) updateViews();
                else if (id == LocationTracker.instance) chart.setLocation(NavigationKey.getKey());
                else if (id == NavigationKey.INSTANCE) chart.setLocation(NavigationKey.getKey());
                else if (id == TimeKey.SECONDARY) {
                    // The chart follows the secondary clock, and the event tables are refreshed at
                    // the same time.
                    chart.setTime(TimeKey.SECONDARY.getTimestamp());
                    PassEventsTables table = root.findViewById(R.id.pass_events_tables);
                    table.updateDisplay();
                } else if (id == TimeKey.PRIMARY) {
                    long t = TimeKey.PRIMARY.getTimestamp();

                    Pass p = SatelliteStateCache.getState().pass;

                    // Starts the secondary clock only when it is not already running, the clock is
                    // not paused and the selected pass is active at the primary time.
                    if (!TimeKey.SECONDARY.active && !TimeKey.paused && ChartView.isPassActive(p, t)) {
                        TimeKey.SECONDARY.start(CyraLixFragment.this.getActivity());
                    }

                    View compassWarningView = root.findViewById(R.id.compassWarningView);
                    // The warning appears while the tracker's magnetic magnitude is above 60 and
                    // hides again otherwise.
                    compassWarningView.setVisibility(sensorHelper.magneticMagnitude > 60 ? View.VISIBLE : View.GONE);
                } else if (id == Settings.magLimit || id == Settings.minElevation) {
                    // Limit changes re-apply the current secondary time, the same call used when
                    // the time itself changes.
                    chart.setTime(TimeKey.SECONDARY.getTimestamp());
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        View root = inflater.inflate(R.layout.fragment_cyralix, container, false);

        // Without a context no sensor helper is made, and the sensor steps in onResume() and
        // onPause() are skipped.
        Context c = getContext();
        if (c != null) {
            ChartView chart = root.findViewById(R.id.cyraLixView);
            // Starts at ROTATION_90, the same default ChartRenderer uses, and forwards orientation
            // readings through a listener that wraps the chart.
            sensorHelper = new OrientationTracker(c, Surface.ROTATION_90, new OrientationTracker.Listener[]{new NumericPreferenceListener(chart)});
        }

        // Only the styled spans of these two texts are recoloured; plain text keeps its colour.
        tintSpans(root.findViewById(R.id.compassWarningView), Theme.getInstance().warningColor);
        tintSpans(root.findViewById(R.id.infoView), Theme.getInstance().textColorPrimary);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before any view work, so it is active even when getView() is null.
        EventBus.register(chartListener);

        if (sensorHelper != null) {
            // Both sensors feed the same helper at game rate. onPause() detaches it from both with
            // a single call.
            Sensor accelerometer = sensorHelper.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = sensorHelper.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorHelper.sensorManager.registerListener(sensorHelper, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorHelper.sensorManager.registerListener(sensorHelper, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }

        View root = getView();
        if (root != null) {
            ChartView chart = root.findViewById(R.id.cyraLixView);
            // The chart gets the secondary time before the selection is copied in and the buffer
            // is rebuilt.
            chart.setTime(TimeKey.SECONDARY.getTimestamp());
            // The chart's data subscription is registered here and unregistered in onPause(),
            // keeping the pair balanced.
            if (chart.dataSubscription != null) EventBus.register(chart.dataSubscription);
            // Focus is re-read from the shared state on every onResume() call.
            SatelliteStateCache.SatelliteState s = SatelliteStateCache.getState();
            chart.flare = s.sighting;
            chart.selectedPass = s.pass;
            chart.selectedBody = s.event;
            // All three selection fields are set before the rebuild, so it sees a consistent
            // selection.
            chart.rebuildBuffer();
            chart.updateChartMode();
        }

        // updateViews copies the selection and rebuilds the buffer again when the view has a
        // width.
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistered first, so no topic handler runs while sensors and the chart subscription
        // are being detached.
        EventBus.unregister(chartListener);

        // One call detaches the helper from both sensors registered in onResume.
        if (sensorHelper != null) sensorHelper.sensorManager.unregisterListener(sensorHelper);

        View root = getView();
        if (root != null) {
            ChartView chart = root.findViewById(R.id.cyraLixView);
            EventBus.BaseTopicListener dataSubscription = chart.dataSubscription;
            if (dataSubscription != null) EventBus.unregister(dataSubscription);
        }
    }

    public final void updateViews() {
        View root = getView();

        if (root != null) {
            Pass pass = SatelliteStateCache.getState().pass;
            PositionProvider body = SatelliteStateCache.getState().event;

            // Uses the raw selected body, so a body equal to Planet.ofNumber(3) hides this view
            // and the tables below.
            root.findViewById(R.id.noPassView).setVisibility(pass == null && body == null ? View.VISIBLE : View.GONE);

            PassEventsTables tables = root.findViewById(R.id.pass_events_tables);
            tables.updateDisplay();

            Context c = tables.getContext();
            Pass visiblePass = SatelliteStateCache.getState().pass;
            PositionProvider visibleBody = SatelliteStateCache.getState().event;

            // That planet is treated as no body for the tables, though the no-pass view above
            // still counts it.
            if(Planet.ofNumber(3).equals(visibleBody)) visibleBody = null;

            // Both tables show only when there is a pass or body; rows past the first two are then
            // removed, so each call rebuilds the event rows from scratch.
            TableLayout passTable = tables.findViewById(R.id.passTable);
            passTable.setVisibility(visiblePass == null && visibleBody == null ? View.GONE : View.VISIBLE);
            tables.findViewById(R.id.extrasTable).setVisibility(visiblePass == null && visibleBody == null ? View.GONE : View.VISIBLE);

            while (passTable.getChildCount() > 2) passTable.removeViewAt(passTable.getChildCount() - 1);

            if (visiblePass != null) {
                Flare sighting = SatelliteStateCache.getState().sighting;
                List<SatellitePass> allEvents = visiblePass.events;

                ArrayList<TimedEvent> events = new ArrayList<>(allEvents.size());

                // A copy is made before the sighting is merged, so the pass's own events list is
                // left unchanged; the sort puts the sighting in order.
                if (sighting != null) {
                    allEvents = new ArrayList<>(visiblePass.events);
                    allEvents.add(sighting.toEvent());
                    Collections.sort(allEvents);
                }

                int filter = NavigationKey.getVisibleCategories();

                // For a satellite filtered out by category, rows start at the first code-13 event
                // when one exists and stop after the first code-14 event. Example: codes
                // [1,13,5,14,2] give [13,5,14]; [1,5,14,2] give [1,5,14].
                if (!Satellite.shouldShow(visiblePass.satellite, filter)) {
                    boolean hasEclipse = false;

                    for (SatellitePass e : allEvents) {
                        if (e.code == 13) {
                            hasEclipse = true;
                            break;
                        }
                    }

                    boolean add = false;

                    for (SatellitePass e : allEvents) {
                        if (e.code == 13) add = true;
                        if (add || !hasEclipse) events.add(e);

                        if (e.code == 14) break;
                    }
                } else {
                    // A satellite that passes the filter shows every event.
                    events.addAll(allEvents);
                }

                for (TimedEvent e : events) {
                    tables.addEventRow(passTable, e);
                }
            } else if (visibleBody != null) {
                long t = TimeKey.SECONDARY.getTimestamp();
                // The window is 12 hours either side of the secondary time, 43,200,000 ms each
                // way.
                long f = t - 24L * 60 * 60 * 1000 / 2;
                long l = t + 24L * 60 * 60 * 1000 / 2;

                boolean isSunOrMoon = visibleBody instanceof Sun || visibleBody instanceof MoonPosition;

                // The Sun and the moon use a -0.83° threshold; other bodies use 0°.
                double minEl = Math.toRadians(isSunOrMoon ? -0.83 : 0.0);

                Context appContext = App.getContext();
                if (Settings.Setting.preferences == null && appContext != null) {
                    Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
                }
                SharedPreferences prefs = Settings.Setting.preferences;
                // Degrees from the min_elevation preference, default 10, converted to radians like
                // minEl.
                double vMinEl = Math.toRadians(prefs != null ? prefs.getFloat("min_elevation", 10.0f) : 10.0f);
                List<StationEvent> events = new ArrayList<>(5);

                // The first query is made with the flag true at the body threshold; the second is
                // made with it false at the user's minimum elevation.
                events.addAll(LocationTracker.currentObserver().getVisibility(f, l, visibleBody, minEl, true));

                List<StationEvent> minorEvents = LocationTracker.currentObserver().getVisibility(f, l, visibleBody, vMinEl, false);
                for (StationEvent event : minorEvents) {
                    // Minor events are recoded: code 1 becomes 11 and any other code becomes 12,
                    // keeping time, satellite and peak elevation.
                    events.add(new StationEvent(event.timestampMillis, (event.code == 1 ? 11 : 12), event.satellite, event.peakElevation));
                }

                // The two lists are merged in order so the rows come out sorted.
                Collections.sort(events);

                for (TimedEvent e : events) {
                    tables.addEventRow(passTable, e);
                }
            }

            if (visiblePass != null) {
                Flare sighting = SatelliteStateCache.getState().sighting;
                float mag = sighting != null ? sighting.magnitude : visiblePass.brightestMagnitude;
                // Float.MAX_VALUE counts as no magnitude; NaN then hides the row below, though the
                // formatted text is still set.
                if (mag == Float.MAX_VALUE) mag = Float.NaN;


                tables.findViewById(R.id.brightnessRow).setVisibility(!Float.isNaN(mag) ? View.VISIBLE : View.GONE);
                ((TextView) tables.findViewById(R.id.brightnessView)).setText(String.format(Locale.getDefault(), "%.1f %s", mag, c.getString(R.string.cyralix_magnitude_unit)));

                // The uplink and downlink text is always set, but each row shows only for a
                // category-visible satellite with non-empty text.
                Satellite sat = SatelliteCache.getSatellite(visiblePass.satellite.catalogNumber);
                int categories = NavigationKey.getVisibleCategories();
                boolean visible = Satellite.shouldShow(visiblePass.satellite, categories);
                tables.findViewById(R.id.uplinkRow).setVisibility(visible && !sat.uplink.isEmpty() ? View.VISIBLE : View.GONE);
                ((TextView) tables.findViewById(R.id.uplinkView)).setText(sat.uplink);

                tables.findViewById(R.id.downlinkRow).setVisibility(visible && !sat.downlink.isEmpty() ? View.VISIBLE : View.GONE);
                ((TextView) tables.findViewById(R.id.downlinkView)).setText(sat.downlink);
            } else if (visibleBody != null) {
                // Only planets other than Planet.ofNumber(3) have a magnitude row; no radio rows
                // show for a body.
                boolean hasMagnitude = visibleBody instanceof Planet && !Planet.ofNumber(3).equals(visibleBody);

                tables.findViewById(R.id.brightnessRow).setVisibility(hasMagnitude ? View.VISIBLE : View.GONE);
                tables.findViewById(R.id.uplinkRow).setVisibility(View.GONE);
                tables.findViewById(R.id.downlinkRow).setVisibility(View.GONE);

                if (hasMagnitude) {
                    Planet planet = (Planet) visibleBody;
                    float mag = planet.getMagnitude(TimeKey.SECONDARY.getTimestamp());
                    ((TextView) tables.findViewById(R.id.brightnessView)).setText(String.format(Locale.getDefault(), "%.1f %s", mag, c.getString(R.string.cyralix_magnitude_unit)));
                }
            }
        }

        // The chart is refreshed only after layout has given the view a width.
        if (root != null && root.getWidth() > 0) {
            ChartView chart = getView().findViewById(R.id.cyraLixView);
            SatelliteStateCache.SatelliteState s = SatelliteStateCache.getState();
            chart.flare = s.sighting;
            chart.selectedPass = s.pass;
            chart.selectedBody = s.event;
            chart.rebuildBuffer();
        }
    }

    /**
     * Replaces each StyleSpan with a colour span over the same range, so styled text keeps its
     * position but loses bold or italic. The spans array is fetched before the loop, so removing
     * spans inside it is fine.
     */
    public final void tintSpans(TextView view, int color) {
        SpannableString tintedText = new SpannableString(view.getText());

        StyleSpan[] spans = tintedText.getSpans(0, tintedText.length(), StyleSpan.class);

        for (StyleSpan span : spans) {
            tintedText.setSpan(new ForegroundColorSpan(color), tintedText.getSpanStart(span), tintedText.getSpanEnd(span), 0);
            tintedText.removeSpan(span);
        }

        view.setText(tintedText);
    }
}
