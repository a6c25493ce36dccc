package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogActivityTest {
    ActivityController<ViewerActivity> main;

    @After
    public void stopMain() {
        main.pause().stop().destroy();
        TimeKey.PRIMARY.stop();
        TimeKey.SECONDARY.stop();
        TimeKey.TERTIARY.stop();
    }

    @Test
    public void noticeShowsItsTextAndCloses() {
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        // A notice seen before, for another message: the main screen opens it at start.
        Settings.displayedMsgHash.setValue(1);
        main = Robolectric.buildActivity(ViewerActivity.class).setup();
        Intent notice = shadowOf(main.get()).getNextStartedActivity();
        UpdateDialogActivity activity = Robolectric.buildActivity(UpdateDialogActivity.class, notice).setup().get();

        assertEquals("What's new in version 1.73", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_update_message), ((TextView) activity.findViewById(R.id.contentView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButton).getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
