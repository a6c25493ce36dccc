/*
 * Checks PassesKey, which searches the passes of the catalogue's satellites over the observer for
 * a time window and a category argument. The compute helper asks for the passes once, then polls
 * isCalculating while idling the Robolectric main looper, so the work posted there runs while the
 * test thread waits. The tests check the notifications sent to an EventBus listener, that every
 * peak falls inside the window, that an equal key gets the cached array, and that the visible set
 * drops passes by daylight and by the magLimit setting.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.EntryCache;
import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import orbit.Pass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PassesKeyTest {
    /** A visible evening pass of the ISS TLE over 50N 10E (sun 9 degrees down). */
    static final long EVENING_PEAK = 1428173488075L;

    @Before
    public void setUp() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // Emptying the entry cache keeps a result from an earlier test from being returned without
        // a new search.
        EntryCache.getInstance().evictAll();
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
        Settings.locationMode.setValue(1);
        Settings.latitude.setValue(50f);
        Settings.longitude.setValue(10f);
    }

    /**
     * Replaces the catalogue with the ISS alone, with ham as its ham flag; both tests pass true.
     */
    static void useIss(boolean ham) {
        SatelliteCache.update(Collections.singletonList(new Satellite(25544, 12, "ISS (ZARYA)", "",
                Satellite.UNKNOWN.tle, "", "", -1.3f, -1.3f, true, ham, false)), System.currentTimeMillis());
    }

    /** Lets the background search finish; the key reports isCalculating() == true while it runs. */
    static Pass[] compute(PassesKey key) throws InterruptedException {
        // The return value of this first call is ignored.
        key.getPasses();
        // At most 600 rounds of 20 ms, about 12 s; the assertion after the loop fails if the
        // search is still running.
        for (int i = 0; i < 600 && key.isCalculating(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(key.isCalculating());
        return key.getPasses();
    }

    @Test
    public void passesAreComputedPublishedAndCached() throws Exception {
        useIss(true);
        // The key covers a window that contains EVENING_PEAK, with 8 as the category argument.
        PassesKey key = PassesKey.create(EVENING_PEAK, 8);
        // A one-element array, because the anonymous listener can only change a captured variable
        // through its contents.
        final int[] notified = {0};
        EventBus.register(new EventBus.BaseTopicListener(key) {
            @Override public void onTopicChanged(EventBus.Topic topic) { notified[0]++; }
        });

        Pass[] passes = compute(key);

        // One search must reach the listener at least twice.
        assertTrue(notified[0] >= 2);
        assertTrue(passes.length >= 3);
        boolean evening = false;
        for (Pass pass : passes) {
            assertTrue(pass.peakEvent.timestampMillis >= key.startTime && pass.peakEvent.timestampMillis <= key.endTime);
            evening |= Math.abs(pass.peakEvent.timestampMillis - EVENING_PEAK) < 60000;
        }
        assertTrue(evening);
        // The observer is taken from the settings set in setUp.
        assertEquals(50.0, Math.toDegrees(key.observer.latitudeRad), 1e-4);
        // The same request finds the finished result in the cache.
        PassesKey again = PassesKey.create(EVENING_PEAK, 8);
        // Equal keys share the cached result, so the second key returns the very same array
        // without running a new search.
        assertEquals(key, again);
        assertSame(passes, again.getPasses());
    }

    @Test
    public void visibleSetDropsDaylightAndFaintPasses() throws Exception {
        useIss(true);
        // With 8 the search gives the larger set, and with 1 the visible set that the assertions
        // below compare with it.
        Pass[] radio = compute(PassesKey.create(EVENING_PEAK, 8));
        Pass[] visible = compute(PassesKey.create(EVENING_PEAK, 1));

        // The visible set must be non-empty and smaller, and each of its passes must have a
        // brightest event.
        assertTrue(visible.length >= 1 && visible.length < radio.length);
        for (Pass pass : visible) {
            assertTrue(pass.findBrightestEvent() != null);
        }

        // The ISS (-1.3 at best) is fainter than a limit of -2.
        Settings.magLimit.setValue(-2f);
        assertEquals(0, compute(PassesKey.create(EVENING_PEAK, 1)).length);
    }
}
