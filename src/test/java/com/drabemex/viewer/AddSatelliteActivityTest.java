package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Satellite;
import app.core.SatelliteStorage;
import app.core.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddSatelliteActivityTest {
    /** Line 1 and line 2 as a user pastes them. */
    static final String TLE = Satellite.UNKNOWN.tle.substring(0, 69) + "\n" + Satellite.UNKNOWN.tle.substring(69);

    @Rule
    public final MainScreen main = new MainScreen();

    @Before
    public void setUp() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // An empty catalogue with timestamp 0, so only satellites a test adds are listed.
        SatelliteCache.update(new ArrayList<>(), 0);
    }

    /** The satellites list of the main screen, as its row opens it. */
    RecyclerView satellitesList() throws InterruptedException {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).setData(Uri.parse("list://satellites"));
        // A launch intent with this URI opens the satellites list, as its row on the main screen
        // does.
        ViewerActivity activity = main.start(launch);
        // The list task reads the stored satellites on the loader thread.
        CountDownLatch done = new CountDownLatch(1);
        SatelliteLoader.executor.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Idling for 100 ms, not just once, lets the posted list result and any short delayed UI
        // work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup container = activity.findViewById(R.id.content_container);
        // The list is the last view added to content_container.
        RecyclerView list = (RecyclerView) container.getChildAt(container.getChildCount() - 1);
        // Measuring and laying out by hand at 480 by 4000 pixels gives the RecyclerView room to
        // create its rows, which getChildAt below depends on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Add from the list's menu, or edit from the edit icon of the satellite's row. */
    AddSatelliteActivity open(int satId) throws InterruptedException {
        RecyclerView list = satellitesList();
        // Id 0 means adding through the menu; any other id clicks every row that has an edit icon,
        // so the cache must hold only that satellite.
        if (satId == 0) {
            shadowOf(main.controller.get()).clickMenuItem(R.id.action_add_satellite);
        } else {
            for (int i = 0; i < list.getChildCount(); i++) {
                View icon = list.getChildAt(i).findViewById(R.id.editIconView);
                if (icon != null) icon.performClick();
            }
        }
        // The activity the click started, as the MainScreen rule records it.
        return main.started(AddSatelliteActivity.class).get();
    }

    static EditText field(AddSatelliteActivity activity, int id, String text) {
        EditText input = activity.findViewById(id);
        // Null leaves the text as it is, so field(..., null) only reads the view.
        if (text != null) input.setText(text);
        return input;
    }

    static void fill(AddSatelliteActivity activity, String id, String name, String tle, String magnitude) {
        field(activity, R.id.satIdInput, id);
        field(activity, R.id.satNameInput, name);
        field(activity, R.id.satTleInput, tle);
        field(activity, R.id.satMagnitudeInput, magnitude);
    }

    @Test
    public void addStoresAValidSatellite() throws Exception {
        AddSatelliteActivity activity = open(0);
        assertEquals(View.GONE, activity.findViewById(R.id.removeSatelliteButton).getVisibility());
        // Pasted with a leading space, which is dropped.
        fill(activity, "99001", "MY SAT", " " + TLE, "3.5");
        activity.findViewById(R.id.addSatelliteButton).performClick();

        assertTrue(activity.isFinishing());
        Satellite added = SatelliteCache.getSatellite(99001);
        assertEquals("MY SAT", added.name);
        assertEquals(Satellite.UNKNOWN.tle, added.tle);
        // Satellites entered here are flagged custom.
        assertTrue(added.custom);
        // The satellites list shows it.
        RecyclerView list = satellitesList();
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameView);
            listed |= name != null && name.getText().toString().equals("MY SAT");
        }
        assertTrue(listed);
        List<Satellite> stored = SatelliteStorage.loadCustomSatellites();
        assertEquals(1, stored.size());
        assertEquals(3.5f, stored.get(0).magnitude, 0f);
    }

    @Test
    public void invalidFieldsShowTheirErrorsAndStoreNothing() throws Exception {
        AddSatelliteActivity activity = open(0);
        // Each value is invalid: id 0, an empty name, a truncated TLE and a magnitude that is not
        // a number.
        fill(activity, "0", "", "1 25544U 98067A 15092", "abc");
        EditText tle = field(activity, R.id.satTleInput, null);
        // Calling the focus listener with false acts as leaving the field, which is when the TLE
        // is checked.
        tle.getOnFocusChangeListener().onFocusChange(tle, false);
        assertEquals(activity.getString(R.string.add_satellite_invalid_tle), tle.getError().toString());

        // The button validates the remaining fields, sets their errors and keeps the screen open.
        activity.findViewById(R.id.addSatelliteButton).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.add_satellite_invalid_id), field(activity, R.id.satIdInput, null).getError().toString());
        assertEquals(activity.getString(R.string.add_satellite_invalid_name), field(activity, R.id.satNameInput, null).getError().toString());
        assertEquals(activity.getString(R.string.add_satellite_invalid_brightness), field(activity, R.id.satMagnitudeInput, null).getError().toString());
        // Nothing is cached or stored under the rejected id 0.
        assertFalse(SatelliteCache.getSatelliteMap().containsKey(0));
        assertTrue(SatelliteStorage.loadCustomSatellites().isEmpty());

        // A corrected field loses its error when left.
        tle.setText(TLE);
        tle.getOnFocusChangeListener().onFocusChange(tle, false);
        assertNull(tle.getError());
        MainScreen.tapHome(activity);
    }

    @Test
    public void editUpdatesAndRemoveDeletes() throws Exception {
        Satellite old = new Satellite(42, 4, "OLD", "", Satellite.UNKNOWN.tle, "", "", 4f, 0, true, false, false);
        // Satellite 42 is put in both the cache and the stored custom list, so the edit screen has
        // something to load and update.
        SatelliteCache.update(Collections.singletonList(old), 0);
        SatelliteStorage.saveCustomSatellites(Collections.singletonList(old));

        AddSatelliteActivity activity = open(42);
        // In edit mode the id is shown padded to five digits and cannot be changed, and the
        // magnitude shows two decimals, so 4f appears as "4.00".
        assertEquals("00042", field(activity, R.id.satIdInput, null).getText().toString());
        assertFalse(field(activity, R.id.satIdInput, null).isEnabled());
        assertEquals("4.00", field(activity, R.id.satMagnitudeInput, null).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.addSatelliteButton).getVisibility());
        field(activity, R.id.satNameInput, "NEW");
        activity.findViewById(R.id.updateSatelliteButton).performClick();
        assertTrue(activity.isFinishing());
        // The new name reaches both the cache and the stored list.
        assertEquals("NEW", SatelliteCache.getSatellite(42).name);
        assertEquals("NEW", SatelliteStorage.loadCustomSatellites().get(0).name);

        activity = open(42);
        // Remove deletes the satellite from both places, leaving the stored list empty.
        activity.findViewById(R.id.removeSatelliteButton).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(SatelliteCache.getSatelliteMap().containsKey(42));
        assertTrue(SatelliteStorage.loadCustomSatellites().isEmpty());
    }
}
