package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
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
    public void aboutShowsVersionAndAuthorLinks() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, fromMenu(R.id.action_about)).setup().get();

        assertEquals("Satellite Viewer v1.73", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        TextView author = activity.findViewById(R.id.calculationsAuthorView);
        assertEquals("Alex Sample", author.getText().toString());
        URLSpan[] links = ((Spanned) author.getText()).getSpans(0, author.length(), URLSpan.class);
        assertTrue(links[0].getURL().startsWith("mailto:alex.sample@mail.example"));
        // No translator credit in this language.
        assertEquals(View.GONE, activity.findViewById(R.id.translationAuthorRow).getVisibility());
    }
}
