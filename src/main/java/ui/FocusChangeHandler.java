/*
 * Validates a field of the add satellite screen when it loses focus; the mode chosen at
 * construction picks which field.
 */
package ui;

import android.view.View;

import com.drabemex.viewer.AddSatelliteActivity;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int mode;
    public final AddSatelliteActivity activity;

    public FocusChangeHandler(AddSatelliteActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Mode 0 checks the id field, and any other value checks the magnitude field. Gaining
        // focus does nothing.
        switch (this.mode) {
            case 0:
                if (!hasFocus) {
                    activity.validateIdField();
                }
                break;
            default:
                if (!hasFocus) {
                    activity.validateMagnitudeField();
                }
        }
    }
}
