/*
 * Checks SatelliteLoader against the local feed server: a download fills SatelliteCache and the
 * stored file, a failing primary URL falls back to the backup URL, and a failing server sets
 * SERVER_ERROR and is retried later. The loader reads both URLs from system properties. connect
 * points both at a path that does not exist, and each test then points one of them at the feed.
 * The settle helper is the point of sync: it waits until the loader thread has run what was queued
 * before it, then idles the main looper for what the loader posted there.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.EventBus;
import app.core.Satellite;
import app.core.SatelliteStorage;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SatelliteFeedServer;

@RunWith(RobolectricTestRunner.class)
public class SatelliteLoaderTest {
    /**
     * URL of the working feed, set once for the class.
     */
    static String feed;
    /**
     * Same server with another path, so every request to it fails.
     */
    static String missing;

    @BeforeClass
    public static void startFeed() throws Exception {
        feed = SatelliteFeedServer.start(0);
        missing = feed.replace("GetSatellites.ashx", "Missing.ashx");
    }

    @Before
    public void connect() throws InterruptedException {
        // No download may reach the real hosts, nor one left over from an earlier test start.
        EventBus.unregister(SatelliteLoader.connectivityListener);
        System.setProperty("satellites.url", missing);
        System.setProperty("satellites.backup.url", missing);
        // Lets any download still queued finish before the catalogue is emptied, so it cannot fill
        // the cache again later.
        settle();
        // An empty catalogue with time 0, so each test starts with no satellites.
        SatelliteCache.update(new ArrayList<>(), 0);
        // Each test below needs a CONNECTED state before it asks for a refresh.
        assertEquals(NetworkState.ConnectionState.CONNECTED, NetworkState.checkState());
    }

    // Runs what the loader thread has queued, then what it posted to the main thread.
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task queues behind the loader's earlier tasks on its thread, so its count-down
        // shows those have run.
        SatelliteLoader.executor.execute(done::countDown);
        // Fails after 20 s instead of hanging when the loader does not finish.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadStoresAndPublishesTheFeed() throws Exception {
        System.setProperty("satellites.url", feed);
        SatelliteLoader.refreshIfConnected();
        settle();

        // The feed holds four satellites, and the checks below read its fields: category, the
        // joined alternative names, and the iridium and ham flags.
        assertEquals(4, SatelliteCache.getAllSatellites().size());
        Satellite iss = SatelliteCache.getSatellite(25544);
        assertEquals(12, iss.category);
        assertEquals("ISS (ZARYA), ZARYA", iss.alternativeNames);
        assertTrue(SatelliteCache.getSatellite(24793).iridium);
        assertTrue(SatelliteCache.getSatellite(27607).ham);
        // The same four are also written to the satellites file, and the data status turns
        // CURRENT.
        assertEquals(4, SatelliteStorage.loadSatellites(SatelliteStorage.getSatellitesFile()).size());
        assertEquals(CometDataStatusTracker.DataStatus.CURRENT, CometDataStatusTracker.getStatus());
        // The download is over, so the state leaves LOADING.
        assertEquals(NetworkState.ConnectionState.CONNECTED, NetworkState.getState());
    }

    @Test
    public void backupServerIsTriedWhenThePrimaryFails() throws Exception {
        System.setProperty("satellites.backup.url", feed);
        SatelliteLoader.refreshIfConnected();
        settle();

        assertEquals(4, SatelliteCache.getAllSatellites().size());
    }

    @Test
    public void serverErrorSetsServerErrorAndRetriesLater() throws Exception {
        // Both URLs still point at the missing path, so the primary and the backup both fail.
        SatelliteLoader.refreshIfConnected();
        settle();

        assertEquals(NetworkState.ConnectionState.SERVER_ERROR, NetworkState.getState());
        assertTrue(SatelliteCache.getAllSatellites().isEmpty());
        // The next check is due between 20 and 30 s from now.
        long wait = NetworkState.nextCheckTime - System.currentTimeMillis();
        assertTrue(wait > 20_000 && wait <= 30_000);

        // 30 s later the next clock tick checks the network again, and the stale data is fetched.
        System.setProperty("satellites.url", feed);
        // connect removed the connectivity listener, so it is added back here for the time tick to
        // reach the loader.
        EventBus.register(SatelliteLoader.connectivityListener);
        // Setting zero makes the next check due at once instead of waiting out the delay.
        NetworkState.nextCheckTime = 0;
        EventBus.notifyTopic(TimeKey.PRIMARY);
        settle();

        assertEquals(4, SatelliteCache.getAllSatellites().size());
        assertEquals(NetworkState.ConnectionState.CONNECTED, NetworkState.getState());
    }
}
