/*
 * Lists planets that reach their highest point within the time range and are no fainter than the
 * mag_limit preference. The constructor walks planet numbers 1 to 8 except 3, asks the observer
 * for each planet's visibility events, and keeps a PlanetItem only when a code-15 event exists and
 * the magnitude at that time passes the limit. Each PlanetItem shows the peak time, the rise–set
 * span, elevation and magnitude. It stays active until ten minutes after rising, or after peaking
 * if there is no rise event, and links to a body detail URI.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabemex.base.App;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import androidx.core.content.ContextCompat;
import app.core.ColorUtil;
import app.core.EventBus;
import app.core.PlanetDrawer;
import app.core.Settings;
import app.core.Theme;
import orbit.GroundStation;
import orbit.MoonPosition;
import orbit.Planet;
import orbit.PositionProvider;
import orbit.StationEvent;
import orbit.Sun;

import java.net.URI;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Set;

/** List of planets that culminate in the time range and are bright enough.
 */
public class PlanetList extends RowList {
    /**
     * This set is shared by all instances and is what getTopics returns.
     */
    public static final Set<EventBus.Topic> keys = EventBus.topicSetOf(TimeKey.TERTIARY,
            LocationTracker.instance,
            Settings.visibleCategories, Settings.displayCategories);

    public PlanetList(long startTime, long endExclusive) {
        // Capacity for the at most seven planets the loop can add.
        items.ensureCapacity(10);

        GroundStation observer = LocationTracker.currentObserver();
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        // Falls back to 3.5 when preferences are unavailable or the key is unset.
        double softMagLimit = prefs != null ? prefs.getFloat("mag_limit", 3.5F) : 3.5F;
        for (int planetNum = 1; planetNum <= 7 + 1; planetNum++) {
            if (planetNum == 3) {
                // Omit Earth
            } else {
                Planet planet = Planet.ofNumber(planetNum);
                StationEvent riseEvent = null, highEvent = null, setEvent = null;

                // When several events share a code, the last one returned wins, because each match
                // overwrites the earlier one.
                for (StationEvent event : observer.getVisibility(startTime, endExclusive,
                        planet, 0.0, true)) {
                    if (event.code == 1) {
                        riseEvent = event;
                    }
                    if (event.code == 2) {
                        setEvent = event;
                    }
                    if (event.code == 15) {
                        highEvent = event;
                    }
                }

                // Planets without a code-15 event in the range are dropped, even if they have
                // other events in it.
                if (highEvent != null) {
                    double bestMagnitude = planet.getMagnitude(highEvent.timestampMillis);
                    // A lower magnitude passes: with the default 3.5, a planet at 4.0 is skipped
                    // and one at -2.0 is kept. A NaN limit keeps every planet.
                    if (bestMagnitude <= softMagLimit || Double.isNaN(softMagLimit)) {
                        PlanetItem item = new PlanetItem(riseEvent, highEvent, setEvent);
                        items.add(item);
                    }
                }
            }
        }
    }

    /**
     * Returns the event topics observed by this list.
     *
     * @return Set of topic enums.
     */
    @Override
    public Set<EventBus.Topic> getTopics() {
        return keys;
    }

    public static class PlanetItem extends ListItem {
        public final StationEvent riseEvent;

        public final StationEvent peakEvent;

        public final StationEvent setEvent;

        public PlanetItem(StationEvent riseEvent, StationEvent peakEvent, StationEvent setEvent) {
            // peakEvent must be non-null, and its timestamp becomes the sort key, so planets are
            // ordered by peak time. riseEvent and setEvent may be null.
            super(peakEvent.timestampMillis);
            this.riseEvent = riseEvent;
            this.peakEvent = peakEvent;
            this.setEvent = setEvent;
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_pass;
        }

