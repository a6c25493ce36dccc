/*
 * Sets up a settings screen with a toolbar. onCreate picks the theme, inflates the layout and, on
 * a fresh start only, places the fragment from newFragment in the settings container, so
 * subclasses change the content by overriding that one method. The up arrow closes the screen, and
 * every resume reapplies the window theme.
 */
package com.drabemex.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.drabemex.viewer_pro.R;

import app.core.Theme;

import preferences.SatelliteInfoFragment;

/**
 * Main settings screen; hosts SatelliteInfoFragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // night theme
        if (Theme.getThemeMode() == 2) {
            // setTheme comes before super.onCreate and setContentView so that the inflated views
            // take the night style.
            setTheme(R.style.NightTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, newFragment())
                    .commit();
        }
    }

    /** The preferences this screen shows. */
    public Fragment newFragment() {
        return new SatelliteInfoFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only at creation, so the window follows the theme mode
        // each time the screen comes back.
        Theme.applyWindowTheme(getWindow());
    }
}
