/*
 * Checks how navigation URIs turn into passes, flares, satellite id arrays and visible category
 * masks, and back. Every test starts from the state built in setUp: no stored preferences or
 * observable values, a disconnected network, no current screen, a catalogue holding only the ISS
 * and an observer at 50 N, 10 E. The pass test also hands its pass to SatelliteStateCache, to show
 * that a new ground station from LocationTracker drops the pass but keeps the satellite.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import orbit.Flare;
import orbit.GroundStation;
import orbit.Pass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NavigationKeyTest {
    @Before
    public void setUp() {
        // Clearing the preferences and the stored observable values makes each test read default
        // settings instead of values an earlier test wrote.
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
        NavigationKey.current = null;
        // The ISS, id 25544, is the only satellite, and it is the id every URI below names.
        SatelliteCache.update(Collections.singletonList(new Satellite(25544, 12, "ISS (ZARYA)", "",
                Satellite.UNKNOWN.tle, "", "", -1.3f, -1.3f, true, false, true)), System.currentTimeMillis());
        // With location mode 1 the observer comes from the latitude and longitude settings, which
        // the flare test later changes.
        Settings.locationMode.setValue(1);
        Settings.latitude.setValue(50f);
        Settings.longitude.setValue(10f);
    }

    @Test
    public void passUriRoundTripSelectsThePass() {
        Pass pass = NavigationKey.toPass(NavigationKey.create("detail://pass?sat=25544&time=1428173480000"));
        // toPassKey rounds the peak to the nearest whole minute. Adding 30 s before the integer
        // divide by 60000 rounds half up, so a peak at 12:34:29.9 gives 12:34:00 and one at
        // 12:34:30 gives 12:35:00.
        long minute = (pass.peakEvent.timestampMillis + 30000) / 60000 * 60000;

        URI uri = NavigationKey.toPassKey(pass);
        assertEquals(URI.create("detail://pass?sat=25544&time=" + minute), uri);
        // The rounded minute must still find the same pass, with a peak less than a second from
        // the first one.
        Pass again = NavigationKey.toPass(uri);
        assertTrue(Math.abs(again.peakEvent.timestampMillis - pass.peakEvent.timestampMillis) < 1000);

        SatelliteStateCache.INSTANCE.setValue(new SatelliteStateCache.SatelliteState(again));
        assertSame(again, SatelliteStateCache.getState().pass);
        assertEquals("ISS (ZARYA)", SatelliteStateCache.getState().satellite.name);

        // A new place drops the pass and keeps the satellite.
        LocationTracker.instance.setValue(new GroundStation("", "", 48, 16, 200));
        assertNull(SatelliteStateCache.getState().pass);
        assertEquals(25544, SatelliteStateCache.getState().satellite.satId);
    }

    @Test
    public void flareUriGivesTheFlareAndItsPass() {
        // The flare test moves the observer to 18 S, 12 E, where the time t is expected to give an
        // ISS flare.
        Settings.latitude.setValue(-18f);
        Settings.longitude.setValue(12f);
        long t = 1428208933295L;

        Flare flare = NavigationKey.toFlare(NavigationKey.create("detail://flare?sat=25544&time=" + t));
        SatelliteStateCache.SatelliteState state = new SatelliteStateCache.SatelliteState(flare);

        // The flare keeps the exact millisecond from the URI, unlike the pass key, which rounds to
        // the minute.
        assertEquals(t, flare.timestampMillis);
        assertTrue(flare.magnitude < 0);
        // A SatelliteState built from a flare also carries the pass that contains it, with t
        // between its rise and set.
        assertTrue(state.pass.findRiseEvent().timestampMillis < t && t < state.pass.findSetEvent().timestampMillis);
    }

    @Test
    public void queryKeepsPlusSeparatedListsAndDefaults() {
        // The single sat value and the plus-separated satlist end up in one array; the sort keeps
        // the check independent of the order getSatelliteIds returns.
        int[] ids = NavigationKey.getSatelliteIds(NavigationKey.create("list://passes?sat=25544&satlist=20580+43017"));
        Arrays.sort(ids);
        assertArrayEquals(new int[] {20580, 25544, 43017}, ids);
        // A sat value that is not a number gives -1, a URI with no time gives 0, and text that is
        // not a URI gives the MAIN key itself.
        assertEquals(-1, NavigationKey.getSatelliteId(NavigationKey.create("list://passes?sat=iss")));
        assertEquals(0, NavigationKey.getTime(util.IntentUtil.parseQuery(NavigationKey.create("detail://pass?sat=1"))));
        assertSame(NavigationKey.MAIN, NavigationKey.create("not a uri"));
    }

    @Test
    public void visibleCategoriesFollowScreenAndSettings() {
        // With no current screen the mask is 85. RADIOSATS narrows it to 8, and PASSES gives 85
        // again unless issAsRadiosat is set. Once displayCategories is on, the visibleCategories
        // setting is returned as it stands.
        assertEquals(85, NavigationKey.getVisibleCategories());
        NavigationKey.current = NavigationKey.RADIOSATS;
        assertEquals(8, NavigationKey.getVisibleCategories());
        NavigationKey.current = NavigationKey.PASSES;
        assertEquals(85, NavigationKey.getVisibleCategories());
        Settings.issAsRadiosat.setValue(true);
        assertEquals(8, NavigationKey.getVisibleCategories());
        Settings.displayCategories.setValue(true);
        Settings.visibleCategories.setValue(5);
        assertEquals(5, NavigationKey.getVisibleCategories());
    }
}
