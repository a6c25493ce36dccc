/*
 * Handles several clicks with one listener type: the kind fixed at construction picks the action
 * in onClick, and target is cast to the type that action needs. That is a Context for 0, an
 * AddSatelliteActivity for 1, a FilterBarView for 2, an UpdateDialogActivity for 3 and a
 * ViewerActivity for any other kind. A target of the wrong type fails with ClassCastException, but
 * only when the view is clicked.
 */
package app.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.AppLog;
import app.core.Satellite;
import app.core.SatelliteStorage;
import app.core.Settings;

import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer.AddSatelliteActivity;
import com.drabemex.viewer.UpdateDialogActivity;
import com.drabemex.viewer.ViewerActivity;
import com.drabemex.viewer_pro.R;
import util.IntentUtil;
import ui.FilterBarView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Click listener whose action is chosen by the kind it was created with.
public final class ActionClickListener implements View.OnClickListener {
	public final Object target;
	public final int kind;

	public ActionClickListener(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			// Opens the system location source settings
			case 0:
				// Some devices have no screen for this settings action; startActivity then throws
				// ActivityNotFoundException, which is only logged, so the click does nothing.
				try {
					((Context) target).startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
				} catch (ActivityNotFoundException exception) {
					AppLog.debug("No Activity for location settings");
				}
				break;

			// Removes the activity's satellite
			case 1:
				AddSatelliteActivity addSatelliteActivity = (AddSatelliteActivity) target;
				int satellite = addSatelliteActivity.satId;

				// Remove satellite
				Collection<Satellite> currentAll = SatelliteCache.getAllSatellites();
				// Rebuilds the cache's list without every satellite whose satId matches, and
				// passes the cache's current timestamp back rather than a new one.
				List<Satellite> updatedAll = new ArrayList<>(currentAll.size());
				for (Satellite tmpSat : SatelliteCache.getAllSatellites()) {
					if (tmpSat.satId != satellite)
						updatedAll.add(tmpSat);
				}
				SatelliteCache.update(updatedAll, SatelliteCache.getTimestamp());

				// Also remove from storage
				Collection<Satellite> currentCustom = SatelliteStorage.loadCustomSatellites();
				// The stored custom list is filtered the same way and saved, so the removal is
				// kept beyond the in-memory cache.
				List<Satellite> updatedCustom = new ArrayList<>(currentCustom.size());
				for (Satellite tmpSat : currentCustom) {
					if (tmpSat.satId != satellite)
						updatedCustom.add(tmpSat);
				}
				SatelliteStorage.saveCustomSatellites(updatedCustom);
				// The activity closes only after both the cache and the storage have been written.
				addSatelliteActivity.finish();
				break;

			// FilterBarView category buttons
			case 2:
				FilterBarView filterBarView = (FilterBarView) target;

				int category = FilterBarView.categoryForId(v.getId());
				int current = Settings.visibleCategories.getValue();
				// Category 1 toggles the value 1, and any other category toggles bit 1 <<
				// category. For example, category 3 flips 8, so a mask of 9 becomes 1 and goes
				// back to 9 on the next click.
				current ^= category == 1 ? 1 : 1 << category;
				Settings.visibleCategories.setValue(current);
				// The button is redrawn from the new mask after the mask has been stored.
				filterBarView.updateButton(v, current);
				break;

			// UpdateDialogActivity — upsell button
			case 3:
				UpdateDialogActivity updateDialogActivity = (UpdateDialogActivity) target;
				int noFlags = UpdateDialogActivity.NO_FLAGS;

				// Opens the upsell link from the app strings in a browser, then closes the dialog.
				IntentUtil.openBrowser((Context) updateDialogActivity, Uri.parse(updateDialogActivity.getString(R.string.upsell_link)));
				updateDialogActivity.finish();
				break;

			// ViewerActivity — date-time picker button
			default:
				ViewerActivity viewerActivity = (ViewerActivity) target;

				// Opens the date picker for the SECONDARY time key.
				viewerActivity.showDatePicker(TimeKey.SECONDARY);
				break;
		}
	}
}
