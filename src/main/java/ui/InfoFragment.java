/*
 * Shows the current selection as plain text in a scrolling TextView built in code. While the
 * fragment is resumed, a listener on SatelliteStateCache rebuilds the text from getState on every
 * change. onPause removes the listener, and onResume rebuilds the text once to catch changes made
 * in the meantime. The text stacks three optional parts: satellite details, the times of a
 * sighting or pass, and a planet or Sun name.
 */
package ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.SatelliteStateCache.SatelliteState;
import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.PlanetDrawer;
import app.core.Satellite;
import app.core.Theme;

import orbit.Planet;
import orbit.SatellitePass;
import orbit.Sun;
import orbit.TimedEvent;

/**
 * The info tab: the catalogue data of the selected satellite and the times of the selected pass
 * or flare, as text.
 */
public class InfoFragment extends Fragment {
    public TextView textView;

    /**
     * Created once with the fragment, so onResume and onPause register and unregister the same
     * listener object.
     */
    public final EventBus.BaseTopicListener stateListener = new EventBus.BaseTopicListener(SatelliteStateCache.INSTANCE) {
        @Override
        public void onTopicChanged(EventBus.Topic topic) {
            updateText();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scrollView = new ScrollView(context);
        textView = new TextView(context);
        // The theme's spacing is multiplied by 4 and truncated by the cast; a spacing of 2.7 gives
        // 10 px on every side.
        int padding = (int) (4 * Theme.getInstance().spacing);
        textView.setPadding(padding, padding, padding, padding);
        scrollView.addView(textView);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(stateListener);
        updateText();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(stateListener);
    }

    public final void updateText() {
        Context context = getContext();
        // updateText is public and can be called outside the resumed window, so it returns early
        // when the fragment has no context or no view.
        if (context == null || textView == null) return;
        SatelliteState state = SatelliteStateCache.getState();
        Theme theme = Theme.getInstance();
        StringBuilder text = new StringBuilder();

        Satellite satellite = state.satellite;
        // A selected satellite always gets its name line and the R.string.list_norad_id line.
        // Alternative names and links are added only when they are non-empty, and the magnitude
        // only when it is not NaN.
        if (satellite != null) {
            text.append(satellite.displayName).append('\n');
            text.append(context.getString(R.string.list_norad_id, satellite.satId)).append('\n');
            if (!satellite.alternativeNames.isEmpty()) text.append(satellite.alternativeNames).append('\n');
            if (!Float.isNaN(satellite.magnitude)) {
                text.append(context.getString(R.string.magnitude)).append(' ').append(satellite.magnitude).append('\n');
            }
            if (!satellite.uplink.isEmpty()) {
                text.append(context.getString(R.string.list_uplink)).append(": ").append(satellite.uplink).append('\n');
            }
            if (!satellite.downlink.isEmpty()) {
                text.append(context.getString(R.string.list_downlink)).append(": ").append(satellite.downlink).append('\n');
            }
        }

        // A sighting takes precedence over a pass: when both are set, no pass lines are written.
        if (state.sighting != null) {
            text.append('\n').append(theme.dateTimeFormat.format(state.sighting.timestampMillis)).append('\n');
            text.append(ShareTextFormatter.formatShareText(context, state.sighting.toEvent())).append('\n');
        } else if (state.pass != null) {
            TimedEvent rise = state.pass.findRiseEvent();
            TimedEvent set = state.pass.findSetEvent();
            // The rise shows date and time and the set shows only the time, joined by an en dash.
            // A missing rise or set leaves that side blank, so a pass without a rise reads " – "
            // followed by the set time.
            text.append('\n').append(rise != null ? theme.dateTimeFormat.format(rise.timestampMillis) : "");
            text.append(" – ").append(set != null ? theme.timeFormat.format(set.timestampMillis) : "").append('\n');
            SatellitePass best = state.pass.findBestEvent();
            if (best != null) text.append(ShareTextFormatter.formatShareText(context, best)).append('\n');
        }

        // This part does not depend on the two above. The Sun is passed to getPlanetName as 0 and
        // planets as their index plus one, so a planet with index 4 is passed as 5.
        if (state.event instanceof Planet) {
            text.append(PlanetDrawer.getPlanetName(context, ((Planet) state.event).index + 1)).append('\n');
        } else if (state.event instanceof Sun) {
            text.append(PlanetDrawer.getPlanetName(context, 0)).append('\n');
        }

        // With nothing selected the builder stays empty and the view is cleared.
        textView.setText(text.toString());
    }
}
