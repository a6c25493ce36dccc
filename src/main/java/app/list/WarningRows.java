/*
 * Supplies the warning rows at the top of the list. size counts how many warnings apply, getItem
 * builds the row for a position, and each WarningRow fills its views and click target from the
 * current status. There are two warnings: missing location (kind 1) and outdated or unavailable
 * satellite data (kind 2). size and getItem both read live state on each call, so they match only
 * while that state stays the same between the calls.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.EventBus;
import app.core.Settings;
import com.drabemex.base.App;
import com.drabemex.observable_keys.CometDataStatusTracker;
import com.drabemex.observable_keys.GpsProviderMonitor;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.NetworkState;
import com.drabemex.viewer_pro.R;

import java.net.URI;
import java.util.Set;

public class WarningRows extends ListContent {
	public static final Set<EventBus.Topic> requiredKeys = EventBus.topicSetOf(
			Settings.locationMode,
			GpsProviderMonitor.instance,
			CometDataStatusTracker.instance,
			NetworkState.INSTANCE,
			Settings.visibleCategories);

	@Override
	public Set<EventBus.Topic> getTopics() {
		return requiredKeys;
	}

	@Override
	public ListItem getItem(int pos) {
		if (pos == 0) {
			// When data is unavailable, the data warning takes position 0 and the location warning
			// position 1. When only the location warning applies, position 0 is that warning. The
			// data row's sort key of -3 is below the location row's -2.
			return isDataUnavailable() ? new WarningRow(2, -3L) : new WarningRow(1, -2L);
		} else {
			return new WarningRow(1, -2L);
		}
	}

	public final boolean isDataUnavailable() {
		// Status ordinals 2 and 3 are the two that bindView shows as outdated and unavailable
		// data.
		final int status = CometDataStatusTracker.getStatus().ordinal();
		return status == 2 || status == 3;
	}

	@Override
	public int size() {
		// GPS state is computed once and then kept in the topic cache
		EventBus.ObservableValue gpsTopic = GpsProviderMonitor.instance;
		// GPS state is read from the topic's value. If no value is set yet, it is queried once and
		// written straight into the shared value map.
		Boolean gpsEnabled = (Boolean) gpsTopic.getValue();
		if (gpsEnabled == null) {
			gpsEnabled = GpsProviderMonitor.isGpsEnabled();
			EventBus.ObservableValue.values.put(gpsTopic, gpsEnabled);
		}
		int result = 0;
		boolean isLocationAvailable = gpsEnabled;
		// With GPS off, location still counts as available when the stored location_mode is
		// non-zero. The preferences are opened lazily here, and if there is no context the mode is
		// taken as 0.
		if (!isLocationAvailable) {
			Context context = App.getContext();
			if (Settings.Setting.preferences == null && context != null) {
				Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
			}
			SharedPreferences prefs = Settings.Setting.preferences;
			isLocationAvailable = (prefs != null ? prefs.getInt("location_mode", 0) : 0) != 0;
		}
		if (!isLocationAvailable) {
			result++;
		}
		if (isDataUnavailable()) {
			result++;
		}
		// The result ranges from 0 to 2. For example, GPS off, mode 0 and status ordinal 3 give 2.
		return result;
	}

	public static class WarningRow extends ListItem {
		public final int kind;

		public WarningRow(int kind, long sortKey) {
			super(sortKey);
			this.kind = kind;
		}

		@Override
		public int getLayoutId() {
			return R.layout.row_warning;
		}

		@Override
		public URI getUri() {
			return NavigationKey.create("#");
		}

		@Override
		public void bindView(ViewGroup listView, View view) {
			final Context context = view.getContext();
			if (kind == 1) {
				final TextView summaryView = view.findViewById(R.id.summaryView);
				summaryView.setText(context.getString(R.string.warning_gps_summary));
				TextView detailView = view.findViewById(R.id.detailView);
				detailView.setText(context.getString(R.string.warning_gps_details));
				// Tapping a location warning opens the system location source settings.
				view.setOnClickListener(new ActionClickListener(context, 0));
			} else {
				final TextView summaryView2 = view.findViewById(R.id.summaryView);
				// Any status or network ordinal not listed leaves whatever text the layout or an
				// earlier bind put in the view.
				switch (CometDataStatusTracker.getStatus().ordinal()) {
					case 2:
						summaryView2.setText(context.getString(R.string.warning_satinfo_outdated));
						break;
					case 3:
						summaryView2.setText(context.getString(R.string.warning_satinfo_unavailable));
						break;
				}
				TextView detailView2 = view.findViewById(R.id.detailView);
				switch (NetworkState.getState().ordinal()) {
					case 1:
						detailView2.setText(context.getString(R.string.warning_satinfo_disconnected));
						break;
					case 2:
						detailView2.setText(context.getString(R.string.warning_satinfo_loading));
						break;
					case 3:
						detailView2.setText(context.getString(R.string.warning_satinfo_network_error));
						break;
					case 4:
						detailView2.setText(context.getString(R.string.warning_satinfo_server_error));
						break;
				}
				// Tapping a data warning opens the system wireless settings.
				view.setOnClickListener(new WirelessClickListener(context, 0));
			}
		}
	}
}
