/*
 * Lets AddSatelliteActivity check the entered TLE each time the user leaves the field, through
 * validateTleField. The view argument is ignored, so the activity reads the field itself.
 */
package ui;

import android.view.View;

import com.drabemex.viewer.AddSatelliteActivity;

/**
 * Validates the TLE field when it loses focus, not when it gains it.
 */
public final class TleFocusListener implements View.OnFocusChangeListener {
    public final AddSatelliteActivity activity;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            activity.validateTleField();
        }

    }

    public TleFocusListener(AddSatelliteActivity activity) {
        super();
        this.activity = activity;
    }
}
