/*
 * Checks that FlaresKey computes the flares in a two-hour window around a time, notifies
 * listeners, caches the result and drops faint flares in twilight. Each test clears observable
 * values and the EntryCache, and cuts the network. It loads a one-satellite catalogue with the
 * reflecting flag set, then sets latitude and longitude, from which
 * LocationTracker.currentObserver gives the site. The compute helper polls isCalculating while
 * idling the main looper until the work has ended.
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
import orbit.Flare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FlaresKeyTest {
    static final long HOUR = 3600 * 1000L;

    @Before
    public void setUp() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // The cache must be emptied, because a key with the same observer and window would
        // otherwise return an array left from an earlier test.
        EntryCache.getInstance().evictAll();
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
        // The ISS TLE stands in for a reflecting satellite.
        SatelliteCache.update(Collections.singletonList(new Satellite(25544, 12, "ISS (ZARYA)", "",
                Satellite.UNKNOWN.tle, "", "", -1.3f, -1.3f, true, false, true)), System.currentTimeMillis());
        Settings.locationMode.setValue(1);
    }

    /**
     * The first call's result is ignored. The loop waits up to 600 times 20 ms, about 12 s, idling
     * the main looper so that posted results land. The last call then returns the finished array.
     */
    static Flare[] compute(FlaresKey key) throws InterruptedException {
        key.getFlares();
        for (int i = 0; i < 600 && key.isCalculating(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(key.isCalculating());
        return key.getFlares();
    }

    @Test
    public void flaresOfOnePassAreAllPublishedAndCached() throws Exception {
        // One pass over 18S 12E gives two flares (mag -2.4 and 1.4) with the sun 9 degrees down.
        Settings.latitude.setValue(-18f);
        Settings.longitude.setValue(12f);
        long t = 1428209000000L;
        FlaresKey key = new FlaresKey(LocationTracker.currentObserver(), t - HOUR, t + HOUR);
        // A one-element array lets the anonymous listener count calls, since captured locals must
        // be effectively final.
        final int[] notified = {0};
        EventBus.register(new EventBus.BaseTopicListener(key) {
            @Override public void onTopicChanged(EventBus.Topic topic) { notified[0]++; }
        });

        Flare[] flares = compute(key);

        assertEquals(2, flares.length);
        assertEquals(25544, flares[0].satellite.catalogNumber);
        // Both flares belong to one pass, so they fall within five minutes of each other.
        assertTrue(Math.abs(flares[1].timestampMillis - flares[0].timestampMillis) < 5 * 60000);
        // The check allows more than two notifications, so it holds however often the key
        // publishes while calculating.
        assertTrue(notified[0] >= 2);
        // A new key with an equal observer and window returns the very same array, which shows the
        // result comes from the cache instead of a new calculation.
        assertSame(flares, new FlaresKey(LocationTracker.currentObserver(), t - HOUR, t + HOUR).getFlares());
    }

    @Test
    public void faintFlaresInTwilightAreDropped() throws Exception {
        // Two flares (mag 0.0 and 1.7) with the sun only 2 degrees down over 20S 30E.
        Settings.latitude.setValue(-20f);
        Settings.longitude.setValue(30f);
        long t = 1428120250000L;

        // An empty result means both flares in the comment above were removed, though neither is
        // fainter than the 1.4 kept in the night test by much.
        assertEquals(0, compute(new FlaresKey(LocationTracker.currentObserver(), t - HOUR, t + HOUR)).length);
    }
}
