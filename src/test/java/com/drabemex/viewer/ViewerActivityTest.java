package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.settings.AlarmSettingsActivity;
import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.settings.SettingsActivity;
import com.drabemex.viewer_pro.R;

import app.core.EntryCache;
import app.list.CometList;
import app.list.ItemAdapter;
import app.list.PlanetList;
import app.core.EventBus;
import app.core.Satellite;
import app.core.SatelliteStorage;
import app.core.Settings;
import app.core.Theme;
import ui.DetailsFragment;
import ui.FilterBarView;
import orbit.GroundStation;
import orbit.Pass;
import orbit.Planet;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CometsGraphQLServer;
import stubs.SatelliteFeedServer;

/** The main screen, started the way the manifest starts it, with the stand-in servers running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {
    /**
     * Address returned by the feed server. It is kept so one test can derive a failing address
     * from it and then put the original back.
     */
    static String feed;
    ActivityController<ViewerActivity> controller;
    ViewerActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        // The main and backup satellite properties both point at the same server, so either lookup
        // the app makes reaches the feed.
        feed = SatelliteFeedServer.start(0);
        System.setProperty("satellites.url", feed);
        System.setProperty("satellites.backup.url", feed);
        System.setProperty("comets.url", CometsGraphQLServer.start(0));
    }

    @Before
    public void reset() {
        // Static state outlives each test within the process, so everything the screen reads at
        // start is reset here: the settings, observable values, entry cache, current navigation
        // key and alarm scheduler.
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        EntryCache.getInstance().evictAll();
        NavigationKey.current = null;
        AlarmScheduler.instance = null;
    }

    @After
    public void finish() {
        // controller is still null if a test failed before start. Tearing it down and stopping the
        // time keys keeps one test's activity and clocks from running into the next.
        if (controller != null) controller.pause().stop().destroy();
        TimeKey.PRIMARY.stop();
        TimeKey.SECONDARY.stop();
        TimeKey.TERTIARY.stop();
    }

    /** A saved place, so no location prompt, and an update notice seen before. */
    static void savePlace() {
        // Location mode 1 is the same value a denied permission switches to in the grant test. A
        // stored hash of 1 still lets the update notice open once, as
        // updateNoticeOpensOncePerMessage shows.
        Settings.locationMode.setValue(1);
        Settings.latitude.setValue(52.52f);
        Settings.longitude.setValue(13.405f);
        Settings.locationName.setValue("Berlin");
        Settings.displayedMsgHash.setValue(1);
    }

    ViewerActivity start(String data) {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent carries the component and category a real launch
        // uses. When data is given, it is the URI the screen should open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (data != null) launch.setData(Uri.parse(data));
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(ViewerActivity.class, launch).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the loader thread, background tasks and the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round queues a no-op on the loader executor and waits for it to run. If that
        // executor runs tasks in order on one thread, every task queued earlier has then finished.
        // Then 20 ms of main-looper work runs so that posted results reach the views. With 600
        // rounds of 20 ms of idling and 20 ms of sleep, the loop gives up after at least about 24
        // seconds.
        for (int i = 0; i < 600; i++) {
            CountDownLatch done = new CountDownLatch(1);
            SatelliteLoader.executor.execute(done::countDown);
            // If the executor does not reach the latch within 20 seconds, it is taken as stuck and
            // the test fails at once.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // A real sleep gives threads outside the executor and the looper time to make
            // progress.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    RecyclerView list() {
        ViewGroup container = activity.findViewById(R.id.content_container);
        // The newest view added to the content container is taken as the list now shown. It is
        // measured and laid out at 480 by 8000 pixels, so its children exist at a known size, and
        // the great height lets the RecyclerView create a child for nearly every row.
        View view = container.getChildAt(container.getChildCount() - 1);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 8000);
        return (RecyclerView) view;
    }

    /** The rows of the shown list, each as its texts joined by spaces. */
    List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        // Only rows the RecyclerView has created as children are read. That is why list() lays it
        // out so tall.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).trim());
        return rows;
    }

    static String texts(View view) {
        // Every text is followed by a space so neighbouring views' words stay apart. A row holding
        // "SO-50" and "12:03" becomes "SO-50 12:03 " before the trim in rows(). Views that are
        // neither text nor group add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    View row(String text) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching is by substring of the joined texts, and the first matching child wins. So
            // row("ISS") also matches a row that reads "ISS passes" if that row comes first.
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + rows());
    }

    boolean hasRow(String text) {
        for (String row : rows()) if (row.contains(text)) return true;
        return false;
    }

    /** The intent the ShareActionProvider holds. */
    Intent sharedIntent() throws Exception {
        // The share provider hands its intent to an ActivityChooserModel that is kept per history
        // file and has no public getter. get and getIntent are therefore called by reflection,
        // with the default history file name.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
    }

    Intent nextStarted() {
        // Each call pops the oldest start not yet read, so successive calls see starts in order
        // and return null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    void clickMenu(int id) {
        // Pending looper work, such as building the options menu, runs first so the item exists
        // when it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(activity).clickMenuItem(id);
    }

    @Test
    public void startShowsTheMainListAndAsksForTheLocation() throws Exception {
        start(null);
        // Waits until the satellite cache holds all four satellites the test expects from the
        // feed.
        waitFor(() -> SatelliteCache.getAllSatellites().size() == 4);

        assertTrue(rows().toString(), hasRow("Events") && hasRow("ISS passes") && hasRow("Radio satellites") && hasRow("Satellites"));
        assertTrue(hasRow("GPS"));
        assertEquals("Satellite Viewer", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("ha_notification_channel"));
        // First run: the update notice only records the message.
        assertEquals(activity.getString(R.string.dialog_update_message).hashCode(), Settings.displayedMsgHash.getValue());
        assertNull(nextStarted());

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The neutral button of the location prompt leads to the screen where a place is entered.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void grantAsksForFineLocationAndADenialSwitchesToEnteredPlace() {
        start(null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button makes the activity request fine location, which the shadow records
        // as the last permission request.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial for that request is delivered directly with request code 1, as the system would
        // deliver it after the user declines.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, Settings.locationMode.getValue());
        assertEquals(LocationSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void updateNoticeOpensOncePerMessage() {
        savePlace();
        start(null);
        // The first start opens the notice and stores the current hash. The second start, after
        // the first instance is destroyed, finds that hash and starts nothing.
        assertEquals(UpdateDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().stop().destroy();

        start(null);
        assertNull(nextStarted());
    }

    @Test
    public void eventsListPassesFromTheStandInCatalogue() throws Exception {
        savePlace();
        Settings.displayCategories.setValue(true);
        // This is the same category mask that the radio satellite filter button produces in
        // filterBarChangesTheCategoriesAndTheText.
        Settings.visibleCategories.setValue(85 | 8);
        start("list://events");
        // The wait ends only when rows from every source are present and no row still reads
        // Calculating, so the checks below see finished results.
        waitFor(() -> hasRow("SO-50") && hasRow("NEOWISE") && hasRow("Sunset") && !hasRow("Calculating"));

        assertTrue(rows().toString(), hasRow("Sunrise") && hasRow("Does not set"));
        // The flare list ends with its message row once computed, unless it found flares.
        assertTrue(rows().toString(), hasRow("No flares") || hasRow("IRIDIUM"));
        assertEquals("Events", activity.getSupportActionBar().getTitle());
        assertEquals(NavigationKey.EVENTS, NavigationKey.getKey());
        // The list clock runs for the events list.
        assertTrue(TimeKey.TERTIARY.active);
        // The date picker item is handled by the events list, which opens a DatePickerDialog.
        clickMenu(R.id.action_datepicker);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void passRowTapOpensItsDetailsAndBackReturnsToTheList() throws Exception {
        savePlace();
        start("list://radiosats");
        waitFor(() -> hasRow("SO-50"));

        row("SO-50").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In the single-pane layout the details fragment replaces the list in the content
        // container.
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertTrue(details instanceof DetailsFragment);
        assertEquals("SO-50", SatelliteStateCache.getState().pass.satellite.name);
        assertEquals("detail", NavigationKey.getKey().getScheme());
        assertEquals("SO-50", activity.getSupportActionBar().getTitle());
        ViewPager pager = details.getView().findViewById(R.id.pager);
        // The details pager holds three pages for a pass.
        assertEquals(3, pager.getAdapter().getCount());

        // Each back press pops one level: from the details to the radio list, which restarts the
        // list clock, then to the main list, and finally out of the activity.
        activity.onBackPressed();
        assertEquals(NavigationKey.RADIOSATS, NavigationKey.getKey());
        assertTrue(TimeKey.TERTIARY.active);
        assertTrue(hasRow("SO-50"));
        activity.onBackPressed();
        assertEquals(NavigationKey.MAIN, NavigationKey.getKey());
        assertTrue(hasRow("Events"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowTapsOpenListsSatellitePassesAndScreens() throws Exception {
        savePlace();
        start(null);
        waitFor(() -> SatelliteCache.getAllSatellites().size() == 4);

        row("Satellites").performClick();
        assertEquals(NavigationKey.SATELLITES, NavigationKey.getKey());
        waitFor(() -> hasRow("SO-50"));
        // Both positions are looked up in the same trimmed form that rows() returns, so the ISS
        // row must come above the SO-50 row.
        assertTrue(rows().toString(), rows().indexOf(texts(row("ISS")).trim()) < rows().indexOf(texts(row("SO-50")).trim()));
        row("SO-50").performClick();
        // Tapping SO-50 opens its passes list, keyed by the satellite number 27607.
        assertEquals("list://passes?sat=27607", NavigationKey.getKey().toString());
        // The list clock runs for a list opened by a tap, after the previous list's view is gone.
        assertTrue(TimeKey.TERTIARY.active);
        waitFor(() -> hasRow("SO-50") && !hasRow("Calculating"));
        // Two back presses leave the passes list and then the satellites list, returning to the
        // main list.
        activity.onBackPressed();
        activity.onBackPressed();

        // The first row of the main list holds the location view, which shows the saved place's
        // name.
        TextView place = list().getChildAt(0).findViewById(R.id.locationView);
        assertEquals("Berlin", place.getText().toString());
        place.performClick();
        assertEquals(LocationSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void warningRowsOpenSystemSettings() throws Exception {
        Settings.displayedMsgHash.setValue(1);
        Application app = RuntimeEnvironment.getApplication();
        // With the GPS provider switched off, the main list shows its location warning row.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Replacing GetSatellites in the feed address with Missing points both properties at a
        // path whose load ends in the Server error row.
        String missing = feed.replace("GetSatellites", "Missing");
        System.setProperty("satellites.url", missing);
        System.setProperty("satellites.backup.url", missing);
        try {
            start(null);
            waitFor(() -> hasRow("Server error"));
        } finally {
            System.setProperty("satellites.url", feed);
            System.setProperty("satellites.backup.url", feed);
        }
        row("Location unavailable").performClick();
        // The rows start the system's location source and wireless settings screens.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextStarted().getAction());
        row("Satellite data unavailable").performClick();
        assertEquals("android.settings.WIRELESS_SETTINGS", nextStarted().getAction());
    }

    @Test
    public void menuOpensTheOtherScreens() {
        savePlace();
        start(null);
        // The two arrays run in parallel: item i must start screen i.
        int[] items = {R.id.action_location, R.id.action_settings, R.id.action_alarms, R.id.action_about};
        Class<?>[] screens = {LocationSettingsActivity.class, SettingsActivity.class, AlarmSettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            clickMenu(items[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // The console item is hidden because logProvideConsole was reset, yet the shadow's click
        // still reaches it and starts the log screen.
        assertFalse(activity.optionsMenu.findItem(R.id.action_console_log).isVisible());
        clickMenu(R.id.action_console_log);
        assertEquals(LogActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void menuHelpOpensThePageOfTheScreen() {
        savePlace();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers an activity that resolves the help page's view intent, so the screen finds an
        // app able to open it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/wiki/satellites_list")), browser);
        // The satellites list opens the help page that belongs to that list.
        start("list://satellites");
        clickMenu(R.id.action_help);
        Intent help = nextStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://help.example/wiki/satellites_list", help.getDataString());
    }

    @Test
    public void menuNightModeRecreatesInTheNightTheme() {
        savePlace();
        start(null);
        clickMenu(R.id.action_night_mode);
        assertTrue(Settings.nightMode.getValue());
        // recreate rebuilds the activity, which then picks up the theme the new setting selects.
        activity = controller.recreate().get();
        assertEquals(2, Theme.getThemeMode());
        assertEquals(0xFFD32F2F, Theme.resolveColor(activity, R.attr.dayColor));
    }

    @Test
    public void nightThemeControlsAreReadable() {
        Settings.nightMode.setValue(true);
        Settings.displayedMsgHash.setValue(1);
        // No place is saved, so the location prompt appears and gives dialog buttons to check
        // before the date picker.
        start("detail://body?kind=planet&index=5");
        shadowOf(Looper.getMainLooper()).idle();
        // The location prompt's buttons, then the date picker's.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertReadable(prompt.getButton(DialogInterface.BUTTON_NEUTRAL), prompt.getWindow().getDecorView());
        assertReadable(prompt.getButton(DialogInterface.BUTTON_POSITIVE), prompt.getWindow().getDecorView());
        prompt.dismiss();
        // The picker is opened directly for the primary clock, without going through a menu.
        activity.showDatePicker(TimeKey.PRIMARY);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertReadable(picker.getButton(DialogInterface.BUTTON_POSITIVE), picker.getWindow().getDecorView());
        picker.dismiss();
        // The selected tab, told apart from the others, and a filled button.
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // A tab's label is taken to be child 1 of its view. The other tab is index 1 when the
        // selected one is 0, and 0 otherwise, so it is never the selected tab.
        TextView selected = (TextView) ((ViewGroup) tabs.getTabAt(tabs.getSelectedTabPosition()).view).getChildAt(1);
        TextView other = (TextView) ((ViewGroup) tabs.getTabAt(tabs.getSelectedTabPosition() == 0 ? 1 : 0).view).getChildAt(1);
        assertTrue(selected.getCurrentTextColor() != other.getCurrentTextColor());
        assertReadable(selected, activity.getWindow().getDecorView());
        // A log screen built on its own under the night setting, to check its clear button too.
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertReadable(log.findViewById(R.id.logClearButton), log.getWindow().getDecorView());
    }

    /** The word's colour stands out from what the window draws at its view's left edge. */
    static void assertReadable(TextView word, View window) {
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        int[] at = new int[2];
        word.getLocationInWindow(at);
        // The sample point is two pixels in from the view's left edge and halfway down. For a
        // button at (40, 300) that is 48 high, it is (42, 324).
        int behind = picture.getPixel(at[0] + 2, at[1] + word.getHeight() / 2);
        // ColorUtils.calculateContrast requires an opaque background, so the sampled pixel is
        // forced to full alpha. On failure the message names the word and the sampled colour.
        assertTrue(word.getText() + " on " + Integer.toHexString(behind), ColorUtils.calculateContrast(word.getCurrentTextColor(), behind | 0xFF000000) >= 3);
    }

    @Test
    public void menuAddsAPassToTheCalendarAndSharesIt() throws Exception {
        savePlace();
        start("list://radiosats");
        waitFor(() -> hasRow("SO-50"));
        row("SO-50").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        clickMenu(R.id.action_add_event);
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("SO-50 pass", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The calendar event must end after it begins.
        assertTrue(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                > calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        assertTrue(activity.optionsMenu.findItem(R.id.action_share).isVisible());
        clickMenu(R.id.action_share);
        // Share is an action provider, so its intent is read from the provider rather than from a
        // started activity.
        Intent share = sharedIntent();
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Pass of SO-50 seen from Berlin"));
        // The elevation shared is the satellite's height above the horizon at the best moment.
        Pass pass = SatelliteStateCache.getState().pass;
        long time = pass.findBestEvent().timestampMillis;
        double elevation = pass.observer.toTopocentric(time, pass.satellite.orbit.propagate(time, false)[0]).latitude();
        assertTrue(text, text.contains("Elevation: " + Math.round(Math.toDegrees(elevation)) + "°"));

        // checkActivities(true) makes starts fail when no activity resolves them, so the second
        // calendar request ends in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickMenu(R.id.action_add_event);
        assertEquals("No calendar app found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flareUriOpensTheFlareForTheCalendarAndSharing() throws Exception {
        savePlace();
        start(null);
        waitFor(() -> SatelliteCache.getAllSatellites().size() == 4);
        // The first start only fills the satellite cache. That activity is destroyed before the
        // flare URI opens a new one.
        controller.pause().stop().destroy();
        // A minute at which the satellite is well above the horizon, as at a real flare, in a pass
        // that has not begun yet: first past the minutes at which the satellite is up now.
        orbit.Satellite iridium = SatelliteCache.getSatellite(24793).createOrbitSatellite();
        GroundStation observer = LocationTracker.currentObserver();
        // Rounds up to the next whole minute, so 125 000 ms becomes 180 000. The first loop then
        // moves past every minute at which the satellite is above the horizon. The second moves on
        // to the first minute of a later pass with an elevation of at least 30°.
        long time = (System.currentTimeMillis() / 60000 + 1) * 60000;
        while (observer.toTopocentric(time, iridium.orbit.propagate(time, false)[0]).latitude() > 0) time += 60000;
        while (observer.toTopocentric(time, iridium.orbit.propagate(time, false)[0]).latitude() < Math.toRadians(30)) time += 60000;
        start("detail://flare?sat=24793&time=" + time);
        // Starts queued by the launch, such as the update notice, are dropped so the calendar
        // intent is the next one read.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(time, SatelliteStateCache.getState().sighting.timestampMillis);
        // The flare time becomes the timestamp of the secondary clock.
        assertEquals(time, TimeKey.SECONDARY.getTimestamp());

        clickMenu(R.id.action_add_event);
        Intent calendar = nextStarted();
        assertEquals("Satellite flare", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The flare event lasts five minutes from the flare time.
        assertEquals(time + 5 * 60000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        clickMenu(R.id.action_share);
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).startsWith("Flare of IRIDIUM 7 seen from Berlin"));
    }

    @Test
    public void satellitesListAddsAndEditsCustomSatellites() throws Exception {
        savePlace();
        SatelliteStorage.saveCustomSatellites(Collections.singletonList(new Satellite(90001, 4, "MY SAT", "",
                Satellite.UNKNOWN.tle, "", "", 5f, 5f, true, false, false)));
        // The custom satellite is stored before start, so the list shows it next to the feed's
        // satellites.
        start("list://satellites");
        waitFor(() -> hasRow("MY SAT") && hasRow("SO-50"));

        row("MY SAT").findViewById(R.id.editIconView).performClick();
        Intent edit = nextStarted();
        assertEquals(AddSatelliteActivity.class.getName(), edit.getComponent().getClassName());
        // The edit icon opens the editor with the custom satellite's number as the sat_id extra.
        assertEquals(90001, edit.getIntExtra("sat_id", 0));
        clickMenu(R.id.action_add_satellite);
        assertEquals(AddSatelliteActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void filterBarChangesTheCategoriesAndTheText() throws Exception {
        savePlace();
        start("list://satellites");
        waitFor(() -> hasRow("SO-50"));
        // The filter item switches category display on, and that hides SO-50 until its category is
        // picked.
        clickMenu(R.id.action_filter);
        assertTrue(Settings.displayCategories.getValue());
        // The filter bar is looked up inside the panels container by the id 123456.
        FilterBarView bar = activity.findViewById(R.id.panels_container).findViewById(123456);
        assertEquals(View.VISIBLE, bar.getVisibility());
        waitFor(() -> !hasRow("SO-50"));

        // The radio satellite button sets the category mask that brings SO-50 back.
        bar.findViewById(R.id.radiosatButton).performClick();
        assertEquals(85 | 8, Settings.visibleCategories.getValue());
        waitFor(() -> hasRow("SO-50"));

        bar.findViewById(R.id.toggleTextButton).performClick();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.textFilterInput).getVisibility());
        ((EditText) bar.findViewById(R.id.textFilterInput)).setText("iss");
        // The text filter drops SO-50 and keeps the ISS row.
        waitFor(() -> !hasRow("SO-50"));
        assertTrue(hasRow("ISS"));
    }

    @Test
    public void filterTextWithALeadingSpaceMatchesOnlyItsWord() throws Exception {
        savePlace();
        Settings.displayCategories.setValue(true);
        Settings.visibleCategories.setValue(85 | 8);
        start("list://satellites");
        waitFor(() -> hasRow("SO-50"));
        FilterBarView bar = activity.findViewById(R.id.panels_container).findViewById(123456);
        bar.findViewById(R.id.toggleTextButton).performClick();
        // As a paste gives it.
        ((EditText) bar.findViewById(R.id.textFilterInput)).setText(" iss");
        // The leading space does not stop the text from matching ISS.
        waitFor(() -> !hasRow("SO-50"));
        assertTrue(hasRow("ISS"));

        // The events list searches the same text.
        controller.pause().stop().destroy();
        start("list://events");
        waitFor(() -> hasRow("Sunset") && !hasRow("Calculating"));
        // In the events list, passes of SO-50 are filtered out by the same text.
        assertFalse(rows().toString(), hasRow("SO-50"));
    }

    /** The image the timeline's play/pause button shows. */
    int playIcon() {
        // getCreatedFromResId gives the drawable resource the button currently shows, telling play
        // from pause.
        return shadowOf(((ImageButton) activity.findViewById(R.id.resumeButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void timelinePlaysPausesAndMovesTheDate() throws Exception {
        savePlace();
        start("detail://orbit?sat=25544");
        clickMenu(R.id.action_timeline);
        View pane = activity.findViewById(R.id.timelineLayout);
        assertEquals(View.VISIBLE, pane.getVisibility());

        // The timeline opens playing: the secondary clock runs and the button offers pause. Each
        // tap then toggles both.
        assertTrue(TimeKey.SECONDARY.active);
        assertEquals(R.drawable.ic_pause, playIcon());
        activity.findViewById(R.id.resumeButton).performClick();
        assertFalse(TimeKey.SECONDARY.active);
        assertEquals(R.drawable.ic_play, playIcon());
        activity.findViewById(R.id.resumeButton).performClick();
        assertTrue(TimeKey.SECONDARY.active);

        activity.findViewById(R.id.datePickerButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 10);
        // The picker is moved ten days ahead before its positive button is pressed.
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clock is expected at local midnight of the picked day. The comparison is in whole
        // seconds, so leftover milliseconds do not matter.
        later.set(Calendar.HOUR_OF_DAY, 0);
        later.set(Calendar.MINUTE, 0);
        later.set(Calendar.SECOND, 0);
        assertEquals(later.getTimeInMillis() / 1000, TimeKey.SECONDARY.getTimestamp() / 1000);
        // The list clock follows the timeline's clock to the same moment.
        assertEquals(TimeKey.SECONDARY.getTimestamp(), TimeKey.TERTIARY.getTimestamp());
        assertEquals(activity.getString(R.string.toast_precision), ShadowToast.getTextOfLatestToast());

        clickMenu(R.id.action_timeline);
        // A second click on the timeline item hides the pane again.
        assertEquals(View.GONE, pane.getVisibility());
    }

    @Test
    public void detailUriPicksTheTabAndTheInfoPageShowsTheSatellite() throws Exception {
        savePlace();
        start(null);
        waitFor(() -> SatelliteCache.getAllSatellites().size() == 4);
        controller.pause().stop().destroy();
        start("detail://info?sat=25544");
        DetailsFragment details = (DetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        ViewPager pager = details.getView().findViewById(R.id.pager);
        // The info URI selects pager page 2, which shows the satellite's number.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(texts(pager).contains("NORAD 25544"));
        // A recreated activity does not open the launch URI a second time.
        activity = controller.recreate().get();
        // After recreate the back stack still holds one entry, not a second copy of the URI's
        // details.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void planetRowOpensTheBodyAndARecycledRowDoesNotKeepThatTarget() throws Exception {
        savePlace();
        Settings.displayCategories.setValue(true);
        Settings.visibleCategories.setValue(85 | 32);
        start("list://events");
        waitFor(() -> hasRow("NEOWISE") && hasRow("Jupiter"));
        RecyclerView list = list();
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        int comet = -1, planet = -1;
        // The loop keeps the last index of each kind, giving one comet row and one planet row to
        // bind.
        for (int i = 0; i < adapter.items.size(); i++) {
            if (adapter.items.get(i) instanceof CometList.CometRow) comet = i;
            if (adapter.items.get(i) instanceof PlanetList.PlanetItem) planet = i;
        }
        // A planet row's view bound again to a comet, as the list does when it recycles rows.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, R.layout.row_pass);
        adapter.onBindViewHolder(holder, planet);
        holder.itemView.performClick();
        assertTrue(SatelliteStateCache.getState().event instanceof Planet);
        assertEquals("body", NavigationKey.getKey().getHost());
        activity.onBackPressed();
        adapter.onBindViewHolder(holder, comet);
        holder.itemView.performClick();
        assertEquals(NavigationKey.EVENTS, NavigationKey.getKey());
    }

    @Test
    public void filterButtonsStayFixedOnThePassesListAfterBack() throws Exception {
        savePlace();
        Settings.displayCategories.setValue(true);
        start(null);
        waitFor(() -> hasRow("ISS passes"));
        row("ISS passes").performClick();
        View iss = activity.findViewById(R.id.issButton);
        // On the passes list the ISS filter button has no click listener.
        assertFalse(iss.hasOnClickListeners());

        // Opening details and going back rebuilds the passes list. The button must stay without a
        // listener and dimmed to alpha 0.3.
        activity.onLocationSelected(NavigationKey.create("detail://orbit?sat=25544"));
        activity.onBackPressed();
        assertEquals(NavigationKey.PASSES, NavigationKey.getKey());
        assertFalse(iss.hasOnClickListeners());
        assertEquals(0.3f, iss.getAlpha(), 0);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPanesShowTheListAndTheDetailsSideBySide() throws Exception {
        savePlace();
        start(null);
        waitFor(() -> hasRow("Radio satellites"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_container) instanceof DetailsFragment);
        // In two panes the main list shows no Sky chart row.
        assertFalse(hasRow("Sky chart"));

        row("Radio satellites").performClick();
        waitFor(() -> hasRow("SO-50"));
        row("SO-50").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list stays; the details pane shows the pass.
        assertTrue(hasRow("SO-50"));
        assertEquals("SO-50", SatelliteStateCache.getState().pass.satellite.name);
    }
}
