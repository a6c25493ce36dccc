/*
 * Turns the spinner position chosen on the log screen into a level from 1 to 5, stores it on the
 * activity and saves its name to Settings.logLevel.
 */
package ui;

import android.view.View;
import android.widget.AdapterView;

import com.drabemex.viewer.LogActivity;

import app.core.Settings;

public class LogSpinnerListener implements AdapterView.OnItemSelectedListener {
    /** Names of levels 1 to 5, as stored in log_level. */
    public static final String[] LEVEL_NAMES = {"VERBOSE", "DEBUG", "INFO", "WARNING", "ERROR"};

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogActivity current = this.activity;
        // Positions 0 to 4 map to levels 1 to 5 and any other position to 1, so logLevel - 1
        // always indexes LEVEL_NAMES; for example position 3 gives level 4 and the name WARNING.
        switch (position) {
            case 1:
                current.logLevel = 2;
                break;
            case 2:
                current.logLevel = 3;
                break;
            case 3:
                current.logLevel = 4;
                break;
            case 4:
                current.logLevel = 5;
                break;
            default:
                current.logLevel = 1;
        }

        Settings.logLevel.setValue(LEVEL_NAMES[current.logLevel - 1]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public final LogActivity activity;

    public LogSpinnerListener(LogActivity activity) {
        super();
        this.activity = activity;
    }
}
