/*
 * Drives CometDataStatusTracker by filling SatelliteCache with catalogues of different ages and
 * checks the status it derives. Observable values are cleared before each test, so no earlier
 * status carries over. The network is set to disconnected, so an aged catalogue does not start a
 * download that would change the timestamp mid-test.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.EventBus;
import app.core.Satellite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CometDataStatusTrackerTest {
    @Before
    public void setUp() {
        EventBus.ObservableValue.values.clear();
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
    }

    @Test
    public void statusFollowsTheAgeOfTheCatalogue() {
        List<Satellite> one = Collections.singletonList(Satellite.UNKNOWN);
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();

        // With nothing in the cache yet, the status is UNAVAILABLE before any age is considered.
        assertEquals(CometDataStatusTracker.DataStatus.UNAVAILABLE, CometDataStatusTracker.getStatus());

        // The ages 23, 30 and 50 hours fall on either side of the thresholds; the exact boundaries
        // lie somewhere between them and are not pinned down here.
        SatelliteCache.update(one, now - 23 * hour);
        assertEquals(CometDataStatusTracker.DataStatus.CURRENT, CometDataStatusTracker.getStatus());
        assertFalse(CometDataStatusTracker.isStale());

        SatelliteCache.update(one, now - 30 * hour);
        assertEquals(CometDataStatusTracker.DataStatus.OUTDATED, CometDataStatusTracker.getStatus());
        assertTrue(CometDataStatusTracker.isStale());

        SatelliteCache.update(one, now - 50 * hour);
        assertEquals(CometDataStatusTracker.DataStatus.OUTDATED_WARN, CometDataStatusTracker.getStatus());

        // An empty list with a fresh timestamp still reads as UNAVAILABLE, so having no satellites
        // outranks the catalogue's age.
        SatelliteCache.update(Collections.<Satellite>emptyList(), now);
        assertEquals(CometDataStatusTracker.DataStatus.UNAVAILABLE, CometDataStatusTracker.getStatus());
    }
}
