/*
 * Checks the shared ticker that TimeKey.start runs. A key that follows the clock moves with each
 * tick, a key set by refresh to a given time stays there, and the ticker is gone once stopped.
 * tearDown stops both keys, so no ticker lasts into another test.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.core.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeKeyTest {
    @Before
    public void setUp() {
        EventBus.ObservableValue.values.clear();
        NetworkState.setState(NetworkState.ConnectionState.DISCONNECTED);
    }

    @After
    public void tearDown() {
        TimeKey.PRIMARY.stop();
        TimeKey.SECONDARY.stop();
    }

    @Test
    public void tickerMovesActiveKeysAndKeepsPinnedOnes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimeKey.PRIMARY.setValue(1L);
        TimeKey.PRIMARY.start(activity);
        TimeKey.SECONDARY.start(activity);
        // refresh with a time pins SECONDARY at 1000 ms, so later ticks leave it there.
        TimeKey.SECONDARY.refresh(1000L);
        long before = System.currentTimeMillis();

        // Over a second passes, so at least one tick is due; idling the looper runs it.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TimeKey.PRIMARY.getTimestamp() >= before);
        assertEquals(1000L, TimeKey.SECONDARY.getTimestamp());

        TimeKey.PRIMARY.stop();
        // Stopping PRIMARY clears the shared ticker field.
        assertNull(TimeKey.ticker);
    }
}
