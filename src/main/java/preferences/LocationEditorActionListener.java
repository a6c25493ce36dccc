package preferences;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // IME_NULL with KEYCODE_ENTER covers hardware Enter.
        if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            handler.submit();
        }

        // Returns false so the default action handling still runs.
        return false;
    }


    public LocationEditorActionListener(LocationSettingsActivity.InputHandler owner) {
        this.owner = owner;
    }

}
