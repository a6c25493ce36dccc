/*
 * Lists sunrise, sunset, civil twilight start and end, moonrise and moonset for the current
 * observer between start and end. Three visibility searches run against the Sun and the Moon at
 * different horizon altitudes. The generic rise and set codes they return are rewritten into
 * event-specific codes. EventRow turns those codes into a label and an icon, drawing a moon-phase
 * bitmap for lunar events, and stays active until ten minutes after its event.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ColorUtil;
import app.core.EventBus;
import app.core.EventBus.Topic;
import app.core.PlanetDrawer;
import app.core.Settings;
import app.core.Theme;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import orbit.GroundStation;
import orbit.MoonPosition;
import orbit.StationEvent;
import orbit.Sun;

import java.net.URI;
import java.util.List;
import java.util.Set;

/** Sun and Moon rise and set events. */
public class EventList extends RowList {
    public final static Set<Topic> keys = EventBus.topicSetOf(TimeKey.TERTIARY, LocationTracker.instance,
        Settings.visibleCategories, Settings.displayCategories);

    public EventList(long start, long end) {
        GroundStation observer = LocationTracker.currentObserver();
        // -0.83° is the usual altitude for a disc rising or setting with refraction, and -6° marks
        // civil twilight. The Moon uses the same -0.83° horizon.
        List<StationEvent> sunDaylight = observer.getVisibility(start, end, Sun.INSTANCE, Math.toRadians(-0.83), false);
        List<StationEvent> sunTwilight = observer.getVisibility(start, end, Sun.INSTANCE, Math.toRadians(-6.0), false);
        List<StationEvent> moon = observer.getVisibility(start, end, MoonPosition.INSTANCE, Math.toRadians(-0.83), false);

        items.ensureCapacity(sunDaylight.size() + moon.size() + sunTwilight.size());

        // rise (1) and set (2) become sunrise (3) and sunset (4)
        for (StationEvent event : sunDaylight) {
            // Events with any other code are kept unchanged, and bindView then shows an empty
            // label for them.
            if (event.code == 1)
                event = new StationEvent(event.timestampMillis, 3, event.satellite, event.peakElevation);
            if (event.code == 2)
                event = new StationEvent(event.timestampMillis, 4, event.satellite, event.peakElevation);

            // Each row takes its event's timestamp as the sort key, so Sun and Moon events
            // interleave by time once merged.
            EventRow row = new EventRow(event);
            items.add(row);
        }

        // rise (1) and set (2) become twilight start (8) and twilight end (7)
        for (StationEvent event : sunTwilight) {
            if (event.code == 1)
                event = new StationEvent(event.timestampMillis, 8, event.satellite, event.peakElevation);
            if (event.code == 2)
                event = new StationEvent(event.timestampMillis, 7, event.satellite, event.peakElevation);

            EventRow row = new EventRow(event);
            items.add(row);
        }

        // rise (1) and set (2) become moonrise (5) and moonset (6)
        for (StationEvent event : moon) {
            if (event.code == 1)
                event = new StationEvent(event.timestampMillis, 5, event.satellite, event.peakElevation);
            if (event.code == 2)
                event = new StationEvent(event.timestampMillis, 6, event.satellite, event.peakElevation);

            EventRow row = new EventRow(event);
            items.add(row);
        }
    }

    @Override
    public Set<Topic> getTopics() {
        return keys;
    }

    public static class EventRow extends ListItem {
        /**
         * Pixel sizes shared by all rows and computed on the first bind from the display density.
         * A value of -1 means not yet computed.
         */
        public static int iconSize = -1, smallIconSize = -1;

        public final StationEvent event;

        public EventRow(StationEvent event) {
            super(event.timestampMillis);
            this.event = event;
        }

        /**
         * Both sides are scaled to four fifths before drawing, so 80 by 48 pixels becomes 64 by
         * 38, with the height truncated by integer division. The phase is drawn for timePosition
         * and centred in the bitmap.
         */
        public static Bitmap makeIcon(long timePosition, int widthPx, int heightPx) {
            widthPx = widthPx * 4 / 5;
            heightPx = heightPx * 4 / 5;

            Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmap);

            // moon phase icon for the given time
            int black = 0xFF000000, white = 0xFFFFFFFF, gray = ColorUtil.blendColors(white, black, 0.8f);
            PlanetDrawer.drawPhase(canvas, timePosition, widthPx / 2, heightPx / 2, widthPx, heightPx, white, gray);
            return bitmap;
        }

        @Override
        public void bindView(ViewGroup parent, View view) {
            Context context = view.getContext();
            ImageView iconView = (ImageView) view.findViewById(R.id.iconView);
            TextView timeView = (TextView) view.findViewById(R.id.timeView);

            String afterEvent = "";

            if (iconSize == -1) {
                float density = context.getResources().getDisplayMetrics().density;
                // At density 2.0 this gives 80 and 48 pixels.
                iconSize = (int)(40 * density);
                smallIconSize = (int)(24 * density);
            }

            // Subtracting one maps code 3 to case 2, and so on up to code 8 at case 7; moonrise,
            // code 5, lands on case 4.
            switch (event.code - 1) {
                case 2:
                    afterEvent = context.getString(R.string.sunrise);
                    iconView.setImageResource(R.drawable.l_sun);
                    break;
                case 3:
                    afterEvent = context.getString(R.string.sunset);
                    iconView.setImageResource(R.drawable.l_dusk);
                    break;
                case 4:
                    afterEvent = context.getString(R.string.moonrise);
                    // The bitmap is iconSize wide and smallIconSize tall, and a new one is built
                    // on each bind.
                    iconView.setImageBitmap(makeIcon(event.timestampMillis, iconSize, smallIconSize));
                    break;
                case 5:
                    afterEvent = context.getString(R.string.moonset);
                    iconView.setImageBitmap(makeIcon(event.timestampMillis, iconSize, smallIconSize));
                    break;
                case 6:
                    afterEvent = context.getString(R.string.twilight_end);
                    iconView.setImageResource(R.drawable.l_sun_gone);
                    break;
                case 7:
                    afterEvent = context.getString(R.string.twilight_start);
                    iconView.setImageResource(R.drawable.l_dawn);
                    break;
            }

            // The multiply filter tints every icon with the theme colour, including the moon
            // bitmaps.
            iconView.setColorFilter(Theme.getInstance().dayColorBright, PorterDuff.Mode.MULTIPLY);

            timeView.setText(Theme.getInstance().timeFormat.format(event.timestampMillis));
            TextView bodyView = (TextView) view.findViewById(R.id.textView);
            bodyView.setText(afterEvent);
        }

        @Override
        public URI getUri() {
            return NavigationKey.create("#");
        }

        @Override
        public boolean isActiveAt(long time) {
            // ten minutes
            return time - sortKey < 600000L;
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_event;
        }
    }
}
