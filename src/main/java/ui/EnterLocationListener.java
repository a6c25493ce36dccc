/*
 * A dialog button handler that opens LocationSettingsActivity from the stored ViewerActivity.
 */
package ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.viewer.ViewerActivity;

/**
 * "Enter location" in the location prompt: opens the location screen.
 */
public final class EnterLocationListener implements DialogInterface.OnClickListener {
    public final ViewerActivity activity;

    public EnterLocationListener(ViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the pressed button are ignored, so the handler does the same whichever
        // button it is attached to.
        activity.startActivity(new Intent(activity, LocationSettingsActivity.class));
    }
}
