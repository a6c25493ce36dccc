package preferences;

import android.view.KeyEvent;
import android.widget.TextView;

import com.drabemex.settings.LocationSettingsActivity;

/**
 * Submits the location input when the editor action is done or Enter is pressed
 */
public final class LocationEditorActionListener implements TextView.OnEditorActionListener {
    public final LocationSettingsActivity.InputHandler owner;

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        LocationSettingsActivity.InputHandler handler = this.owner;
        // Action 6 is IME_ACTION_DONE; action 0 with key code 66 (KEYCODE_ENTER) covers hardware
        // Enter.
        if (actionId == 6 || (actionId == 0 && event.getKeyCode() == 66)) {
            handler.submit();
        }

        // Returns false so the default action handling still runs.
        return false;
    }


    public LocationEditorActionListener(LocationSettingsActivity.InputHandler owner) {
        this.owner = owner;
    }

}
