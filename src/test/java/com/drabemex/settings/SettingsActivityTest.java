/*
 * Opens the settings screen from the main menu and checks that its preference rows write through
 * to Settings and to shared preferences. It also checks that the satellite download row starts a
 * catalogue load and reports its state in its summary. The feed URL points at a local server once
 * per class. Each test clears the preferences, the observable values and AlarmScheduler's
 * instance.
 */
package com.drabemex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.drabemex.base.App;
import com.drabemex.observable_keys.NetworkState;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.viewer.AlarmScheduler;
import com.drabemex.viewer.MainScreen;
import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SatelliteFeedServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final MainScreen main = new MainScreen();

    @BeforeClass
    public static void startServers() throws Exception {
        System.setProperty("satellites.url", SatelliteFeedServer.start(0));
    }

    @Before
    public void setUp() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // Cleared with the other static state so each test starts without a scheduler.
        AlarmScheduler.instance = null;
    }

    PreferenceFragmentCompat open() {
        SettingsActivity activity = main.open(R.id.action_settings, SettingsActivity.class).get();
        // The preference fragment lives in settings_container of the opened activity.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void limitsAndSwitchesReachTheirSettings() {
        Settings.magLimit.setValue(4f);
        PreferenceFragmentCompat fragment = open();
        NumericListPreference magLimit = fragment.findPreference("mag_limit");
        // The float 4 is shown as "4", without decimals.
        assertEquals("4", magLimit.getValue());

        // The list dialog: pick "4.5".
        magLimit.performClick();
        // Idling lets the fragment transaction that shows the list dialog run, so it can be found
        // by the androidx dialog tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fragment.requireFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        list.performItemClick(null, 5, 5);
        // A second idle lets the dialog's choice reach the preference and the stored setting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4.5f, Settings.magLimit.getValue(), 0f);
        assertEquals("4.5", magLimit.getValue());

        // Boolean rows, including the log console that has no row of its own elsewhere.
        fragment.findPreference("iss_as_radiosat").performClick();
        fragment.findPreference("log_provide_console").performClick();
        assertTrue(Settings.issAsRadiosat.getValue());
        // The console switch is read straight from the "main_settings" shared preferences; mode 0
        // is Context.MODE_PRIVATE.
        assertTrue(App.getContext().getSharedPreferences("main_settings", 0).getBoolean("log_provide_console", false));
        MainScreen.tapHome(fragment.requireActivity());
    }

    @Test
    public void downloadRowLoadsTheCatalogueAndShowsItsDate() throws Exception {
        // Offline while the app starts, so nothing downloads on its own.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network and the state DISCONNECTED, opening the screen starts no
        // download.
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
        PreferenceFragmentCompat fragment = open();
        Preference row = fragment.findPreference("download_satinfo");
        assertEquals("Satellite data: no data", row.getSummary().toString());

        // Back online (quietly): the tap starts the download.
        EventBus.ObservableValue.values.put(NetworkState.INSTANCE, NetworkState.ConnectionState.CONNECTED);
        row.performClick();
        assertEquals("Satellite data: loading", row.getSummary().toString());
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the loader's executor, and the test relies on it running
        // after the download queued there; idling then delivers the result to the row.
        SatelliteLoader.executor.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, SatelliteCache.getAllSatellites().size());
        assertTrue(SatelliteCache.getTimestamp() > 0);
        // Once loaded, the summary shows the catalogue's date, which begins with a digit.
        assertTrue(row.getSummary().toString().matches("Satellite data: \\d.*"));
    }
}
