/*
 * Handles three click actions chosen by the kind fixed at construction, casting target to the type
 * each needs. Kind 0 opens the system wireless settings from a Context. Kind 1 saves an edited
 * satellite from an AddSatelliteActivity. Any other kind toggles a text filter on a FilterBarView.
 */
package app.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.core.AppLog;
import app.core.Satellite;
import app.core.SatelliteStorage;

import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.viewer.AddSatelliteActivity;
import ui.FilterBarView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Click listener whose action is chosen by the kind it was created with.
public final class WirelessClickListener implements View.OnClickListener {
	public final Object target;
	public final int kind;

	public WirelessClickListener(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			// Opens the system wireless settings
			case 0:
				// If no activity handles the wireless settings action, the exception is only
				// logged and the click does nothing.
				try {
					((Context) target).startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
				} catch (ActivityNotFoundException exception) {
					AppLog.debug("No Activity for wireless settings");
				}
				break;

			// Replaces the satellite with the one built by the activity
			case 1:
				AddSatelliteActivity addSatelliteActivity = (AddSatelliteActivity) target;

				// Invalid input leaves the cache and the storage untouched and keeps the activity
				// open.
				if (addSatelliteActivity.validateAll()) {
					Satellite sat = addSatelliteActivity.buildSatellite();

					// Replace in cache
					Collection<Satellite> currentAll = SatelliteCache.getAllSatellites();
					// Each satellite with the edited satId is replaced by the new one in place,
					// keeping the order. If no id matches, the lists are written back unchanged
					// and nothing is added.
					List<Satellite> updatedAll = new ArrayList<>(currentAll.size());
					for (Satellite existing : SatelliteCache.getAllSatellites()) {
						updatedAll.add(existing.satId == sat.satId ? sat : existing);
					}
					SatelliteCache.update(updatedAll, SatelliteCache.getTimestamp());

					// Also update in storage
					Collection<Satellite> currentCustom = SatelliteStorage.loadCustomSatellites();
					List<Satellite> updatedCustom = new ArrayList<>(currentCustom.size());
					for (Satellite existing : currentCustom) {
						updatedCustom.add(existing.satId == sat.satId ? sat : existing);
					}
					SatelliteStorage.saveCustomSatellites(updatedCustom);
					// The activity closes only after both the cache and the storage have been
					// written.
					addSatelliteActivity.finish();
				}
				break;
			default:
				FilterBarView.toggleTextFilter((FilterBarView) target, v);
				break;
		}
	}
}
