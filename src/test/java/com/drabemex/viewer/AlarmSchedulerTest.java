/*
 * Checks AlarmScheduler.isWithinAlarmWindow, which counts an event only if its time of day lies in
 * the window from alarmEarliest to alarmLatest, given in minutes after midnight, and if it is far
 * enough ahead of now.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.EventBus;
import app.core.Settings;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    /**
     * Seconds and milliseconds stay those of now, so the result can fall up to a minute after
     * hour:minute; being tomorrow keeps it clear of the lead-time rule.
     */
    static long tomorrowAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void eventsCountInsideTheTimeOfDayWindowAndAfterTheLeadTime() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        AlarmScheduler scheduler = new AlarmScheduler(RuntimeEnvironment.getApplication());

        // Default window 7:30 to 23:30.
        assertTrue(scheduler.isWithinAlarmWindow(tomorrowAt(7, 30)));
        assertFalse(scheduler.isWithinAlarmWindow(tomorrowAt(23, 30)));
        // A window over midnight, 22:00 to 6:00.
        Settings.alarmEarliest.setValue(22 * 60);
        Settings.alarmLatest.setValue(6 * 60);
        assertTrue(scheduler.isWithinAlarmWindow(tomorrowAt(23, 45)));
        assertTrue(scheduler.isWithinAlarmWindow(tomorrowAt(5, 59)));
        assertFalse(scheduler.isWithinAlarmWindow(tomorrowAt(12, 0)));
        // Too soon: an event must come later than now + lead time (10 min) + 9 min.
        Settings.alarmEarliest.setValue(0);
        Settings.alarmLatest.setValue(24 * 60);
        Settings.alarmLeadTime.setValue(10);
        // With a 10-minute lead, the limit is now + 19 minutes, so +18 minutes is rejected and +20
        // minutes accepted.
        assertFalse(scheduler.isWithinAlarmWindow(System.currentTimeMillis() + 18 * 60000L));
        assertTrue(scheduler.isWithinAlarmWindow(System.currentTimeMillis() + 20 * 60000L));
    }
}
