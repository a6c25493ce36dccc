/*
 * Shows satellite passes for the current observer. The constructor builds a PassesKey for the time
 * range and filters, and getItem turns each computed Pass into a PassItem on first request,
 * caching it through setItem. Positions past the computed passes return a message row, either that
 * passes are still being calculated or that none were found, and size() reserves a position for
 * it. PassItem fills a row_pass or row_pass_radio layout, chosen per pass from the visible
 * categories and the navigation state, and stops being active five minutes after its set or
 * visible event.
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
import com.drabemex.observable_keys.PassesKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import androidx.core.content.ContextCompat;
import app.core.ColorUtil;
import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;
import orbit.GroundStation;
import orbit.Pass;
import orbit.SatellitePass;
import orbit.TimedEvent;

import java.net.URI;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Set;

/** List of satellite passes for the current observer and a time range.
 */
public class PassList extends RowList {
    /**
     * These are the topics the list reports through getTopics: the pass key itself, the display,
     * filter, magnitude, elevation and radio settings, the satellite cache, the location tracker
     * and the time key.
     */
    public final Set<EventBus.Topic> keys;

    /**
     * Draws a list of satellite passes.
     *
     * @param startTime Start time [millis]
     */
    public PassList(long startTime, long endExclusive, int[] selectedSatellites, int categories,
                    float magLimit, String textFilter) {
        // The observer is read once here, so a later location change does not alter this
        // PassesKey.
        GroundStation observer = LocationTracker.currentObserver();
        this.passes = new PassesKey(observer, startTime, endExclusive, categories, magLimit,
                textFilter, selectedSatellites, false);

        alwaysShowOne = true;
        keys = EventBus.topicSetOf(passes, Settings.displayCategories, Settings.displayTextFilter,
                Settings.visibleCategories, Settings.textFilter, Settings.minElevation,
                Settings.magLimit, Settings.issAsRadiosat,
                SatelliteCache.INSTANCE, LocationTracker.instance, TimeKey.TERTIARY);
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

    @Override
    public ListItem getItem(int position) {
        // A position counts as cached only when it lies within super.size() and its slot already
        // holds an item, because slots are filled lazily.
        boolean haveCachedItem = position < super.size() && this.items.get(position) != null;
        if (haveCachedItem) {
            return this.items.get(position);
        } else if (position < passes.getPasses().length) {
            Pass pass = passes.getPasses()[position];
            // A pass uses the radio layout if its satellite is shown for the visible categories,
            // or if the current navigation target is RADIOSATS whatever the category.
            boolean radiosat = Satellite.shouldShow(pass.satellite, NavigationKey.getVisibleCategories()) ||
                    NavigationKey.currentOrMain().equals(NavigationKey.RADIOSATS);

            long sortKey = 0;
            // Radio rows take their sort key from findBestEvent and other rows from
            // findBrightestEvent. A pass with neither event gets sort key 0, which places it
            // before every timed row under ListItem ordering.
            TimedEvent bestEvent = radiosat ? pass.findBestEvent() : pass.findBrightestEvent();
            if (bestEvent != null) {
                sortKey = bestEvent.timestampMillis;
            }

            PassItem item = new PassItem(pass, sortKey, radiosat);
            setItem(position, item);
            return item;
        } else {
            // Message rows are not cached, so each call checks isCalculating again and the text
            // switches from calculating to empty once the calculation ends. Their sort key of
            // Long.MAX_VALUE puts them after every pass.
            if (this.passes.isCalculating()) {
                // Still loading
                return new WelcomeRows.WelcomeRow(Long.MAX_VALUE,
                        NavigationKey.create("#"), R.string.list_calculating_passes);
            } else {
                // No passes in time range
                return new WelcomeRows.WelcomeRow(Long.MAX_VALUE,
                        NavigationKey.create("#"), R.string.list_empty_passes);
            }
        }
    }

    @Override
    public int size() {
        // When isCalculating() is true, one extra position is counted for the message row. For example,
        // 3 passes give a size of 4, and position 3 is the message row.
        int itemCount = passes.getPasses().length;
        if (passes.isCalculating()) {
            itemCount++;
        }
        // With no passes and isCalculating() false, the count would be 0. This still yields one row, so
        // the message always shows.
        if (alwaysShowOne) {
            itemCount = Math.max(itemCount, 1);
        }
        // Reserves capacity for the reported count before getItem starts filling slots.
        this.items.ensureCapacity(itemCount);
        return itemCount;
    }

    /**
     * Assigned only in the constructor, where it is set to true.
     */
    public final boolean alwaysShowOne;

    /**
     * Holds the computed passes and the isCalculating flag that getItem and size consult.
     */
    public final PassesKey passes;

    /**
     * One row per pass. Equality and hashCode follow the Pass alone, so two items for the same
     * pass are equal whatever their sort key or layout.
     */
    public static class PassItem extends ListItem {
        /**
         * Keeps the low 24 RGB bits of the theme's night text color and sets the alpha byte to
         * 0x80, giving a half-transparent tint. It is computed once, when the class loads.
         */
        public static final int highlightColor = 0x80000000 |
                (Theme.getInstance().nightTextColor & 0xFFFFFF);
        public final Pass pass;
        public final boolean useRadioLayout;

        public PassItem(Pass pass, long sortKey, boolean useRadioLayout) {
            super(sortKey);
            this.pass = pass;
            this.useRadioLayout = useRadioLayout;
        }

        @Override
        public int getLayoutId() {
            return useRadioLayout ? R.layout.row_pass_radio : R.layout.row_pass;
        }

        @Override
        public void bindView(ViewGroup parent, View v) {
            Context context = v.getContext();
            // Display data comes from SatelliteCache by catalog number, so the name, icon,
            // visibility and links reflect the cached entry.
            Satellite match = SatelliteCache.getSatellite(pass.satellite.catalogNumber);

            // Only the pass equal to the current satellite state's pass is tinted. Every other row
            // gets 0, a fully transparent background, so a recycled row loses an old tint.
            int bgColor = pass.equals(SatelliteStateCache.getState().pass) ? highlightColor : 0;
            v.setBackgroundColor(bgColor);

            // Icon and name
            ImageView iconView = (ImageView) v.findViewById(R.id.iconView);
            int icon = match.getIconRes();
            iconView.setImageResource(icon);
            // The same adjusted magnitude drives the icon tint and the magnitude text below.
            float mag = Satellite.applyMagnitudeLimit(pass.brightestMagnitude, useRadioLayout);
            iconView.setColorFilter(ColorUtil.colorForMagnitude(mag), PorterDuff.Mode.MULTIPLY);

            TextView nameView = (TextView) v.findViewById(R.id.nameView);
            nameView.setText(match.displayName);

            DateFormat timeFormat = Theme.getInstance().timeFormat;
            // This picks the same event as PassList.getItem, so the time shown is the row's sort
            // key.
            SatellitePass bestEvent = useRadioLayout
                    ? pass.findBestEvent() : pass.findBrightestEvent();
            if (bestEvent != null) {
                TextView timeView = (TextView) v.findViewById(R.id.timeView);
                timeView.setText(timeFormat.format(bestEvent.timestampMillis));
            }

            TimedEvent riseEvent;
            TimedEvent setEvent;
            // Radio rows span the rise to the set event, and other rows span the findEarlyEvent to
            // the findVisibleEvent times. A missing event leaves its side blank, so a row with
            // only an end time shows "–21:05".
            if (useRadioLayout) {
                riseEvent = pass.findRiseEvent();
                setEvent = pass.findSetEvent();
            } else {
                riseEvent = pass.findEarlyEvent();
                setEvent = pass.findVisibleEvent();
            }
            String riseTime = riseEvent != null
                    ? timeFormat.format(riseEvent.timestampMillis) : "";
            String setTime = setEvent != null
                    ? timeFormat.format(setEvent.timestampMillis) : "";
            TextView durationView = (TextView) v.findViewById(R.id.durationView);
            durationView.setText(String.format("%s–%s", riseTime, setTime));

            if (bestEvent != null) {
                Locale l = Locale.getDefault();
                String magnitudeLabel = context.getString(R.string.magnitude);
                String elevationLabel = context.getString(R.string.elevation);

                TextView elevationView = (TextView) v.findViewById(R.id.elevationView);
                final int elevationDegrees = (int) Math.round(Math.toDegrees(
                        bestEvent.elevation));

                // Only visible satellites are checked against the mag_limit preference, which
                // defaults to 3.5. For example, magnitude 4.2 against 3.5 sets aboveMagLimit and
                // the magnitude is drawn in the warning color, while 2.0 falls through to plain
                // text.
                boolean aboveMagLimit = false;
                if (match.visible) {
                    Context appContext = App.getContext();
                    // Loads the "main_settings" preferences on first use. If there is no app
                    // context yet, prefs stays null and the 3.5 default applies.
                    if (Settings.Setting.preferences == null && appContext != null) {
                        Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
                    }
                    SharedPreferences prefs = Settings.Setting.preferences;
                    aboveMagLimit = mag > (prefs != null ? prefs.getFloat("mag_limit", 3.5F) : 3.5F);
                }
                // A NaN magnitude fails this test, and NaN > limit is also false, so such rows
                // show elevation only.
                final boolean showMagnitude = match.visible && !Float.isNaN(mag);
                if (aboveMagLimit) {
                    // Masking drops the alpha byte so %06X prints exactly six hex digits; for
                    // example, 0xFFFF8800 becomes FF8800.
                    final int magnitudeColor = 0xFFFFFF & ContextCompat.getColor(context,
                            R.color.warningSecondary);
                    elevationView.setText(Html.fromHtml(String.format(l,
                            "%s %d°; <span style=\"color: 0x%06X\">%s %.01f</span>",
                            elevationLabel, elevationDegrees, magnitudeColor,
                            magnitudeLabel, mag)));
                } else if (showMagnitude) {
                    elevationView.setText(String.format(l,
                            "%s %d°; %s %.01f", elevationLabel, elevationDegrees,
                            magnitudeLabel, mag));
                } else {
                    elevationView.setText(String.format(l, "%s %d°", elevationLabel,
                            elevationDegrees));
                }
            }

            // The radio layout lists uplink and downlink
            if (useRadioLayout) {
                final StringBuilder linkText = new StringBuilder();
                if (!match.uplink.isEmpty()) {
                    linkText.append(context.getString(R.string.list_uplink));
                    linkText.append(": ");
                    linkText.append(match.uplink);
                }
                // The separator is added only when both links are present. A satellite with one
                // link shows it alone, and one with none shows an empty line.
                if (!match.uplink.isEmpty() && !match.downlink.isEmpty()) {
                    linkText.append("; ");
                }
                if (!match.downlink.isEmpty()) {
                    linkText.append(context.getString(R.string.list_downlink));
                    linkText.append(": ");
                    linkText.append(match.downlink);
                }
                final TextView linkView = (TextView) v.findViewById(R.id.linkView);
                linkView.setText(linkText.toString());
            }
        }

        @Override
        public boolean isActiveAt(long time) {
            TimedEvent setEvent;
            if (useRadioLayout) {
                setEvent = pass.findSetEvent();
            } else {
                setEvent = pass.findVisibleEvent();
            }
            // The row stays active until 300,000 ms after the set or visible event, or after
            // sortKey if that event is missing. For example, a set at 1,000,000 ms is still active
            // at 1,250,000 (difference 250,000) and inactive at 1,300,000. A future pass gives a
            // negative difference and stays active.
            return (time - (setEvent == null ? sortKey : setEvent.timestampMillis)) < 5 * 60000;
        }

        @Override
        public URI getUri() {
            // A tap on this row navigates to the pass key built from the pass.
            return NavigationKey.toPassKey(pass);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (other instanceof PassItem) {
                PassItem otherItem = (PassItem) other;
                return this.pass.equals(otherItem.pass);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return pass.hashCode() + 1033475484;
        }
    }
}
