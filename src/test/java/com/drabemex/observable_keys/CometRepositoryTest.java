/*
 * Runs CometRepository's load task against a GraphQL stub server and checks which comets end up in
 * the in-memory list and in the cache file. The stub's URL is passed once per class through the
 * comets.url system property. Before each test, the settings and the shown list are reset. Helpers
 * turn comets into names, read the cache file back through the Comets adapter, and write a
 * backdated one-comet cache. Another helper polls while idling the main looper, because results
 * reach the list through the handler on the main thread.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.core.CometCache;
import app.core.EventBus;
import app.core.Settings;

import com.drabemex.proto.Comet;
import com.drabemex.proto.Comets;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CometsGraphQLServer;

@RunWith(RobolectricTestRunner.class)
public class CometRepositoryTest {
    final Handler handler = new Handler(Looper.getMainLooper());

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before any test, so every load task in the class queries the stub instead of a real
        // service.
        System.setProperty("comets.url", CometsGraphQLServer.start(0));
    }

    @Before
    public void reset() {
        // Dropping preferences and the shown list keeps one test's settings and comets from
        // leaking into the next.
        Settings.Setting.preferences = null;
        CometRepository.instance.comets = new ArrayList<>();
    }

    static List<String> names(List<Comet> comets) {
        List<String> names = new ArrayList<>();
        for (Comet comet : comets) {
            names.add(comet.name);
        }
        return names;
    }

    static List<String> shown() {
        return names(CometRepository.instance.comets);
    }

    static List<String> stored() throws Exception {
        return names(Comets.ADAPTER.decode(Files.readAllBytes(CometCache.cacheFile().toPath())).comets);
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 s in all, idling the main looper each time so that
     * posted results are applied. It fails if the condition never holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void storeOldComet(long age) throws Exception {
        File file = CometCache.cacheFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A single Halley entry lets tests tell a cached list apart from the NEOWISE list the
            // stub returns.
            Comets.ADAPTER.encode(out, new Comets(Collections.singletonList(new Comet("1P", "Halley", 28.0, 1.0, 8.0))));
        }
        // The backdated modification time is what makes the cache look old; the assert catches a
        // file system that refuses the change.
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
    }

    @Test
    public void withoutStoredCometsTheQueryFillsTheRepositoryAndFile() throws Exception {
        new CometRepository.LoadCometsTask(handler).execute();
        waitFor(() -> !shown().isEmpty());

        // Limit 5 and 14 days: ZTF was seen too long ago, Encke has no position.
        assertEquals(Collections.singletonList("NEOWISE"), shown());
        Comet neowise = CometRepository.instance.comets.get(0);
        assertEquals("C/2020 F3", neowise.id);
        assertEquals(2.0, neowise.current_magnitude, 0);
        assertEquals(9.45, neowise.right_ascension, 0);
        assertEquals(42.3, neowise.declination, 0);
        // The file can be written after the list is shown, so the test waits for it separately
        // before comparing.
        waitFor(() -> CometCache.cacheFile().exists());
        assertEquals(shown(), stored());
    }

    @Test
    public void cometsOlderThanADayAreFetchedAgain() throws Exception {
        storeOldComet(25 * 3600 * 1000L);
        new CometRepository.LoadCometsTask(handler).execute();
        waitFor(() -> shown().contains("NEOWISE"));

        // Exceptions are treated as not yet, since the file may still hold Halley or be unreadable
        // while the query result is stored.
        waitFor(() -> {
            try {
                return stored().equals(Collections.singletonList("NEOWISE"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void freshCometsAreShownWithoutQuery() throws Exception {
        storeOldComet(3600 * 1000L);
        new CometRepository.LoadCometsTask(handler).execute();
        waitFor(() -> !shown().isEmpty());
        // The extra wait and idle give a query, had one started, time to arrive, so the
        // Halley-only checks show that no refresh happened.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("Halley"), shown());
        assertEquals(Collections.singletonList("Halley"), stored());
    }

    @Test
    public void changingTheCometMagnitudeLimitFetchesAgain() throws Exception {
        // The observer carries the setting change to the repository through the handler. It is
        // unregistered in finally so that later tests do not fetch again.
        HandlerObserver observer = new HandlerObserver(Settings.magLimitComets, handler);
        EventBus.register(observer);
        try {
            Settings.magLimitComets.setValue(10f);
            waitFor(() -> !shown().isEmpty());

            assertEquals(Arrays.asList("NEOWISE", "Olbers", "Tsuchinshan-ATLAS"), shown());
        } finally {
            EventBus.unregister(observer);
        }
    }
}
