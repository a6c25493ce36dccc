/*
 * Builds the settings screen from R.xml.preferences and keeps the download_satinfo summary showing
 * the satellite cache timestamp. updateSummary runs once at creation and again on each
 * SatelliteCache topic change while the fragment is resumed. A click on that entry goes to
 * AlarmPreferenceListener, which starts a refresh.
 */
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
public class SatelliteInfoFragment extends androidx.preference.PreferenceFragmentCompat {
    /**
     * The listener is bound to SatelliteCache.INSTANCE as its topic, and each change re-renders
     * the summary.
     */
    public final EventBus.BaseTopicListener satInfoObserver =
            new EventBus.BaseTopicListener(SatelliteCache.INSTANCE) {
                @Override
                public void onTopicChanged(EventBus.Topic topic) {
                    updateSummary();
                }
            };

    /**
     * The observer is added in onResume and removed in onPause; keep the two paired so
     * registrations don't pile up.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this.satInfoObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this.satInfoObserver);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        Preference download = findPreference("download_satinfo");
        if (download != null) {
            // The listener's click handler casts its owner to SatelliteInfoFragment, so this
            // fragment must be passed. Its click handling ignores the mode.
            download.setOnPreferenceClickListener(new AlarmPreferenceListener(this, 2));
        }

        updateSummary();
    }

    public final void updateSummary() {
        long timestamp = SatelliteCache.getTimestamp();
        String date;

        // Only a positive timestamp is formatted as a date. Zero or a negative value shows the
        // no-data text instead.
        if (timestamp > 0) {
            date = Theme.getInstance().dateTimeFormat.format(Long.valueOf(timestamp));
        } else {
            date = getString(R.string.settings_satinfo_no_data);
        }

        Preference preference = findPreference("download_satinfo");

        if (preference != null) {
            // The date is appended straight after the label, with no separator.
            final String summary =
                    getString(R.string.settings_satinfo_date)
                            + date;
            preference.setSummary(summary);
        }
    }
}
