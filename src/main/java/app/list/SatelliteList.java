/*
 * Lists cached satellites for the chosen category mask, in name order ignoring case. The
 * constructor picks the mask from preferences, filters SatelliteCache once and sorts the result.
 * getItem then wraps the satellite at a position in a new SatelliteItem on every call. Each item
 * fills a standard or custom row, tints its icon by magnitude, wires an edit button on custom
 * satellites, and links to that satellite's pass list.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabemex.base.App;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.viewer_pro.R;

import app.core.ColorUtil;
import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** List of satellites, filtered by category and sorted by name.
 */
public class SatelliteList extends ListContent {
    /**
     * These topics are returned by getTopics for every instance.
     */
    public static final Set<EventBus.Topic> keys = EventBus.topicSetOf(SatelliteCache.INSTANCE,
            Settings.displayCategories, Settings.displayTextFilter,
            Settings.visibleCategories,
            Settings.textFilter);
    public final List<Satellite> satellites;

    public SatelliteList() {
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        // Bit mask of satellite categories to show
        int satFlags;
        // When display_categories is off or preferences are unavailable, the fixed mask 93 is
        // used. When it is on, the stored visible_categories mask is read, defaulting to 85.
        if (prefs != null ? prefs.getBoolean("display_categories", false) : false) {
            Context appContext = App.getContext();
            if (Settings.Setting.preferences == null && appContext != null) {
                Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences visiblePrefs = Settings.Setting.preferences;
            satFlags = 85;
            if (visiblePrefs != null) {
                satFlags = visiblePrefs.getInt("visible_categories", 85);
            }
        } else {
            satFlags = 93;
        }
        // The list is fixed at construction, so cache or setting changes need a new SatelliteList.
        List<Satellite> filteredSatellites = SatelliteCache.filterSatellites(satFlags);

        // Names that differ only in case compare equal, and Collections.sort is stable, so such
        // satellites keep their filtered order.
        Collections.sort(filteredSatellites, SortComparator.byName);
        this.satellites = filteredSatellites;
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
        // Items are not cached: each call creates a new SatelliteItem whose sort key is its
        // position, so ListItem ordering repeats the name order.
        return new SatelliteItem(position, satellites.get(position));
    }

    @Override
    public int size() {
        return satellites.size();
    }

    public static class SatelliteItem extends ListItem {

        public final Satellite satellite;

        public SatelliteItem(int position, Satellite satellite) {
            super(position);
            this.satellite = satellite;
        }

        @Override
        public int getLayoutId() {
            // Custom satellites use their own layout, which must contain editIconView for
            // bindView.
            return satellite.custom ? R.layout.row_satellite_custom : R.layout.row_satellite;
        }

        @Override
        public void bindView(ViewGroup parent, View v) {
            Context context = v.getContext();
            TextView nameView = (TextView) v.findViewById(R.id.nameView);
            nameView.setText(satellite.displayName);

            TextView idView = (TextView) v.findViewById(R.id.idView);
            String idString = context.getString(R.string.list_norad_id, satellite.satId);
            idView.setText(idString);

            ImageView iconView = (ImageView) v.findViewById(R.id.iconView);
            int icon = satellite.getIconRes();
            iconView.setImageResource(icon);
            // Visibility is checked against the current visible categories at bind time, and it
            // decides how applyMagnitudeLimit treats maxMagnitude before the icon is tinted.
            boolean visible = satellite.isVisibleWithFlags(NavigationKey.getVisibleCategories());
            float mag = Satellite.applyMagnitudeLimit(satellite.maxMagnitude, visible);
            iconView.setColorFilter(ColorUtil.colorForMagnitude(mag), PorterDuff.Mode.MULTIPLY);
            // Only custom rows get the edit listener. It carries this item, so a tap opens the
            // editor for this satellite.
            if (satellite.custom) {
                ImageView editIconView = (ImageView) v.findViewById(R.id.editIconView);
                editIconView.setOnClickListener(new EditSatelliteClickListener(this, context));
            }
        }

        @Override
        public URI getUri() {
            return NavigationKey.create(new StringBuilder("list://passes?sat=")
                    .append(satellite.satId)
                    .toString());
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (other instanceof SatelliteItem) {
                SatelliteItem otherItem = (SatelliteItem) other;
                // Equality and hashCode follow the satellite only, not the position.
                return this.satellite.equals(otherItem.satellite);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return satellite.hashCode() - 1251703054;
        }

        @Override
        public String toString() {
            return satellite.displayName + " " + satellite.satId;
        }
    }
}
