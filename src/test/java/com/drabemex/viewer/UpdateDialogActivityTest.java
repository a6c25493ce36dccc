package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.drabemex.viewer_pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogActivityTest {
    @Test
    public void noticeShowsItsTextAndCloses() {
        UpdateDialogActivity activity = Robolectric.buildActivity(UpdateDialogActivity.class).setup().get();

        assertEquals("What's new in version 1.73", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_update_message), ((TextView) activity.findViewById(R.id.contentView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButton).getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
