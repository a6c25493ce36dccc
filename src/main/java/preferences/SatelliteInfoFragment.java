package preferences;

import android.os.Bundle;

import androidx.preference.Preference;

import app.core.EventBus;
import app.core.Theme;

import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.viewer_pro.R;

/**
 * Main settings screen; shows when the satellite data was last downloaded
 */
public class SatelliteInfoFragment extends androidx.preference.c {
    public static final int DEFAULT_FLAGS = 0;

    public final EventBus.BaseTopicListener satInfoObserver =
            new EventBus.BaseTopicListener(SatelliteCache.INSTANCE) {
                @Override
                public void onTopicChanged(EventBus.Topic topic) {
                    updateSummary();
                }
            };

    /**
     * The observer is added in T and removed in S; keep the two paired so registrations don't pile
     * up.
     */
    @Override
    public void S() {
        this.H = true;
        EventBus.unregister(this.satInfoObserver);
    }

    @Override
    public void T() {
        this.H = true;
        EventBus.register(this.satInfoObserver);
    }

    @Override
    public void v0(Bundle savedInstanceState, String rootKey) {
        w0(R.xml.preferences, rootKey);

        Preference download = f("download_satinfo");
        if (download != null) {
            // Only the click listener is set. The change handler would treat a non-zero mode's
            // owner as a BooleanPreference.
            download.i = new AlarmPreferenceListener(this, 2);
        }

        updateSummary();
    }

    public final void updateSummary() {
        long timestamp = SatelliteCache.getTimestamp();
        String date;

        // A timestamp of 0 or less shows the no-data text.
        if (timestamp > 0) {
            date = Theme.getInstance().dateTimeFormat.format(Long.valueOf(timestamp));
        } else {
            date = D(R.string.settings_satinfo_no_data);
        }

        Preference preference = f("download_satinfo");

        // Skipped when the XML has no "download_satinfo" entry.
        if (preference != null) {
            final String summary =
                    D(R.string.settings_satinfo_date)
                            + date;
            preference.D(summary);
        }
    }
}
