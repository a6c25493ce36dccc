package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogActivityTest {
    @Rule
    public final MainScreen main = new MainScreen();

    @Test
    public void noticeShowsItsTextAndCloses() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // A notice seen before, for another message: the main screen opens it at start.
        Settings.displayedMsgHash.setValue(1);
        main.start(null);
        UpdateDialogActivity activity = main.started(UpdateDialogActivity.class).get();

        assertEquals("What's new in version 1.73", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_update_message), ((TextView) activity.findViewById(R.id.contentView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButton).getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
