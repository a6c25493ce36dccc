/*
 * Checks the update notice that the main screen starts when it finds a stored message hash of 1.
 * open() resets the settings, sets the night mode and stores that hash, then starts the main
 * screen and builds the notice it launched. One test reads the notice's title and body, checks
 * that the upgrade button is hidden and closes the notice. The other draws the whole window with
 * native graphics and compares each text colour with the pixel painted beside it, by day and by
 * night.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateDialogActivityTest {
    @Rule
    public final MainScreen main = new MainScreen();

    /** The notice as the main screen opens it at start, after a notice seen before for another message. */
    UpdateDialogActivity open(boolean night) {
        // Fresh preferences and observable values, so the night-mode and hash values set next are
        // the only ones this notice sees.
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        Settings.nightMode.setValue(night);
        Settings.displayedMsgHash.setValue(1);
        // A null intent makes start use the launcher's intent. The notice is then picked out of
        // the intents the main screen started.
        main.start(null);
        return main.started(UpdateDialogActivity.class).get();
    }

    @Test
    public void noticeShowsItsTextAndCloses() {
        UpdateDialogActivity activity = open(false);

        assertEquals("What's new in version 1.73", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_update_message), ((TextView) activity.findViewById(R.id.contentView)).getText().toString());
        // On this notice the upgrade button is not shown at all, so it takes up no space in the
        // layout.
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButton).getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noticeIsReadableByDayAndByNight() {
        for (boolean night : new boolean[]{false, true}) {
            // Each pass goes through open, whose call to start destroys the previous main screen
            // before the next one is built.
            UpdateDialogActivity activity = open(night);
            View window = activity.getWindow().getDecorView();
            // The window must not be wider than the display, or the one-line checks below would
            // not reflect a real screen.
            assertTrue(window.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
            // The decor view is drawn into an ARGB bitmap so the colours actually painted can be
            // read back. The class-level native graphics mode gives real pixels.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));

            for (int id : new int[]{R.id.titleView, R.id.contentView}) {
                TextView text = activity.findViewById(id);
                // One line each on this screen, and its colour stands out from what is drawn at the line's end.
                assertEquals(1, text.getLineCount());
                // The sample point is two pixels in from the view's right edge and halfway down.
                // For a view 300 wide and 40 high at (16, 100) in the window, that is pixel (314,
                // 120).
                int[] at = new int[2];
                text.getLocationInWindow(at);
                int behind = picture.getPixel(at[0] + text.getWidth() - 2, at[1] + text.getHeight() / 2);
                // Body and title text must reach a ratio above 4.5, which is stricter than the 3
                // asked of the button word below.
                assertTrue(ColorUtils.calculateContrast(text.getCurrentTextColor(), behind) > 4.5);
            }
            // The Close button's word stands out from the button, left of the word.
            TextView close = activity.findViewById(R.id.closeButton);
            int[] at = new int[2];
            close.getLocationInWindow(at);
            // The sample is taken an eighth of the way across the button. For a button 160 wide at
            // x = 40 that is x = 60, on the button's fill rather than on its letters.
            int button = picture.getPixel(at[0] + close.getWidth() / 8, at[1] + close.getHeight() / 2);
            assertTrue(ColorUtils.calculateContrast(close.getCurrentTextColor(), button) >= 3);
        }
    }
}
