/*
 * start points the app at the local servers and launches the activity. settle then polls
 * screenTexts until the screen stops changing. screenshot draws the window and any shown dialogs
 * into one bitmap, and screenTexts walks the same views again for printing; shownDialogs and lay
 * serve both. Nothing is asserted: the run fails only on an exception, and a screen that never
 * settles still yields a PNG once the wait runs out.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.CometsGraphQLServer;
import stubs.GeocoderServer;
import stubs.SatelliteFeedServer;

/**
 * Starts the app the way a phone does, with Robolectric as the phone: the stand-in servers of
 * stubs/ run on 127.0.0.1 and the app's server settings (system properties) point at them; the
 * manifest's launcher activity starts through the manifest's Application, with the data URI of
 * -Dstart.uri if given. The main looper runs until the lists are computed; then a PNG of the
 * window goes to -Dstart.png (default start.png in the temp folder) and the texts on screen are
 * printed. Not part of the normal test run (the name does not end in Test):
 *   mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.uri=list://events]
 * Other options: -Dstart.qualifiers=sw600dp (a large screen), -Dstart.seconds=90 (longest wait).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets each server take a free port. These properties are set before the
        // Application or activity is touched, so the app's first read already finds the local
        // URLs.
        System.setProperty("satellites.url", SatelliteFeedServer.start(0));
        // The backup feed points at the same server, so a fallback also stays local.
        System.setProperty("satellites.backup.url", System.getProperty("satellites.url"));
        System.setProperty("comets.url", CometsGraphQLServer.start(0));
        System.setProperty("geocoder.url", GeocoderServer.start(0));
        // Qualifiers are set before the activity is built so that its resources and display
        // metrics come from them.
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w360dp-h640dp-xhdpi"));

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String uri = System.getProperty("start.uri", "");
        if (!uri.isEmpty()) launch.setData(Uri.parse(uri));
        // The class comes from the launch intent's component; asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Seconds become milliseconds: the default of 90 gives a 90,000 ms limit.
        settle(activity, Long.getLong("start.seconds", 90L) * 1000);

        File png = new File(System.getProperty("start.png", new File(System.getProperty("java.io.tmpdir"), "start.png").getPath()));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + (uri.isEmpty() ? "" : " with " + uri) + "; window: " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        for (String text : screenTexts(activity)) System.out.println("  " + text);
    }

    /**
     * Runs the main looper (and lets the app's threads work) until no text says it is still
     * calculating or loading and the texts, digits aside, stay the same for two seconds.
     */
    static void settle(Activity activity, long longest) throws InterruptedException {
        long end = System.currentTimeMillis() + longest, stableSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor advances the looper's clock and runs tasks that are due. The real sleep
            // gives the app's background threads wall-clock time to finish.
            Thread.sleep(100);
            String texts = String.join("\n", screenTexts(activity));
            // Digits are dropped so that ticking times or counts do not restart the wait: "12:01
            // left" and "12:02 left" both become ": left".
            String shape = texts.replaceAll("[0-9]", "");
            if (!shape.equals(last)) {
                last = shape;
                stableSince = System.currentTimeMillis();
            }
            boolean busy = texts.contains("Calculating") || texts.contains("Loading");
            // Returns only once nothing is busy and the shape has held for 2,000 ms. If the
            // deadline passes first, the loop just ends and start carries on.
            if (!busy && System.currentTimeMillis() - stableSince >= 2000) return;
        }
    }

    /** The activity window, with any shown dialog drawn over it. */
    static Bitmap screenshot(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has width 0. The display size is then used, and
        // the view is measured and laid out to exactly that size.
        int width = root.getWidth() > 0 ? root.getWidth() : metrics.widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : metrics.heightPixels;
        if (root.getWidth() == 0) lay(root, width, height, View.MeasureSpec.EXACTLY);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : shownDialogs()) {
            View decor = dialog.getWindow().getDecorView();
            // A dialog that has not been laid out gets at most 90% of each side; a 720 × 1280
            // window gives at most 648 × 1152.
            if (decor.getWidth() == 0) lay(decor, width * 9 / 10, height * 9 / 10, View.MeasureSpec.AT_MOST);
            // Each dialog first dims everything drawn so far, so two dialogs dim the window twice.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog; save and restore keep the shift from carrying over to the next
            // dialog.
            canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    static void lay(View view, int width, int height, int mode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        // Keeps only dialogs still showing, since the shadow's list can also hold dialogs that
        // were shown earlier.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(dialog);
        return shown;
    }

    /** Texts of the shown text views inside the window, then those of shown dialogs. */
    static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        // Views starting at or below the window's bottom are left out. Before layout the height is
        // 0 and the limit is Integer.MAX_VALUE, so nothing is cut; dialogs are never cut.
        collect(root, root.getHeight() > 0 ? root.getHeight() : Integer.MAX_VALUE, texts);
        for (Dialog dialog : shownDialogs()) collect(dialog.getWindow().getDecorView(), Integer.MAX_VALUE, texts);
        return texts;
    }

    static void collect(View view, int bottom, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A zero-height view has not been laid out, so its position means nothing and the view is
        // kept.
        if (view.getHeight() > 0 && location[1] >= bottom) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and line breaks become spaces, so each text prints on one
            // line.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), bottom, texts);
        }
    }
}
