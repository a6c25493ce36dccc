/*
 * Checks the alarm settings screen opened from the main screen's menu. Its boxes set the alarm
 * filter and the satellite id list, AlarmScheduler finds the next pass and schedules an alarm five
 * minutes before it, and the menu icon follows. setUp loads the catalogue from the local feed
 * server the same way SatelliteLoaderTest does, and the MainScreen rule builds the scheduler.
 * settle waits on UpdateInProgress, and eventAlarm reads the alarms from Robolectric's
 * AlarmManager shadow. The last test sets the latest alarm time through the preference's
 * TimePicker dialog.
 */
package com.drabemex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.drabemex.base.App;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.NetworkState;
import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.viewer.AlarmScheduler;
import com.drabemex.viewer.MainScreen;
import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Settings;

import orbit.Pass;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.SatelliteFeedServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsActivityTest {
    @Rule
    public final MainScreen main = new MainScreen();

    static String feed;

    @BeforeClass
    public static void startFeed() throws Exception {
        feed = SatelliteFeedServer.start(0);
    }

    /** Fresh settings, a fixed place and the stand-in catalogue (today's epochs), as at app start. */
    @Before
    public void setUp() throws Exception {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // Removes listeners left by scheduler instances from earlier tests. The name prefix also
        // catches classes nested in AlarmScheduler, so only the new scheduler reacts to changes.
        for (List<EventBus.TopicListener> listeners : EventBus.observers.values()) {
            listeners.removeIf(l -> l.getClass().getName().startsWith(AlarmScheduler.class.getName()));
        }
        Settings.locationMode.setValue(1);
        Settings.latitude.setValue(50f);
        Settings.longitude.setValue(10f);
        // The main screen builds the scheduler.
        AlarmScheduler.instance = null;
        // Points the loader at the feed, checks the network, and refreshes, so the catalogue holds
        // the feed's satellites.
        System.setProperty("satellites.url", feed);
        NetworkState.checkState();
        SatelliteLoader.refreshIfConnected();
        CountDownLatch done = new CountDownLatch(1);
        // The latch task queues behind the download on the loader thread, and idling the looper
        // then applies what the download posted.
        SatelliteLoader.executor.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    PreferenceFragmentCompat open() {
        // Opens the screen through its menu item and returns the fragment in its settings
        // container.
        AlarmSettingsActivity activity = main.open(R.id.action_alarms, AlarmSettingsActivity.class).get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Lets the pass search run until the scheduler has finished its update. */
    static void settle() throws InterruptedException {
        // Loops while UpdateInProgress is true or still null, that is until an update has run and
        // ended; at most 1500 rounds of 20 ms, about 30 s.
        for (int i = 0; i < 1500 && !Boolean.FALSE.equals(AlarmScheduler.UpdateInProgress.instance.getValue()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.FALSE, AlarmScheduler.UpdateInProgress.instance.getValue());
    }

    /** The alarm for an event (the daily wake-up carries no data), or null. */
    static ShadowAlarmManager.ScheduledAlarm eventAlarm() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // The daily wake-up alarm carries no data URI, so the first alarm that has one is the
            // event alarm.
            if (shadowOf(alarm.operation).getSavedIntent().getData() != null) return alarm;
        }
        return null;
    }

    /** Checks that the alarm fires the lead time before the pass it names starts (rise or first sight). */
    static void assertAlarmForPass(int satId, boolean atRise) {
        ShadowAlarmManager.ScheduledAlarm alarm = eventAlarm();
        Uri uri = shadowOf(alarm.operation).getSavedIntent().getData();
        // The URI of the alarm must equal the one stored in alarmEventUri.
        assertEquals(Settings.alarmEventUri.getValue(), uri.toString());
        assertTrue(uri.toString().startsWith("detail://pass?sat=" + satId + "&"));
        long event = AlarmScheduler.instance.nextAlarmTime;
        // The alarm fires five minutes before the event, so an event at 20:10:00 gives a trigger
        // at 20:05:00.
        assertEquals(event - 5 * 60000L, alarm.triggerAtTime);
        // The test expects the event more than 14 minutes from now and inside the alarm window.
        assertTrue(event > System.currentTimeMillis() + 14 * 60000L);
        assertTrue(AlarmScheduler.instance.isWithinAlarmWindow(event));
        // The pass the URI names starts at that time.
        Pass pass = NavigationKey.toPass(NavigationKey.create(uri.toString()));
        // atRise compares with the rise, and otherwise with the early event, the first sight; the
        // two may differ by up to 2 s.
        long start = (atRise ? pass.findRiseEvent() : pass.findEarlyEvent()).timestampMillis;
        assertEquals(event, start, 2000);
    }

    /** The icon of the main screen's alarm item. */
    int alarmIcon() {
        // getCreatedFromResId tells which drawable the menu icon was made from.
        return shadowOf(main.controller.get().optionsMenu.findItem(R.id.action_alarms).getIcon()).getCreatedFromResId();
    }

    @Test
    public void typeBoxSchedulesTheNextPassAndOffCancels() throws Exception {
        PreferenceFragmentCompat fragment = open();
        CheckBoxPreference radio = fragment.findPreference("alarms_radiosats");
        assertFalse(radio.isChecked());

        // Checking the radio box sets the filter to 8, and the next pass found is of id 27607,
        // with the alarm at its rise.
        radio.performClick();
        settle();
        assertEquals(8, Settings.alarmsFilter.getValue());
        assertAlarmForPass(27607, true);
        assertEquals(R.drawable.ab_alarms_on, alarmIcon());

        // Unchecking sets the filter back to 0, cancels the event alarm and turns the icon off.
        radio.performClick();
        settle();
        assertEquals(0, Settings.alarmsFilter.getValue());
        assertNull(eventAlarm());
        assertEquals(R.drawable.ab_alarms_off, alarmIcon());
    }

    @Test
    public void satelliteBoxAloneSchedulesForThatSatellite() throws Exception {
        // With the passes list set to 27607, the screen shows a box keyed by that id and titled
        // SO-50.
        NavigationKey.INSTANCE.setValue(NavigationKey.create("list://passes?sat=27607"));
        PreferenceFragmentCompat fragment = open();
        CheckBoxPreference so50 = fragment.findPreference("27607");
        assertEquals("SO-50", so50.getTitle().toString());
        // With alarmUseClock on, the alarm is scheduled with alarm clock info, as checked below.
        fragment.findPreference("alarm_use_clock").performClick();
        assertTrue(Settings.alarmUseClock.getValue());

        so50.performClick();
        settle();
        assertNotNull(eventAlarm().getAlarmClockInfo());
        // The chosen ids are stored in the main_settings preferences under alarms_satids.
        assertEquals("27607", App.getContext().getSharedPreferences("main_settings", 0).getString("alarms_satids", ""));
        // Chosen alone, it alarms at its first sight rather than at its rise.
        assertAlarmForPass(27607, false);
    }

    @Test
    public void satelliteBoxAddsToTheTypeBoxes() throws Exception {
        // Filter 64 shows up as the Starlink box already checked.
        Settings.alarmsFilter.setValue(64);
        NavigationKey.INSTANCE.setValue(NavigationKey.create("list://passes?sat=27607"));
        PreferenceFragmentCompat fragment = open();
        assertTrue(((CheckBoxPreference) fragment.findPreference("alarms_starlink")).isChecked());

        // No Starlink in the catalogue: the alarm is for the chosen satellite.
        fragment.findPreference("27607").performClick();
        settle();
        assertAlarmForPass(27607, false);
    }

    /**
     * Searches depth first for the first view of the type, the root view before its children;
     * returns null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void timeOfDayIsPickedInItsDialog() {
        PreferenceFragmentCompat fragment = open();
        // Clicking the preference opens its dialog fragment, which is then found by the tag the
        // preference library gives it.
        fragment.findPreference("alarm_latest").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialogFragment = (DialogFragment) fragment.requireFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        TimePicker picker = find(dialogFragment.getDialog().getWindow().getDecorView(), TimePicker.class);
        // The latest time starts at 23:30.
        assertEquals(23, (int) picker.getCurrentHour());
        assertEquals(30, (int) picker.getCurrentMinute());

        // 21:15 is picked and confirmed.
        picker.setCurrentHour(21);
        picker.setCurrentMinute(15);
        ((AlertDialog) dialogFragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time is stored as minutes after midnight: 21 * 60 + 15 = 1275.
        assertEquals(21 * 60 + 15, Settings.alarmLatest.getValue());
        // Leaves the settings screen through the home button, back to the main screen.
        MainScreen.tapHome(fragment.requireActivity());
    }
}
