/*
 * Starts the main screen with the launcher's intent under Robolectric, clicks one of its menu
 * items and builds whichever screen that item started, so that other tests reach screens the way a
 * user would. Each call to start first tears down any earlier instance. open chains start into
 * started, and started drops queued intents for other classes until one matches. As a JUnit rule,
 * after() destroys the running controller and stops the three shared time keys, so neither carries
 * over into the next test.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen as the launcher starts it, for tests of the screens it opens; stopped with its
 * clocks after each test.
 */
public class MainScreen extends ExternalResource {
    /**
     * Controller of the main screen that is running now. It is null before the first start and
     * after stop. Tests read its activity through this field, for example to inspect the options
     * menu.
     */
    public ActivityController<ViewerActivity> controller;

    /** Starts the main screen with the given launch intent (null: the launcher's). */
    public ViewerActivity start(Intent launch) {
        // Stopping before building keeps at most one main screen alive, even when a test calls
        // start twice.
        stop();
        controller = Robolectric.buildActivity(ViewerActivity.class, launch).setup();
        // Runs the main-looper work that setup posted within 100 ms, such as starting the update
        // notice or other screens, before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    /** Starts the main screen, picks the menu item and starts the screen it opens. */
    public <T extends Activity> ActivityController<T> open(int item, Class<T> screen) {
        // clickMenuItem returns false when the item could not be clicked, so the test fails here
        // with a clear cause instead of later in started.
        assertTrue(shadowOf(start(null)).clickMenuItem(item));
        return started(screen);
    }

    /** Starts the screen of that class that the main screen started last (past the update notice). */
    public <T extends Activity> ActivityController<T> started(Class<T> screen) {
        // getNextStartedActivity pops started intents oldest first. The loop throws away intents
        // for other classes until one names the wanted class, or the queue runs dry and leaves
        // null.
        Intent next;
        do next = shadowOf(controller.get()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(screen.getName()));
        assertNotNull(screen.getName() + " not started", next);
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Taps the toolbar's home arrow of the screen and checks that the screen closes. */
    public static void tapHome(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ArrayList<View> arrow = new ArrayList<>();
        // The navigation button has no id of its own, so it is looked up by the content
        // description the toolbar gives it. get(0) throws if no view matched.
        toolbar.findViewsWithText(arrow, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrow.get(0).performClick();
        assertTrue(screen.isFinishing());
    }

    void stop() {
        // Steps the activity through pause, stop and destroy in lifecycle order. Clearing the
        // field then lets stop be called again without effect.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    @Override
    protected void after() {
        stop();
        // The time keys are shared static clocks, so they are stopped here to keep their ticks out
        // of the next test.
        TimeKey.PRIMARY.stop();
        TimeKey.SECONDARY.stop();
        TimeKey.TERTIARY.stop();
    }
}
