/*
 * Defines which list contents are shown for a navigation URI and the time range they cover.
 * rangeStart and rangeEnd derive the window from the shared time key. forUri picks child lists by
 * the URI host and merges them into one time-sorted MergedList for every host except satellites.
 * Subclasses supply items by index and a size.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppLog;
import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import com.drabemex.base.App;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.TimeKey;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Backing store for list view adapters.
 */
public abstract class ListContent implements EventBus.Topical {
	/**
	 * @return end timestamp of the data range
	 */
	public static long rangeEnd(URI navigationContext) {
		// The events host spans two days past the noon anchor, and every other host spans four.
		int days = "events".equals(navigationContext == null ? "" : navigationContext.getHost()) ? 2 : 4;

		Calendar calendar = Calendar.getInstance();
		synchronized (calendar) {
			calendar.setTimeInMillis(TimeKey.TERTIARY.getTimestamp());

			// Before noon, the window is measured from the previous noon. With two days, 09:00
			// ends at noon of the next day and 15:00 ends at noon two days on.
			if (calendar.get(Calendar.HOUR_OF_DAY) < 12)
				calendar.add(Calendar.DAY_OF_MONTH, -1);

			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.add(Calendar.DAY_OF_MONTH, days);
			return calendar.getTimeInMillis();
		}
	}

	public static long rangeStart() {
		Calendar calendar = Calendar.getInstance();
		synchronized (calendar) {
			calendar.setTimeInMillis(TimeKey.TERTIARY.getTimestamp());
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Truncates to the hour and steps back one hour, so 14:37 becomes 13:00.
			calendar.add(Calendar.HOUR_OF_DAY, -1);
			return calendar.getTimeInMillis();
		}
	}

	public static ListContent forUri(URI navigationContext, long start, long end) {
		ListContent[] children;

		DateFormat format = Theme.getInstance().dateTimeFormat;
		AppLog.verbose("ListContent.forURI " + navigationContext + " " + format.format(start) + " - " + format.format(end));

		switch (navigationContext == null ? "" : navigationContext.getHost()) {
		case "events":
			List<ListContent> contentList = new ArrayList<>(6);
			contentList.add(new WarningRows());
			contentList.add(new DateList(start, end));
			contentList.add(new EventList(start, end));

			boolean planets, actives;
			int categories = NavigationKey.getVisibleCategories();
			planets = (categories & 0x20) != 0;
			// Each flag tests its own bit mask of the visible categories. Comets are added
			// regardless of the categories.
			actives = (categories & 0x5d) != 0;
			boolean flares = (categories & 4) != 0;

			if (planets)
				contentList.add(new PlanetList(start, end));
			if (actives) {
				int[] noSatellites = new int[0];
				Context context = App.getContext();
				if (Settings.Setting.preferences == null && context != null)
					Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
				SharedPreferences preferences = Settings.Setting.preferences;
				// The preference falls back to 3.5 when nothing is stored or no context exists.
				float magLimit = preferences != null ? preferences.getFloat("mag_limit", 3.5f) : 3.5f;
				contentList.add(new PassList(start, end, noSatellites, categories, magLimit, NavigationKey.getTextFilter()));
			}
			if (flares)
				contentList.add(new FlareList(start, end));
			contentList.add(new CometList(start, end));

			children = contentList.toArray(new ListContent[0]);
			break;

		case "passes":
			int[] noradIds = NavigationKey.getSatelliteIds(navigationContext);
			categories = NavigationKey.getVisibleCategories();
			int mainCategory = 0;

			// The radio satellite URI replaces the visible categories with the single mask 8.
			if (navigationContext.equals(NavigationKey.RADIOSATS)) {
				categories = 8;
			}

			for (int id : noradIds) {
				Satellite satellite = SatelliteCache.getSatellite(id);
				if (satellite != null) {
					int category = satellite.category;
					// Category 2 maps to kind 4, 5 to 3 and 12 to 1. Any other category maps to 6
					// for a Starlink name and to 2 otherwise. Kind 1 sets the value 1, and every
					// other kind sets 1 << kind, so category 5 sets 8.
					int kind = category != 2
							? category != 5 ? category != 12 ? Satellite.isStarlink(satellite.name) ? 6 : 2 : 1 : 3 : 4;
					mainCategory |= kind == 1 ? 1 : 1 << kind;
				}
			}
			children = new ListContent[] {
				new DateList(start, end),
				new PassList(start, end, noradIds, mainCategory | categories, Float.NaN, ""),
			};
			break;

		case "satellites":
			// Returned directly, without date rows or merging.
			return new SatelliteList();

		case "radiosats":
			children = new ListContent[] {
				new DateList(start, end),
				new PassList(start, end, new int[0], 8, Float.NaN, NavigationKey.getTextFilter())
			};
			break;

		default:
			children = new ListContent[] {
				new WarningRows(),
				new WelcomeRows(App.twoPane ? WelcomeRows.trimmedRows : WelcomeRows.allRows)
			};
			break;
		}

		return new MergedList(start, end, children);
	}

	public abstract ListItem getItem(int index);
	public abstract int size();
}
