/*
 * Opens the satellite editing screen for a row: on click it puts holder.satellite.satId into the
 * "sat_id" extra and starts AddSatelliteActivity from the stored context.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drabemex.viewer.AddSatelliteActivity;

public final class EditSatelliteClickListener implements View.OnClickListener {
    public final SatelliteList.SatelliteItem holder;
    public final Context context;

    public EditSatelliteClickListener(SatelliteList.SatelliteItem holder, Context context) {
        this.holder = holder;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        // Show satellite editing activity
        Intent intent = new Intent(context, AddSatelliteActivity.class);
        Bundle bundle = new Bundle();
        // The id is read when the click happens, so it is whichever satellite the holder carries
        // at that moment.
        bundle.putInt("sat_id", holder.satellite.satId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