        @Override
        public void bindView(ViewGroup parent, View v) {
            Context context = v.getContext();

            ImageView iconView = (ImageView) v.findViewById(R.id.iconView);
            iconView.setImageResource(R.drawable.ic_planet);

            // The cast requires the peak event's body to be a Planet.
            Planet planet = (Planet) peakEvent.satellite;
            // The magnitude is taken at sortKey, the peak timestamp, the same instant the
            // constructor filtered on.
            float magnitude = planet.getMagnitude(this.sortKey);
            iconView.setColorFilter(ColorUtil.colorForMagnitude(magnitude), PorterDuff.Mode.MULTIPLY);

            TextView nameView = (TextView) v.findViewById(R.id.nameView);
            // Passes index + 1, the same offset that getUri uses.
            nameView.setText(PlanetDrawer.getPlanetName(context, planet.index + 1));

            DateFormat timeFormat = Theme.getInstance().timeFormat;
            TextView timeView = (TextView) v.findViewById(R.id.timeView);
            timeView.setText(timeFormat.format(peakEvent.timestampMillis));

            DateFormat durationFormat = Theme.getInstance().timeFormat;
            // A missing rise or set event leaves that side of the span blank.
            String durationStart = riseEvent != null
                    ? durationFormat.format(riseEvent.timestampMillis) : "";
            String durationEnd = setEvent != null
                    ? durationFormat.format(setEvent.timestampMillis) : "";
            TextView durationView = (TextView) v.findViewById(R.id.durationView);
            durationView.setText(String.format("%s–%s", durationStart, durationEnd));

            Locale l = Locale.getDefault();
            String magnitudeLabel = context.getString(R.string.magnitude);
            String elevationLabel = context.getString(R.string.elevation);

            TextView elevationView = (TextView) v.findViewById(R.id.elevationView);
            final int elevationDegrees = (int) Math.round(Math.toDegrees(
                    peakEvent.peakElevation));
            Context appContext = App.getContext();
            // The limit is read again at bind time, so a limit lowered after the list was built
            // colors the magnitude of rows that passed the constructor's filter.
            if (Settings.Setting.preferences == null && appContext != null) {
                Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences prefs = Settings.Setting.preferences;
            float softMagLimit = prefs != null ? prefs.getFloat("mag_limit", 3.5F) : 3.5F;
            // A NaN limit makes this comparison false, so every row then uses plain text.
            if (magnitude > softMagLimit) {
                // Use html markup for colorization
                final int magnitudeColor = 0xFFFFFF & ContextCompat.getColor(context, R.color.warningSecondary);
                elevationView.setText(Html.fromHtml(String.format(l,
                        "%s %d°; <span style=\"color: 0x%06X\">%s %.01f</span>",
                        elevationLabel, elevationDegrees, magnitudeColor,
                        magnitudeLabel, magnitude)));
            } else {
                elevationView.setText(String.format(l, "%s %d°; %s %.01f",
                        elevationLabel, elevationDegrees,
                        magnitudeLabel, magnitude));
            }
        }

        @Override
        public boolean isActiveAt(long time) {
            // Hide ten minutes after rising
            long fadeoutTime = 10 * 60000;
            // A planet with no rise event falls back to its peak time. For example, a rise at 0 ms
            // stays active through 599,999 ms and drops out at 600,000 ms.
            StationEvent nullSafeRiseEvent = riseEvent == null ? peakEvent : riseEvent;
            return (time - nullSafeRiseEvent.timestampMillis) < fadeoutTime;
        }

        @Override
        public URI getUri() {
            PositionProvider body = peakEvent.satellite;
            return body instanceof Sun
                    ? NavigationKey.create("detail://body?kind=sun")
                    : body instanceof MoonPosition
                    ? NavigationKey.create("detail://body?kind=moon")
                    : body instanceof Planet
                    ? NavigationKey.create(String.format(Locale.US, "detail://body?kind=planet&index=%d",
                    1 + ((Planet) body).index))
                    : NavigationKey.MAIN;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (other instanceof PlanetItem) {
                PlanetItem otherItem = (PlanetItem) other;
                // Items are equal when they are for the same body, whatever their event times, and
                // hashCode follows the same body.
                return this.peakEvent.satellite.equals(otherItem.peakEvent.satellite);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return peakEvent.satellite.hashCode() + 970750546;
        }
    }
}
