package app.list;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.core.Satellite;
import app.core.SatelliteStorage;

import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.viewer.AddSatelliteActivity;
import com.drabemex.viewer.UpdateDialogActivity;
import com.drabemex.viewer.ViewerActivity;

import java.util.ArrayList;
import java.util.List;

// Click listener whose action is chosen by the kind it was created with.
public final class NavigationClickListener implements View.OnClickListener {
	public final Object target;
	public final int kind;

	/**
	 * Whatever is passed as target is cast in onClick to the type its kind needs: a Context for
	 * 0, AddSatelliteActivity for 1, UpdateDialogActivity for 2, ViewerActivity for any other
	 * kind.
	 */
	public NavigationClickListener(Context target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			// Opens the location settings
			case 0:
				Context context = (Context) target;
				context.startActivity(new Intent(context, LocationSettingsActivity.class));
				break;

			// Adds the satellite built by the activity
			case 1: {
				AddSatelliteActivity addSatelliteActivity = (AddSatelliteActivity) target;

				// When validation fails nothing is stored and the activity stays open.
				if (addSatelliteActivity.validateAll()) {
					Satellite newSat = addSatelliteActivity.buildSatellite();

					List<Satellite> allSats = new ArrayList<>(SatelliteCache.getAllSatellites());
					allSats.add(newSat);
					// Keeps the cache's current timestamp, so adding a satellite does not change
					// it.
					SatelliteCache.update(allSats, SatelliteCache.getTimestamp());

					// The satellite also goes into custom storage.
					List<Satellite> customSats = new ArrayList<>(SatelliteStorage.loadCustomSatellites());
					customSats.add(newSat);
					SatelliteStorage.saveCustomSatellites(customSats);
					addSatelliteActivity.finish();
				}
				break;
			}

			// Closes the dialog
			case 2: {
				int noFlags = UpdateDialogActivity.NO_FLAGS;
				((UpdateDialogActivity) target).finish();
				break;
			}

			// Toggles both time keys
			default: {
				ViewerActivity viewerActivity = (ViewerActivity) target;

				TimeKey secondary = TimeKey.SECONDARY;
				// TERTIARY is set to the opposite of SECONDARY's current state, whatever its own
				// state was.
				if (secondary.active) {
					secondary.stop();
					TimeKey.TERTIARY.stop();
				} else {
					secondary.start(viewerActivity);
					TimeKey.TERTIARY.start(viewerActivity);
				}
				break;
			}
		}
	}
}
