/*
 * Submits the owner's input whenever any list item is clicked, ignoring the parent, view, position
 * and id.
 */
package preferences;

import android.view.View;
import android.widget.AdapterView;

import com.drabemex.settings.LocationSettingsActivity;

public final class LocationItemClickListener implements AdapterView.OnItemClickListener {
    public final LocationSettingsActivity.InputHandler owner;

    public LocationItemClickListener(LocationSettingsActivity.InputHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        this.owner.submit();
    }
}
