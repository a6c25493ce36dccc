/*
 * Builds a list row for each comet within the magnitude limit that has a peak event between start
 * and end, as seen from the current observer. Each comet is wrapped in a CometPosition, which is a
 * fixed sky direction, and passed to GroundStation.getVisibility. The rise, set and peak events
 * that come back are stored in a CometRow. Rows bind to the pass row layout and show the peak
 * time, the rise–set span and the peak elevation, and they flag magnitudes above the stored limit.
 * The topic set lists the repository, location, category, limit and time keys whose changes affect
 * this content.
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

import app.core.ColorUtil;
import app.core.EventBus;
import app.core.EventBus.Topic;
import app.core.Settings;
import app.core.Theme;

import com.drabemex.base.App;
import com.drabemex.observable_keys.CometRepository;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.proto.Comet;
import com.drabemex.viewer_pro.R;

import orbit.GroundStation;
import orbit.PositionProvider;
import orbit.StationEvent;
import orbit.Vector3;

import androidx.core.content.ContextCompat;

import java.net.URI;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CometList extends RowList {
    /**
     * Shared by every instance, since these dependencies do not change with the range.
     */
    public final static Set<Topic> keys = EventBus.topicSetOf(CometRepository.instance, LocationTracker.instance,
        Settings.displayCategories, Settings.visibleCategories, Settings.magLimitComets, TimeKey.TERTIARY);

    public CometList(long start, long end) {
        List<Comet> comets = CometRepository.instance.comets;
        items.ensureCapacity(comets.size());
        GroundStation observer = LocationTracker.currentObserver();

        Context context = App.getContext();
        // Loads the shared preferences on first use. With no context and nothing stored, the limit
        // falls back to 5.0.
        if (Settings.Setting.preferences == null && context != null)
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        SharedPreferences preferences = Settings.Setting.preferences;
        double mag_limit = preferences != null ? preferences.getFloat("mag_limit_comets", 5.0f) : 5.0f;
        for (int i = 0; i < comets.size(); i++) {
            Comet comet = comets.get(i);
            // A NaN limit admits every comet, because any comparison with NaN is false. Otherwise
            // a comet at magnitude 4.2 passes a limit of 5.0 and one at 6.1 is skipped.
            if (comet.current_magnitude <= mag_limit || Double.isNaN(mag_limit)) {
                List<StationEvent> passes = observer.getVisibility(start, end, new CometPosition(comet), 0, true);
                StationEvent rise = null, set = null, peak = null;

                // If a code repeats, the last event with that code wins. Rise and set can stay
                // null, and only a peak is needed for a row.
                for (StationEvent event : passes) {
                    if (event.code == 1) rise = event;
                    if (event.code == 2) set = event;
                    if (event.code == 15) peak = event;
                }

                if (peak != null) {
                    CometRow row = new CometRow(rise, peak, set);
                    items.add(row);
                }
            }
        }
    }

    @Override
    public Set<Topic> getTopics() {
        return keys;
    }

    /**
     * Gives the comet's stored right ascension and declination as a direction. The time argument
     * is ignored, so the comet is treated as fixed on the sky for the whole range.
     */
    public static class CometPosition implements PositionProvider {
        public final Comet comet;

        public CometPosition(Comet comet) {
            this.comet = comet;
        }

        @Override
        public Vector3 positionAt(long time) {
            // right ascension is in hours, declination in degrees; only the direction matters
            double ra = comet.right_ascension * 0.2617993877991494, dec = comet.declination * 0.017453292519943295;
            double x = Math.cos(ra) * Math.cos(dec), y = Math.sin(ra) * Math.cos(dec), z = Math.sin(dec);

            // scale the unit vector to one light year
            return new Vector3(x * 9.460730472580799E12, y * 9.460730472580799E12, z * 9.460730472580799E12);
        }
    }

    public static class CometRow extends ListItem {
        public final StationEvent rise, peak, set;

        public CometRow(StationEvent rise, StationEvent peak, StationEvent set) {
            super(peak.timestampMillis);
            this.rise = rise;
            this.peak = peak;
            this.set = set;
        }

        @Override
        public void bindView(ViewGroup parent, View view) {
            Context ctx = view.getContext();

            ImageView iconView = (ImageView) view.findViewById(R.id.iconView);
            iconView.setImageResource(R.drawable.l_comet);
            // The cast relies on peak.satellite being the CometPosition passed to getVisibility in
            // the list constructor.
            Comet comet = ((CometPosition) peak.satellite).comet;
            double magnitude = comet.current_magnitude;
            int color = ColorUtil.colorForMagnitude((float) magnitude);
            iconView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            TextView nameView = (TextView) view.findViewById(R.id.nameView);
            nameView.setText(comet.name);

            DateFormat timeFormat = Theme.getInstance().timeFormat;

            TextView timeView = (TextView) view.findViewById(R.id.timeView);
            timeView.setText(timeFormat.format(peak.timestampMillis));

            TextView durationView = (TextView) view.findViewById(R.id.durationView);
            // When only one end is known, the other side stays blank; a missing set gives
            // "21:40–".
            if (rise != null || set != null) {
                timeFormat = Theme.getInstance().timeFormat;
                String riseTime = rise == null ? "" : timeFormat.format(rise.timestampMillis);
                String setTime = set == null ? "" : timeFormat.format(set.timestampMillis);
                String text = String.format("%s\u2013%s", riseTime, setTime);
                durationView.setText(text);
            } else
                durationView.setText(ctx.getString(R.string.list_doesnt_set));

            Locale locale = Locale.getDefault();
            String magLabel = ctx.getString(R.string.magnitude);
            String elevationLabel = ctx.getString(R.string.elevation);

            TextView elevationView = (TextView) view.findViewById(R.id.elevationView);
            // peakElevation is in radians, so 0.5 rad becomes 29°.
            int elevation = (int) Math.round(Math.toDegrees(peak.peakElevation));

            Context appContext = App.getContext();
            if (Settings.Setting.preferences == null && appContext != null)
                Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            SharedPreferences preferences = Settings.Setting.preferences;
            // The constructor already filtered on this limit. The warning colour therefore appears
            // only when the stored limit or the comet's magnitude changes after the list was
            // built, and a NaN limit never triggers it.
            if (magnitude > (preferences != null ? preferences.getFloat("mag_limit_comets", 5.0f) : 5.0f)) {
                // The alpha byte is masked off because the span colour takes six hex digits;
                // 0xFFCC3300 becomes CC3300.
                int warningRgb = ContextCompat.getColor(ctx, R.color.warningSecondary) & 0xFFFFFF;
                String htmlString = String.format(locale, "%s %d°; <span style=\"color: 0x%06X\">%s %.01f</span>",
                    elevationLabel, elevation, warningRgb, magLabel, magnitude);
                CharSequence formatted = Html.fromHtml(htmlString);
                elevationView.setText(formatted);
            } else {
                String text = String.format(locale, "%s %d°; %s %.01f", elevationLabel, elevation, magLabel, magnitude);
                elevationView.setText(text);
            }
        }

        @Override
        public URI getUri() {
            return NavigationKey.create("#");
        }

        @Override
        public boolean isActiveAt(long time) {
            // Measured from rise, or from the peak when there is no rise. Any earlier time is
            // active as well, since the difference is then negative.
            long diff = time - (rise == null ? peak : rise).timestampMillis;
            // ten minutes
            return diff < 600000L;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CometRow)) return false;
            CometRow other = (CometRow) o;
            // Rows compare by the comet's position provider, so rows built for equal providers are
            // equal. hashCode uses the same field to stay consistent.
            return peak.satellite.equals(other.peak.satellite);
        }

        @Override
        public int hashCode() {
            return peak.satellite.hashCode() - 1049105302;
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_pass;
        }
    }
}
