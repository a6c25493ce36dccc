/*
 * Lets AddSatelliteActivity check its name each time the user leaves the field, through
 * validateNameField. The view argument is ignored, so the activity reads the field itself.
 */
package ui;

import android.view.View;

import com.drabemex.viewer.AddSatelliteActivity;

/**
 * Validates the name field when it loses focus, not when it gains it.
 */
public final class NameFocusListener implements View.OnFocusChangeListener {
    public final AddSatelliteActivity activity;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            activity.validateNameField();
        }
    }

    public NameFocusListener(AddSatelliteActivity activity) {
        this.activity = activity;
    }
}
