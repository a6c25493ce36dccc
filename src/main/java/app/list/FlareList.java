/*
 * Offers flares for the current observer as list rows. They are read lazily from a FlaresKey
 * created for the range instead of being built up front. size follows the flare count of that key
 * and adds one message row while calculating or when there are no flares. getItem creates and
 * caches a FlareRow on first request and returns a placeholder past the last flare. Each FlareRow
 * shows the time, satellite name, elevation and magnitude, and links to a flare detail URI.
 */
package app.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ColorUtil;
import app.core.EventBus;
import app.core.EventBus.Topic;
import app.core.Settings;
import app.core.Theme;

import com.drabemex.observable_keys.FlaresKey;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import orbit.Flare;
import orbit.GroundStation;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public class FlareList extends RowList {
    public final FlaresKey flares;
    public final Set<Topic> keys;

    public FlareList(long start, long end) {
        GroundStation observer = LocationTracker.currentObserver();
        // No flares are fetched here. getItem and size query this key on every call, so the count
        // can change after construction.
        flares = new FlaresKey(observer, start, end);
        keys = EventBus.topicSetOf(flares, Settings.minElevation, Settings.magLimit, SatelliteCache.INSTANCE,
            LocationTracker.instance, TimeKey.TERTIARY);
    }

    @Override
    public Set<Topic> getTopics() {
        return keys;
    }

    @Override
    public ListItem getItem(int index) {
        // Items can be shorter than the flare count or hold null gaps left by setItem, so both
        // cases are checked.
        if (index < super.size() && items.get(index) != null)
            return items.get(index);
        else if (index < flares.getFlares().length) {
            Flare flare = flares.getFlares()[index];
            FlareRow row = new FlareRow(flare);
            // Cached so that later calls return the same row instance.
            setItem(index, row);
            return row;
        }
        // An index past the flares gets a placeholder that sorts last (Long.MAX_VALUE). Its
        // message depends on isCalculating.
        if (flares.isCalculating())
            return new WelcomeRows.WelcomeRow(Long.MAX_VALUE, NavigationKey.create("#"), R.string.list_calculating_flares);
        else
            return new WelcomeRows.WelcomeRow(Long.MAX_VALUE, NavigationKey.create("#"), R.string.list_empty_flares);
    }

    @Override
    public int size() {
        // The size follows the current flare count, not the cached rows. Capacity is raised ahead
        // of the lazy fills.
        int size = flares.getFlares().length;
        // One more row for the message while calculating, or when there are no flares.
        if (flares.isCalculating() || size == 0) size++;
        items.ensureCapacity(size);
        return size;
    }

    public static class FlareRow extends ListItem {
        public final Flare flare;

        public FlareRow(Flare flare) {
            super(flare.timestampMillis);
            this.flare = flare;
        }

        @Override
        public void bindView(ViewGroup parent, View view) {
            Context context = view.getContext();

            // The flare magnitude picks the tint through ColorUtil.
            int color = ColorUtil.colorForMagnitude(flare.magnitude);

            ImageView iconView = (ImageView) view.findViewById(R.id.iconView);
            iconView.setImageResource(R.drawable.ic_events);
            iconView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            TextView timeView = (TextView) view.findViewById(R.id.timeView);
            timeView.setText(Theme.getInstance().timeFormat.format(flare.timestampMillis));

            TextView nameView = (TextView) view.findViewById(R.id.nameView);
            nameView.setText(flare.satellite.name);

            TextView elevationView = (TextView) view.findViewById(R.id.elevationView);
            String magLabel = context.getString(R.string.magnitude);
            String elevationLabel = context.getString(R.string.elevation);
            // flare.elevation is in radians and is rounded to whole degrees.
            int elevation = (int) Math.round(Math.toDegrees(flare.elevation));
            // Locale.US keeps the decimal point a dot, as in "Elevation 42°; Magnitude -2.5".
            String text = String.format(Locale.US, "%s %d°; %s %.01f", elevationLabel, elevation, magLabel, flare.magnitude);
            elevationView.setText(text);
        }

        @Override
        public URI getUri() {
            int noradId = flare.satellite.catalogNumber;
            return NavigationKey.create(String.format(Locale.US, "detail://flare?sat=%d&time=%d", noradId, flare.timestampMillis));
        }

        @Override
        public boolean isActiveAt(long time) {
            // ten minutes
            return time - sortKey < 600000L;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof FlareRow)) return false;
            FlareRow other = (FlareRow) o;
            // Equality and hash both rest on the flare, so a re-created row for the same flare
            // matches a cached one.
            return flare.equals(other.flare);
        }

        @Override
        public int hashCode() {
            return flare.hashCode() - 194997185;
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_pass;
        }
    }
}
