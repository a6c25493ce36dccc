/*
 * A dialog button handler that starts the runtime location request on behalf of the stored
 * ViewerActivity.
 */
package ui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.drabemex.viewer.ViewerActivity;

/**
 * "Grant" in the location prompt: asks for fine location; the answer arrives in
 * ViewerActivity.onRequestPermissionsResult with request code 1.
 */
public final class GrantPermissionListener implements DialogInterface.OnClickListener {
    public final ViewerActivity activity;

    public GrantPermissionListener(ViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The request array holds fine location alone. The dialog and button arguments are not
        // used.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
}
