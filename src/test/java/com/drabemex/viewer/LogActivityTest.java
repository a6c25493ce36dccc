package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import app.core.AppLog;
import app.core.EventBus;
import app.core.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    ActivityController<ViewerActivity> main;

    /** Starts the main screen as the launcher does and returns what its menu item starts (past the update notice). */
    Intent fromMenu(int item) {
        main = Robolectric.buildActivity(ViewerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(main.get()).clickMenuItem(item));
        Intent next;
        do next = shadowOf(main.get()).getNextStartedActivity();
        while (next.getComponent().getClassName().equals(UpdateDialogActivity.class.getName()));
        return next;
    }

    @After
    public void stopMain() {
        if (main != null) main.pause().stop().destroy();
        TimeKey.PRIMARY.stop();
        TimeKey.SECONDARY.stop();
        TimeKey.TERTIARY.stop();
    }

    @Test
    public void consoleShowsEntriesAtTheLevelAndClearEmptiesIt() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        synchronized (AppLog.recentLogs) {
            AppLog.recentLogs.clear();
            AppLog.recentLogs.add(new AppLog.LogEntry(2, System.currentTimeMillis(), "a debug line", null));
            AppLog.recentLogs.add(new AppLog.LogEntry(4, System.currentTimeMillis(), "a warning line", null));
        }
        Settings.logLevel.setValue("WARNING");
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, fromMenu(R.id.action_console_log)).setup().get();
        TextView log = activity.findViewById(R.id.logView);
        Spinner spinner = activity.findViewById(R.id.logLevelSpinner);
        assertEquals(3, spinner.getSelectedItemPosition());
        assertTrue(log.getText().toString().contains("a warning line"));
        assertTrue(!log.getText().toString().contains("a debug line"));

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("DEBUG", Settings.logLevel.getValue());
        assertTrue(log.getText().toString().contains("a debug line"));

        activity.findViewById(R.id.logClearButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppLog.recentLogs.isEmpty());
        assertEquals("", log.getText().toString());
    }
}
