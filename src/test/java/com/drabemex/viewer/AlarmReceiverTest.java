/*
 * Exercises AlarmReceiver from boot, through a scheduled alarm, to the notification it posts,
 * including a flare alarm and the wake lock kept while a catalogue refresh runs. setUp fixes the
 * place and loads the catalogue from a local feed server through SatelliteLoader, then empties the
 * cache. Each test thus starts with no scheduler, no listener left by an earlier one and a
 * catalogue that counts as stale. settleLoader and settle wait for the loader's executor and for
 * AlarmScheduler's update, idling the main looper between checks.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.drabemex.observable_keys.NetworkState;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteLoader;

import app.core.EventBus;
import app.core.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.SatelliteFeedServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    static String feed;
    Application app;

    @BeforeClass
    public static void startFeed() throws Exception {
        feed = SatelliteFeedServer.start(0);
    }

    /** A stored catalogue (satellites.dat from the stand-in feed) and a fixed place; no scheduler yet. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // EventBus.observers is static, so listeners of earlier schedulers would still get events.
        // The prefix also matches nested and anonymous classes, whose names begin with the outer
        // name and "$".
        for (List<EventBus.TopicListener> listeners : EventBus.observers.values()) {
            listeners.removeIf(l -> l.getClass().getName().startsWith(AlarmScheduler.class.getName()));
        }
        AlarmScheduler.instance = null;
        // Mode 1 with latitude 50 and longitude 10 gives a fixed place for pass and flare
        // predictions.
        Settings.locationMode.setValue(1);
        Settings.latitude.setValue(50f);
        Settings.longitude.setValue(10f);
        System.setProperty("satellites.url", feed);
        // The connection state is read first, so refreshIfConnected sees it and loads from the
        // feed; settleLoader then waits for that load.
        NetworkState.checkState();
        SatelliteLoader.refreshIfConnected();
        settleLoader();
        // The cache is emptied with timestamp 0 after the load.
        SatelliteCache.update(new ArrayList<>(), 0);
    }

    static void settleLoader() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the same executor as the load, and the wait is capped at 20
        // seconds.
        SatelliteLoader.executor.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the refresh setUp left running end first (its new catalogue restarts the update), then the update. */
    static void settle() throws InterruptedException {
        settleLoader();
        // The loop keeps going while the flag is TRUE or not yet set, and ends only on FALSE. 1500
        // passes of 20 ms bound it near 30 seconds, and no assert follows, so the checks after it
        // report any timeout.
        for (int i = 0; i < 1500 && !Boolean.FALSE.equals(AlarmScheduler.UpdateInProgress.instance.getValue()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bootSchedulesAndTheAlarmNotifiesWithTheOpeningIntent() throws Exception {
        // A nonzero alarms filter turns alarms on; the last test leaves the default and gets no
        // alarms.
        Settings.alarmsFilter.setValue(8);
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // The wake lock taken at boot is released once the update is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = null;
        // Only the pass alarm's saved intent carries a data URI, so the loop picks it out of all
        // scheduled alarms.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (intent.getData() != null) alarm = intent;
        }
        // The alarm names satellite 27607, whose notification below is titled SO-50.
        assertTrue(alarm.getData().toString().startsWith("detail://pass?sat=27607&"));

        // Handing the saved intent back to the receiver acts as the alarm firing.
        new AlarmReceiver().onReceive(app, alarm);
        settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("ha_notification_channel", notification.getChannelId());
        assertEquals("SO-50", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Pass "));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens ViewerActivity on the same detail URI the alarm carried.
        assertEquals(ViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(alarm.getData(), open.getData());
    }

    @Test
    public void flareAlarmNotifiesTheFlare() throws Exception {
        // The time is now, cut to whole minutes, plus 60 minutes, in milliseconds. For example,
        // 1,000,030,000 ms gives 16,667 minutes, then 16,727, then 1,003,620,000 ms.
        String uri = "detail://flare?sat=24793&time=" + (System.currentTimeMillis() / 60000 + 60) * 60000;
        new AlarmReceiver().onReceive(app, new Intent().setData(Uri.parse(uri)));
        settle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("IRIDIUM 7", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Flare at "));
        // The notification keeps the flare URI unchanged, time included.
        assertEquals(uri, shadowOf(notification.contentIntent).getSavedIntent().getData().toString());
    }

    @Test
    public void withAlarmsOffTheWakeLockIsHeldOnlyUntilTheRefreshEnds() throws Exception {
        // The emptied catalogue counts as stale, so a refresh is loading.
        assertEquals(NetworkState.ConnectionState.LOADING, NetworkState.getState());
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the boot with alarms off, the wake lock is still held because the refresh setUp
        // left running has not ended.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        settleLoader();
        // The lock goes once the loader settles, and with alarms off nothing was scheduled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
