/*
 * Checks that the start-up ListTask loads the stored catalogue file and the custom satellites into
 * SatelliteCache. Tests first write the catalogue and custom files, run loadCatalogue, and then
 * inspect the cache contents, its timestamp and the derived data status. loadCatalogue queues
 * ListTask on SatelliteLoader's executor and queues a latch behind it. It relies on the executor
 * running tasks in order, so that awaiting the latch waits for the load. It then idles the main
 * looper so that main-thread results are applied.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.EventBus;
import app.core.Satellite;
import app.core.SatelliteStorage;
import app.core.Settings;
import com.drabemex.proto.SatInfoMessage;
import com.drabemex.proto.SatInfosMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ListTaskTest {
    static final String ISS_TLE = Satellite.UNKNOWN.tle;

    @Before
    public void setUp() {
        // Dropping preferences and observable values keeps one test's settings and cached values
        // out of the next.
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // Keeps a stale catalogue from starting a download.
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
    }

    /** Runs the start-up load the way ViewerActivity queues it and lets the main thread take the result. */
    static void loadCatalogue() throws InterruptedException {
        SatelliteLoader.executor.execute(ListTask.LIST_TASK);
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only after ListTask if tasks run in order; 10 s bounds a load that
        // hangs.
        SatelliteLoader.executor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedAndCustomSatellitesReachTheCacheWithTheFileTime() throws Exception {
        // The stored file holds two satellites and the custom list a third, all with different
        // catalogue numbers, so a merged load gives three entries.
        SatelliteStorage.saveSatellitesToFile(SatelliteStorage.getSatellitesFile(), Arrays.asList(
                new Satellite(25544, 12, "ISS (ZARYA)", "", ISS_TLE, "", "145.800", -1.3f, -3.5f, true, true, false),
                new Satellite(43017, 5, "AO-91", "", ISS_TLE, "435.250", "145.960", 5f, 4f, false, true, false)));
        SatelliteStorage.saveCustomSatellites(Collections.singletonList(
                new Satellite(90001, 4, "My sat", "", ISS_TLE, "", "", 4f, 4f, true, false, false)));

        loadCatalogue();

        assertEquals(3, SatelliteCache.getAllSatellites().size());
        assertEquals("AO-91", SatelliteCache.getSatellite(43017).name);
        assertTrue(SatelliteCache.getSatellite(90001).custom);
        // The cache timestamp is the file's modification time, not the time of loading, and a file
        // written moments ago counts as CURRENT.
        assertEquals(SatelliteStorage.getSatellitesFile().lastModified(), SatelliteCache.getTimestamp());
        assertEquals(CometDataStatusTracker.DataStatus.CURRENT, CometDataStatusTracker.getStatus());
    }

    @Test
    public void customSatellitesLoadWithoutStoredCatalogue() throws Exception {
        // With the catalogue file gone, the load must still bring in the custom list; the key set
        // shows that nothing else was added.
        SatelliteStorage.getSatellitesFile().delete();
        SatelliteStorage.saveCustomSatellites(Collections.singletonList(
                new Satellite(90001, 4, "My sat", "", ISS_TLE, "", "", 4f, 4f, true, false, false)));

        loadCatalogue();

        assertEquals(Collections.singleton(90001), SatelliteCache.getSatelliteMap().keySet());
    }

    @Test
    public void recordWithoutMaxMagnitudeKeepsTheCatalogue() throws Exception {
        // The builder leaves out the maximum magnitude, which the cache then holds as NaN instead
        // of rejecting the record.
        SatInfoMessage plain = new SatInfoMessage.Builder().id(25544).category(12).name("ISS (ZARYA)").tle(ISS_TLE)
                .magnitude(-1.3f).is_visible(true).is_ham(false).is_iridium(false).build();
        // Written straight through the proto adapter, so the file holds a record with that field
        // absent.
        try (FileOutputStream out = new FileOutputStream(SatelliteStorage.getSatellitesFile())) {
            SatInfosMessage.ADAPTER.encode(out, new SatInfosMessage(Collections.singletonList(plain)));
        }

        loadCatalogue();

        assertEquals(1, SatelliteCache.getAllSatellites().size());
        assertTrue(Float.isNaN(SatelliteCache.getSatellite(25544).maxMagnitude));
    }
}
