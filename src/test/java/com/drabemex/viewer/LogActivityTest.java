/*
 * Checks the console log screen opened from the main screen's menu. The test seeds the shared
 * recent-log list with one entry at level 2 and one at level 4 and stores WARNING as the level,
 * then expects only the higher entry to show. Picking an entry in the spinner writes DEBUG back
 * into the setting and widens the text. The clear button empties both the shared list and the text
 * view.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabemex.viewer_pro.R;

import app.core.AppLog;
import app.core.EventBus;
import app.core.Settings;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    @Rule
    public final MainScreen main = new MainScreen();

    @Test
    public void consoleShowsEntriesAtTheLevelAndClearEmptiesIt() {
        // Resets the preferences handle and the observable values, so settings left behind by
        // another test in the same process do not leak into this one.
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // The shared list is refilled while holding its lock, because other threads may add
        // entries to it while the test runs.
        synchronized (AppLog.recentLogs) {
            AppLog.recentLogs.clear();
            AppLog.recentLogs.add(new AppLog.LogEntry(2, System.currentTimeMillis(), "a debug line", null));
            AppLog.recentLogs.add(new AppLog.LogEntry(4, System.currentTimeMillis(), "a warning line", null));
        }
        Settings.logLevel.setValue("WARNING");
        // The settings switch shows the menu's console item.
        Settings.logProvideConsole.setValue(true);
        // The list is seeded before the screen opens, so the first assertions see both entries.
        LogActivity activity = main.open(R.id.action_console_log, LogActivity.class).get();
        assertTrue(main.controller.get().optionsMenu.findItem(R.id.action_console_log).isVisible());
        TextView log = activity.findViewById(R.id.logView);
        Spinner spinner = activity.findViewById(R.id.logLevelSpinner);
        // Spinner position 3 goes with the stored WARNING level, and position 1 with DEBUG, as the
        // assertion after setSelection(1) shows.
        assertEquals(3, spinner.getSelectedItemPosition());
        assertTrue(log.getText().toString().contains("a warning line"));
        assertTrue(!log.getText().toString().contains("a debug line"));

        spinner.setSelection(1);
        // Idling the main looper for a second lets the spinner's selection callback and the text
        // refresh run before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("DEBUG", Settings.logLevel.getValue());
        assertTrue(log.getText().toString().contains("a debug line"));

        activity.findViewById(R.id.logClearButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppLog.recentLogs.isEmpty());
        assertEquals("", log.getText().toString());
    }
}
