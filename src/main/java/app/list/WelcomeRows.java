/*
 * Supplies the welcome screen list. A WelcomeRows wraps one of two fixed row lists and serves
 * positions straight from it: allRows has a hero header and five navigation rows, trimmedRows has
 * four navigation rows. WelcomeRow binds a text label with an optional tinted icon and reports its
 * navigation URI. HeroRow sizes itself from the list height, applies theme colors and shows the
 * current location, and tapping it opens location settings.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.EventBus;
import app.core.Settings;
import app.core.Theme;
import com.drabemex.base.App;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.viewer_pro.R;
import androidx.appcompat.content.res.AppCompatResources;
import orbit.GroundStation;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WelcomeRows extends ListContent {
	public static final Set<EventBus.Topic> requiredKeys = EventBus.topicSetOf(
			Settings.locationMode,
			LocationTracker.instance);

	/**
	 * The list is kept as passed, not copied. size and getItem index it directly, so a position
	 * beyond its end throws.
	 */
	public final List<ListItem> rows;

	/**
	 * The hero row has the smallest possible sort key; the others use 0 to 4. trimmedRows drops
	 * the hero and cyralix rows.
	 */
	public static final List<ListItem> allRows = Collections.unmodifiableList(Arrays.asList(
			new HeroRow(),
			new WelcomeRow(0, NavigationKey.CYRALIX, R.string.welcome_cyralix, R.drawable.ic_cyralix),
			new WelcomeRow(1, NavigationKey.EVENTS, R.string.welcome_events, R.drawable.ic_events),
			new WelcomeRow(2, NavigationKey.PASSES, R.string.welcome_iss, R.drawable.ic_iss),
			new WelcomeRow(3, NavigationKey.RADIOSATS, R.string.welcome_radiosats, R.drawable.ic_radiosat),
			new WelcomeRow(4, NavigationKey.SATELLITES, R.string.welcome_satellites, R.drawable.ic_search)));

	/**
	 * Holds the same four rows as the last four of allRows, built as separate instances.
	 */
	public static final List<ListItem> trimmedRows = Collections.unmodifiableList(Arrays.asList(
			new WelcomeRow(1, NavigationKey.EVENTS, R.string.welcome_events, R.drawable.ic_events),
			new WelcomeRow(2, NavigationKey.PASSES, R.string.welcome_iss, R.drawable.ic_iss),
			new WelcomeRow(3, NavigationKey.RADIOSATS, R.string.welcome_radiosats, R.drawable.ic_radiosat),
			new WelcomeRow(4, NavigationKey.SATELLITES, R.string.welcome_satellites, R.drawable.ic_search)));

	public WelcomeRows(List<ListItem> rows) {
		this.rows = rows;
	}

	@Override
	public Set<EventBus.Topic> getTopics() {
		return requiredKeys;
	}

	@Override
	public ListItem getItem(int pos) {
		return rows.get(pos);
	}

	@Override
	public int size() {
		return rows.size();
	}

	public static class WelcomeRow extends ListItem {
		public final int textRes;
		public final int iconRes;
		public final URI uri;

		/**
		 * Creates a row with no icon; -1 marks that case, and bindView then skips the drawable.
		 */
		public WelcomeRow(long sortKey, URI uri, int textRes) {
			this(sortKey, uri, textRes, -1);
		}

		public WelcomeRow(long sortKey, URI uri, int textRes, int drawableRes) {
			super(sortKey);
			this.textRes = textRes;
			this.iconRes = drawableRes;
			this.uri = uri;
		}

		@Override
		public int getLayoutId() {
			return R.layout.row_welcome;
		}

		@Override
		public URI getUri() {
			return uri;
		}

		@Override
		public void bindView(ViewGroup listView, View view) {
			final Context context = view.getContext();
			// The row's layout root must itself be a TextView, because the cast takes the whole
			// view.
			final TextView textView = (TextView) view;

			textView.setText(context.getString(textRes));
			Drawable icon = iconRes != -1 ? AppCompatResources.getDrawable(context, iconRes) : null;
			if (icon != null) {
				// Theme mode 2 tints the icon by multiplying it with the text's default color.
				// Other modes clear any filter, so the icon shows its own colors.
				if (Theme.getThemeMode() == 2) {
					icon.setColorFilter(textView.getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
				} else {
					icon.setColorFilter(null);
				}
				// The icon is drawn to the left of the text at its intrinsic size. With no icon,
				// the compound drawables are left as they were.
				textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
		}
	}

	public static class HeroRow extends ListItem {
		public HeroRow() {
			// Long.MIN_VALUE gives the hero a sort key below every other row.
			super(Long.MIN_VALUE);
		}

		@Override
		public int getLayoutId() {
			return R.layout.row_hero;
		}

		@Override
		public URI getUri() {
			return NavigationKey.create("#");
		}

		@Override
		public void bindView(ViewGroup listView, View view) {
			final Context context = view.getContext();
			final Theme theme = Theme.getInstance();
			// Keeps the RGB of the primary text color and sets alpha to 0x80, so 0xFF202020
			// becomes 0x80202020, drawn half transparent.
			final int heroTextColor = 0x80 << 24 | (theme.textColorPrimary & 0x00ffffff);
			final ImageView iconView = view.findViewById(R.id.iconView);
			iconView.setColorFilter(heroTextColor, PorterDuff.Mode.MULTIPLY);
			final ImageView image = view.findViewById(R.id.imageView);

			// Resize based on layout. The layout's own height is kept at the first bind, so a view
			// bound again does not grow from the height set below.
			if (view.getTag() == null) view.setTag(view.getLayoutParams().height);
			// The unit row height is the saved layout height plus scaledDensity truncated to an
			// int.
			final int itemHeight = (Integer) view.getTag() + (int) Theme.getInstance().scaledDensity;
			final int other = (allRows.size() - 1) * itemHeight;
			// The hero gets the space left after allRows.size() - 1 other rows, clamped to between
			// one and two row heights. With rows of 100 and a list of 700 it gets 200, and with a
			// list of 560 it gets 100. An unmeasured list reports 0, which gives the minimum.
			final int full = (listView.getMeasuredHeight() - other);
			final int wantedHeight = Math.min(Math.max(full, itemHeight), itemHeight * 2);
			view.getLayoutParams().height = wantedHeight;

			// Theme mode 2 also tints the image and the label with the full primary color, unlike
			// the half-alpha icon.
			if (Theme.getThemeMode() == 2) {
				final ImageView labelView = view.findViewById(R.id.labelView);
				image.setColorFilter(theme.textColorPrimary, PorterDuff.Mode.MULTIPLY);
				labelView.setColorFilter(theme.textColorPrimary, PorterDuff.Mode.MULTIPLY);
			}

			// Apply theme to location TextView and click listener
			final TextView locationView = view.findViewById(R.id.locationView);
			locationView.setTextColor(heroTextColor);
			// The icon and the location text share one listener, which opens
			// LocationSettingsActivity.
			final NavigationClickListener listener = new NavigationClickListener(context, 0);
			iconView.setOnClickListener(listener);
			locationView.setOnClickListener(listener);

			// Present current location
			final GroundStation station = LocationTracker.currentObserver();
			final Context appContext = App.getContext();
			if (Settings.Setting.preferences == null && appContext != null) {
				Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
			}
			final SharedPreferences prefs = Settings.Setting.preferences;
			final String text;
			// A location_mode of 0, or no preferences at all, shows the GPS label instead of a
			// place.
			if ((prefs != null ? prefs.getInt("location_mode", 0) : 0) == 0) {
				text = context.getString(R.string.settings_location_mode_gps);
			} else if (station.label != null && !station.label.isEmpty()) {
				text = station.label;
			} else if (station.name != null && !station.name.isEmpty()) {
				// A name equal to the unknown-location string is replaced by the dialog title.
				if (station.name.equals(context.getString(R.string.dialog_location_unknown))) {
					text = context.getString(R.string.dialog_location_title);
				} else {
					text = station.name;
				}
			} else {
				// Locale.US keeps '.' as the decimal separator, and three decimals give text such
				// as "12.345 -6.789".
				String locationText = String.format(Locale.US, "%.03f %.03f",
						station.getLatitudeDegrees(),
						station.getLongitudeDegrees());
				text = locationText.substring(0, Math.min(1000, locationText.length()));
			}

			locationView.setText(text);
		}
	}
}
