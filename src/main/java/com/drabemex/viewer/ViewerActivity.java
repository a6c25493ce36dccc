/*
 * Runs the main screen: a list fragment in the content container, plus a details fragment that
 * either sits in its own container (two-pane) or is swapped into the content container with a
 * back-stack entry. Navigation is driven by URIs. onLocationSelected swaps fragments and calls
 * openUri, which turns the URI's host and query into a SatelliteState stored in
 * SatelliteStateCache and then publishes the URI on NavigationKey. refreshToolbarState reads that
 * shared state to set the title, the up arrow and which menu items show. The display time in
 * TimeKey.SECONDARY either runs live or is pinned to an event by syncDisplayTime; liveMode mirrors
 * whether it runs and, with the timeline's visibility, survives recreation. stateListener is
 * registered only between onResume and onPause, so state-driven toolbar and play-button updates
 * happen only while the activity is resumed.
 */
package com.drabemex.viewer;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.drabemex.base.App;
import com.drabemex.observable_keys.CometRepository;
import com.drabemex.observable_keys.HandlerObserver;
import com.drabemex.observable_keys.ListTask;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.SatelliteStateCache.SatelliteState;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.proto.Comet;
import com.drabemex.settings.AlarmSettingsActivity;
import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.settings.SettingsActivity;
import com.drabemex.viewer_pro.R;

import app.core.ColorUtil;
import app.core.EventBus;
import app.core.PlanetDrawer;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;
import app.list.ActionClickListener;
import app.list.ListItem;
import app.list.NavigationClickListener;
import app.list.WelcomeRows;

import orbit.Flare;
import orbit.MoonPosition;
import orbit.Pass;
import orbit.Planet;
import orbit.PositionProvider;
import orbit.SatellitePass;
import orbit.Sun;
import orbit.TimedEvent;

import util.IntentUtil;

import ui.CalendarIntents;
import ui.DatePickerListener;
import ui.DetailsFragment;
import ui.EnterLocationListener;
import ui.FilterBarView;
import ui.GrantPermissionListener;
import ui.ShareTextFormatter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * An activity representing a list of satellites. On handsets it presents the
 * list and opens a {@link DetailsFragment} for a selected item; on tablets the
 * list and the details are shown side by side.
 */
public class ViewerActivity extends AppCompatActivity
    implements SatelliteListFragment.OnLocationSelectedListener {

    /**
     * Request code checked in onRequestPermissionsResult; a result with any other code is ignored
     * there.
     */
    private static final int REQUEST_LOCATION = 1;
    // allow vector drawables to be loaded from resources
    static {
        // Runs once when the class loads, so it takes effect before the first onCreate inflates
        // any layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Created during construction, which Android performs on the main thread, so it posts to the
     * main looper; it is handed to the comet load task and to the comet subscription.
     */
    public final Handler handler = new Handler();

    /**
     * Replaced on every onCreateOptionsMenu, so it is null until the menu exists; the share branch
     * of onOptionsItemSelected gives it its intent.
     */
    public ShareActionProvider shareActionProvider;
    /**
     * In two-pane layouts it is created once in onCreate and stays in details_container. In
     * single-pane layouts it is set when a detail URI is opened and cleared by goBack. The help
     * item reads its pager page.
     */
    public DetailsFragment detailFragment;

    /**
     * Kept so refreshToolbarState can update items outside menu callbacks; it is null until
     * onCreateOptionsMenu runs, and the menu part of refreshToolbarState is skipped while it is
     * null.
     */
    public Menu optionsMenu;
    /**
     * True while TimeKey.SECONDARY runs in real time, false while it is pinned. onResume starts
     * SECONDARY only when this is true, and onSaveInstanceState stores the display time only when
     * it is false.
     */
    public boolean liveMode;

    /**
     * Watches the secondary time key, the state cache and three settings. A SECONDARY change only
     * redraws the play button; a change on any other topic refreshes the whole toolbar.
     */
    public final EventBus.BaseTopicListener stateListener = new EventBus.BaseTopicListener(TimeKey.SECONDARY, SatelliteStateCache.INSTANCE, Settings.visibleCategories, Settings.alarmsFilter, Settings.alarmsSatids) {

        @Override
        public void onTopicChanged(EventBus.Topic topic) {
            if (topic == TimeKey.SECONDARY) {
                // Passing false redraws the icon only when the key's running state differs from
                // liveMode.
                updatePlayButton(false);
            } else {
                refreshToolbarState();
            }
        }
    };

    /**
     * Sets the theme, starts background loading, builds the layout and fragments, restores the
     * timeline and display time, then shows first-run dialogs and creates the notification
     * channel.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Theme mode 2 selects the night style. It has to be set before super.onCreate and
        // setContentView, because a theme set after views are inflated does not reach them.
        if (Theme.getThemeMode() == 2) {
            setTheme(R.style.NightTheme);
        }
        super.onCreate(savedInstanceState);
        // Replaced on every creation, including the recreate() triggered by the night mode item,
        // so later Theme.getInstance() calls see this activity's setup.
        Theme.instance = new Theme(this, Theme.getThemeMode());

        Context context = getApplicationContext();
        // Created once per process and given the application context rather than the activity, so
        // later activity instances reuse it.
        if (AlarmScheduler.instance == null) {
            AlarmScheduler.instance = new AlarmScheduler(context);
        }

        // Queues the satellite list task on the loader's executor each time the activity is
        // created.
        SatelliteLoader.executor.execute(ListTask.LIST_TASK);

        // load the comets in the background
        AsyncTask<Void, Void, List<Comet>> cometTask = new CometRepository.LoadCometsTask(handler);
        // THREAD_POOL_EXECUTOR lets the comet load run in parallel instead of waiting behind other
        // tasks on AsyncTask's default serial executor.
        cometTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The subscription is static, so this check stops a recreated activity from registering a
        // second observer.
        if (CometRepository.subscription == null) {
            EventBus.register(CometRepository.subscription = new HandlerObserver(Settings.magLimitComets, handler));
        }

        setContentView(R.layout.activity_viewer);

        // Making the toolbar the support action bar is what lets getSupportActionBar() in
        // refreshToolbarState return it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // App.twoPane is true only when the layout has a details container, that is, the two-pane
        // layout; most single-pane branches below test its negation.
        App.twoPane = findViewById(R.id.details_container) != null;

        // replace rather than add, so any fragment already restored into details_container is
        // swapped out instead of stacked under the new one.
        if (detailFragment == null && App.twoPane) {
            detailFragment = new DetailsFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.details_container, detailFragment);
            fragmentTransaction.commit();
        }

        // Only on a fresh start. After recreation the fragment manager restores the list itself,
        // and adding another would stack two lists. The arguments fall back to an empty bundle, so
        // the fragment never gets null arguments.
        if (savedInstanceState == null) {
            Fragment satelliteList = new SatelliteListFragment();
            satelliteList.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_container, satelliteList);
            fragmentTransaction.commit();
        } else {
            // No navigation runs on recreation, so the restored state is shown in the toolbar here
            // instead.
            refreshToolbarState();
        }

        // The pane is rebuilt through toggleTimeline, which inflates it on first use and then
        // flips its visibility.
        if (savedInstanceState != null && savedInstanceState.containsKey("timeline_visible") && savedInstanceState.getBoolean("timeline_visible")) {
            toggleTimeline();
        }

        // Restore an overridden display time, otherwise run in live mode.
        if (savedInstanceState != null && savedInstanceState.containsKey("display_time")) {
            // The saved time pins SECONDARY, and liveMode false keeps onResume from starting it
            // again.
            long timestamp = savedInstanceState.getLong("display_time");
            TimeKey.SECONDARY.refresh(timestamp);
            liveMode = false;
        } else {
            liveMode = true;
        }

        // A data URI in the launch intent is opened as though it had been selected in the list;
        // a recreated activity has it on its restored back stack already.
        if (savedInstanceState == null && getIntent().getData() != null) {
            // The intent's data string is turned into a navigation URI and follows the same path
            // as a selection made in the list.
            onLocationSelected(NavigationKey.create(getIntent().getData().toString()));
        }

        // Compares the hash of the current update message with the hash of the last message shown.
        Settings.IntSetting displayedMsgHashSetting = Settings.displayedMsgHash;
        int displayedMsgHash = displayedMsgHashSetting.getValue();
        String updateMessage = getString(R.string.dialog_update_message);

        // A stored value of 0 counts as the first run: the hash is saved and no dialog opens.
        // Otherwise the dialog opens only when the message differs from the last one shown and is
        // not empty. Saving the new hash afterwards makes each distinct message appear once.
        if (displayedMsgHash == 0) {
            // first application run, no dialog
            displayedMsgHashSetting.setValue(updateMessage.hashCode());

        } else if (updateMessage.hashCode() != displayedMsgHash && !updateMessage.isEmpty()) {
            // showing the dialog
            Intent intent = new Intent(this, UpdateDialogActivity.class);
            startActivity(intent);

            // updating the hash
            displayedMsgHashSetting.setValue(updateMessage.hashCode());
        }

        // check permissions
        Context settingsContext = App.getContext();
        // The preferences are opened lazily from the application context if nothing has set them
        // yet; onCreateOptionsMenu and refreshToolbarState repeat the same step.
        if (Settings.Setting.preferences == null && settingsContext != null) {
            Settings.Setting.preferences = settingsContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences preferences = Settings.Setting.preferences;
        // A missing preferences object reads as location mode 0, so in that case the dialog
        // depends only on the permission check.
        int locationMode = preferences != null ? preferences.getInt("location_mode", 0) : 0;
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Mode 0 without fine-location permission offers two ways forward: enter a location by
        // hand or grant the permission.
        if (locationMode == 0 && !hasLocationPermission) {
            AlertDialog.Builder locationDialog = new AlertDialog.Builder(this);
            locationDialog.setTitle(R.string.dialog_location_title);
            locationDialog.setIcon(R.drawable.location_dialog);
            locationDialog.setMessage(R.string.dialog_location_message);
            EnterLocationListener enterListener = new EnterLocationListener(this);
            locationDialog.setNeutralButton(R.string.dialog_location_enter_location, enterListener);
            GrantPermissionListener permissionListener = new GrantPermissionListener(this);
            locationDialog.setPositiveButton(R.string.dialog_location_grant_permission, permissionListener);
            locationDialog.create().show();
        }

        // create the notification channel
        Context appContext = getApplicationContext();
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // leaves its user settings alone, so repeating this on every create is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = appContext.getString(R.string.channel_name);
            String channelDescription = appContext.getString(R.string.channel_description);

            NotificationChannel channel = new NotificationChannel("ha_notification_channel", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Keeps the menu for later updates, sets the console item from a preference that defaults to
     * hidden, attaches a fresh share provider, and tints every icon. The state-dependent items are
     * then set by refreshToolbarState.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem consoleItem = menu.findItem(R.id.action_console_log);
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences preferences = Settings.Setting.preferences;
        consoleItem.setVisible(preferences != null ? preferences.getBoolean("log_provide_console", false) : false);

        shareActionProvider = new ShareActionProvider(this);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        MenuItemCompat.setActionProvider(shareItem, shareActionProvider);
        // The share item shows only when a pass is selected, the same rule refreshToolbarState
        // applies.
        shareItem.setVisible(SatelliteStateCache.getState().pass != null);

        // Icons come from resources untinted, so each one is tinted here; items without an icon
        // are skipped.
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable iconDrawable = item.getIcon();

            if (iconDrawable != null) {
                ColorUtil.tintDrawable(iconDrawable);
                item.setIcon(iconDrawable);
            }
        }

        // Earlier refreshes skipped the menu part because optionsMenu was null, so the items are
        // brought up to date now.
        refreshToolbarState();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each handled id returns true; any other id goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow acts like the back key. goBack's result is ignored because
            // refreshToolbarState shows the arrow only while the back stack has an entry.
            goBack();
        } else if (id == R.id.action_add_event) {
            // A calendar event needs a selected pass; when a sighting is also set, the sighting is
            // what gets added.
            SatelliteState state = SatelliteStateCache.getState();
            Pass pass = state.pass;

            if (pass != null) {
                Flare flare = state.sighting;

                if (flare != null) {
                    // add flare event
                    Intent calIntent = CalendarIntents.newEventIntent();
                    // The flare's catalog number is looked up in the app's satellite cache to get
                    // the name used in the description.
                    Satellite sat = SatelliteCache.getSatellite(flare.satellite.catalogNumber);
                    String title = getString(R.string.calendar_flare_title);
                    String message = getString(R.string.calendar_flare_content);
                    String description = String.format(message, sat.name) + "\n" + ShareTextFormatter.formatShareText(this, flare.toEvent());
                    long timestamp = flare.timestampMillis;

                    calIntent.putExtra(Events.TITLE, title);
                    calIntent.putExtra(Events.DESCRIPTION, description);
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timestamp);
                    // A flare event lasts five minutes: a begin of 1,000,000 ms gives an end of
                    // 1,300,000 ms.
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, timestamp + 5 * DateUtils.MINUTE_IN_MILLIS);

                    try {
                        startActivity(calIntent);
                    } catch (ActivityNotFoundException e) {
                        // With no calendar app installed, startActivity throws, so a toast is
                        // shown instead of crashing.
                        Toast.makeText(this, R.string.calendar_no_activity, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // add pass event
                    orbit.Satellite sat = pass.satellite;
                    Intent calIntent = CalendarIntents.newEventIntent();
                    String title = getString(R.string.calendar_pass_title);
                    calIntent.putExtra(Events.TITLE, String.format(title, sat.name));

                    // Whether the satellite is in a visible category decides which events are
                    // used. Visible: best, rise and set. Otherwise: brightest, early and visible.
                    // Begin, end and description are added only when found, so the calendar falls
                    // back to its own defaults.
                    boolean isVisible = Satellite.shouldShow(sat, NavigationKey.getVisibleCategories());
                    SatellitePass best = isVisible ? pass.findBestEvent() : pass.findBrightestEvent();
                    if (best != null) {
                        String message = getString(R.string.calendar_pass_content);
                        String description = String.format(message, sat.name) + "\n" + ShareTextFormatter.formatShareText(this, best);
                        calIntent.putExtra(Events.DESCRIPTION, description);
                    }

                    TimedEvent rise = isVisible ? pass.findRiseEvent() : pass.findEarlyEvent();
                    if (rise != null) calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, rise.timestampMillis);
                    TimedEvent set = isVisible ? pass.findSetEvent() : pass.findVisibleEvent();
                    if (set != null) calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, set.timestampMillis);

                    try {
                        startActivity(calIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.calendar_no_activity, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (id == R.id.action_timeline) {
            // The toolbar refresh redraws the timeline icon to match the new pane state.
            toggleTimeline();
            refreshToolbarState();
        } else if (id == R.id.action_night_mode) {
            Settings.BooleanSetting option = Settings.nightMode;
            // The setting is flipped first and recreate() reruns onCreate, where the theme is
            // chosen before any view exists.
            option.setValue(!option.getValue());
            recreate();
        } else if (id == R.id.action_console_log) {
            startActivity(new Intent(this, LogActivity.class));
        } else if (id == R.id.action_share) {
            // Builds a text/plain ACTION_SEND. A sighting takes precedence over a pass; with
            // neither, intent stays null and the provider keeps its previous intent.
            Intent intent = null;
            SatelliteState state = SatelliteStateCache.getState();
            Flare sighting = state.sighting;

            if (sighting != null) {
                // share flare event
                intent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain");
                String timestamp = Theme.getInstance().dateTimeFormat.format(sighting.timestampMillis);
                String title = getString(R.string.share_flare_title);
                String subject = String.format(title, timestamp);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                // The flare's catalog number is resolved through the satellite cache to get a
                // display name.
                String satelliteName = SatelliteCache.getSatellite(sighting.satellite.catalogNumber).name;
                // The observer's current position is written as a geo URI in the shared text.
                String location = ShareTextFormatter.formatGeoUri(LocationTracker.currentObserver());
                String message = getString(R.string.share_flare_content);
                String time = Theme.getInstance().dateTimeFormat.format(sighting.timestampMillis);
                String content = String.format(message, satelliteName, location, time) + "\n" + ShareTextFormatter.formatShareText(this, sighting.toEvent());
                String postscript = getString(R.string.share_prediction);
                String text = content + "\n\n" + postscript;

                intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                // share pass event
                Pass pass = state.pass;

                if (pass != null) {
                    intent = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain");

                    orbit.Satellite satellite = pass.satellite;
                    TimedEvent bestEvent = null;
                    // Same visibility rule as for calendar events: visible satellites use the best
                    // event, others the brightest.
                    if (Satellite.shouldShow(satellite, NavigationKey.getVisibleCategories())) {
                        bestEvent = pass.findBestEvent();
                    } else {
                        bestEvent = pass.findBrightestEvent();
                    }

                    // add title
                    if (bestEvent != null) {
                        String timestamp = Theme.getInstance().dateTimeFormat.format(bestEvent.timestampMillis);
                        String title = getString(R.string.share_pass_title);
                        String subject = String.format(title, satellite.name, timestamp);
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    // add content
                    Theme theme = Theme.getInstance();
                    String name = pass.satellite.name;
                    String location = ShareTextFormatter.formatGeoUri(LocationTracker.currentObserver());
                    boolean isVisible = Satellite.shouldShow(pass.satellite, NavigationKey.getVisibleCategories());
                    TimedEvent rise = isVisible ? pass.findRiseEvent() : pass.findEarlyEvent();
                    // A missing rise or set event becomes an empty string in the message. Rise
                    // uses the date-time format; set uses the time-only format, since it follows
                    // the rise.
                    String riseTimestamp = rise != null ? theme.dateTimeFormat.format(rise.timestampMillis) : "";
                    TimedEvent set = isVisible ? pass.findSetEvent() : pass.findVisibleEvent();
                    String setTimestamp = set != null ? theme.timeFormat.format(set.timestampMillis) : "";
                    String message = getString(R.string.share_pass_content);
                    String content = String.format(message, name, location, riseTimestamp, setTimestamp) + "\n";

                    // add description
                    SatellitePass event = isVisible ? pass.findBestEvent() : pass.findBrightestEvent();
                    if (event != null) {
                        content = content + ShareTextFormatter.formatShareText(this, event);
                    }

                    // add the prediction note
                    String postscript = getString(R.string.share_prediction);
                    String text = content + "\n\n" + postscript;

                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
            }

            if (intent != null) {
                // The provider keeps this intent and sends it when the user picks a share target.
                shareActionProvider.setShareIntent(intent);
            }

        } else if (id == R.id.action_location) {
            startActivity(new Intent(this, LocationSettingsActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_alarms) {
            startActivity(new Intent(this, AlarmSettingsActivity.class));
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.action_datepicker) {
            showDatePicker(TimeKey.TERTIARY);
        } else if (id == R.id.action_help) {
            // opening help page on web browser
            URI key = NavigationKey.getKey();
            String url;

            if (key.getScheme().equals("detail") && detailFragment != null) {
                View fragmentView = detailFragment.getView();
                ViewPager pager = fragmentView != null ? fragmentView.findViewById(R.id.pager) : null;
                int index = pager != null ? pager.getCurrentItem() : 0;

                switch (index) {
                    case 0:
                    default:
                        url = "https://help.example/wiki/cyralix";
                        break;
                    case 1:
                        url = "https://help.example/wiki/orbit_page";
                        break;
                    case 2:
                        url = "https://help.example/wiki/info_page";
                        break;
                }
            } else if (key.equals(NavigationKey.SATELLITES)) {
                url = "https://help.example/wiki/satellites_list";
            } else if (key.equals(NavigationKey.EVENTS) || key.equals(NavigationKey.PASSES) || key.equals(NavigationKey.FLARES) || key.equals(NavigationKey.RADIOSATS)) {
                url = "https://help.example/wiki/prediction_list";
            } else {
                url = "https://help.example/wiki/index";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Without an app that can open the URL, nothing happens, rather than throwing
            // ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } else if (id == R.id.action_filter) {
            ViewGroup parent = findViewById(R.id.panels_container);
            Settings.BooleanSetting displayCategories = Settings.displayCategories;

            // The filter bar is created on demand inside panels_container, its visibility follows
            // the flipped setting, and the refresh swaps the filter icon.
            boolean value = !displayCategories.getValue();
            displayCategories.setValue(value);
            FilterBarView.getOrCreate(parent).setVisibility(value ? View.VISIBLE : View.GONE);
            refreshToolbarState();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Stops both time keys and location updates, then unregisters the state listener.
     */
    @Override public void onPause() {
        super.onPause();
        // stopping the time keys notifies the listener, which must not change the live mode
        boolean liveMode = this.liveMode;

        // The listener is still registered here, so stopping SECONDARY can call updatePlayButton
        // and set liveMode to false; that is why the value is saved above.
        TimeKey.PRIMARY.stop();
        TimeKey.SECONDARY.stop();

        // stop the location updates
        Context context = App.getContext();
        LocationManager locationManager;
        if (context != null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        } else {
            locationManager = null;
        }
        if (locationManager != null) {
            // LocationTracker.restartUpdates in onResume is the matching call.
            locationManager.removeUpdates(LocationTracker.instance.listener);
        }
        // Restoring the value means the next onResume restarts SECONDARY only if it was live
        // before pausing.
        this.liveMode = liveMode;

        EventBus.unregister(stateListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denial, or a cancelled request whose arrays are empty, switches location mode to 1 and
        // opens location settings so a location can be entered by hand.
        if (requestCode == REQUEST_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (!granted) {
                Settings.locationMode.setValue(1);
                startActivity(new Intent(this, LocationSettingsActivity.class));
            }
        }
    }

    /**
     * The listener is registered before the time keys start, so their start notifications reach
     * it. PRIMARY always starts; SECONDARY starts only in live mode. The play button is then
     * force-redrawn.
     */
    @Override public void onResume() {
        super.onResume();
        EventBus.register(stateListener);
        FilterBarView.updateVisibility(findViewById(R.id.panels_container));

        TimeKey.PRIMARY.start(this);
        if (liveMode) TimeKey.SECONDARY.start(this);

        LocationTracker.restartUpdates();

        updatePlayButton(true);

        Theme.applyWindowTheme(this.getWindow());
    }

    /**
     * Saves timeline visibility and, when pinned, the display time; onCreate reads both keys back.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        // work around for Android bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
        View panel = findViewById(R.id.timelineLayout);
        boolean isTimelineVisible = (panel != null && panel.getVisibility() == View.VISIBLE);
        outState.putBoolean("timeline_visible", isTimelineVisible);

        // In live mode no time is saved, so the restored activity comes back live.
        if (!liveMode) {
            outState.putLong("display_time", TimeKey.SECONDARY.getTimestamp());
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The activity's own back stack is popped first; the default behaviour, which may finish the
     * activity, runs only when the stack is empty.
     */
    @Override public void onBackPressed() {
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * List URIs push a new list fragment. Detail URIs push a details fragment only in single pane;
     * in two-pane the fixed details fragment stays and follows the shared state. Other schemes
     * change no fragment. Every URI is then opened through openUri.
     */
    @Override
    public void onLocationSelected(URI location) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (location.getScheme().equals("list")) {
            Fragment satelliteList = new SatelliteListFragment();
            Bundle arguments = new Bundle();
            arguments.putString("list_location", location.toString());
            satelliteList.setArguments(arguments);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_container, satelliteList);
            // Each pushed screen gets its own back-stack entry, which goBack and the up arrow pop.
            fragmentTransaction.addToBackStack(null); // back button on UI will go back to previous fragment
            fragmentTransaction.commit();
        } else if (location.getScheme().equals("detail") && !App.twoPane) {
            detailFragment = new DetailsFragment();
            Bundle arguments = new Bundle();
            arguments.putString("detail_location", location.toString());
            detailFragment.setArguments(arguments);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_container, detailFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        openUri(location);
        // commit() is asynchronous; running the transactions now lets refreshToolbarState see the
        // new back-stack count when it decides on the up arrow.
        fragmentManager.executePendingTransactions();

        refreshToolbarState();
        FilterBarView.updateVisibility(findViewById(R.id.panels_container));
    }

    /**
     * The clicked view's tag must hold the URL as a String.
     */
    public void openBrowser(View view) {
        Uri uri = Uri.parse((String) view.getTag());
        IntentUtil.openBrowser(this, uri);
    }

    /**
     * Returns false when there is nothing to pop, so the caller can fall back to default back
     * handling. popBackStackImmediate makes the uncovered fragment current before findFragmentById
     * looks it up.
     */
    public final boolean goBack() {
        FragmentManager manager = getSupportFragmentManager();

        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();

            // In single pane any detail screen has been popped or is about to be replaced, so the
            // reference is dropped.
            if (!App.twoPane && detailFragment != null) {
                detailFragment = null;
            }

            Fragment currentFragment = manager.findFragmentById(R.id.content_container);
            if (currentFragment instanceof SatelliteListFragment) {
                SatelliteListFragment list = (SatelliteListFragment) currentFragment;
                URI currentLocation = list.listLocation;

                // Reopening the uncovered list's URI resets the shared state and NavigationKey to
                // match the screen now shown.
                openUri(currentLocation);
                View timelinePane = findViewById(R.id.timelineLayout);
                boolean isTimelineVisible = (timelinePane != null && timelinePane.getVisibility() == View.VISIBLE);

                // && binds tighter than ||, so this reads as (main list in single pane) or
                // (timeline hidden); either one resumes the live clock.
                if (NavigationKey.MAIN.equals(currentLocation) && !App.twoPane || !isTimelineVisible) {
                    TimeKey.SECONDARY.start(this);
                }
            }

            refreshToolbarState();
            FilterBarView.updateVisibility(findViewById(R.id.panels_container));
            return true;
        }

        return false;
    }


    /**
     * Syncs liveMode to whether SECONDARY is running and shows pause while it runs, play while it
     * is stopped. The icon is redrawn only on a change unless force is set. The button exists only
     * once the timeline has been inflated.
     */
    public final void updatePlayButton(boolean force) {
        boolean enabled = TimeKey.SECONDARY.active;

        if (enabled != liveMode || force) {
            liveMode = enabled;
            ImageButton button = (ImageButton) findViewById(R.id.resumeButton);

            if (button != null) {
                Drawable icon = AppCompatResources.getDrawable(this, enabled ? R.drawable.ic_pause : R.drawable.ic_play);
                ColorUtil.tintDrawable(icon);
                button.setImageDrawable(icon);
            }
        }
    }

    /**
     * Chosen by host. flare: build state from the flare and pin the time. pass: build state only
     * if parsing succeeds, then pin. body: use the kind query value. Any other host: the satellite
     * id from the URI, or an empty state when the id is -1. NavigationKey is published last, so
     * its observers find the new state already stored.
     */
    public final void openUri(URI location) {
        SatelliteState state;
        int satelliteId = NavigationKey.getSatelliteId(location);

        if (location.getHost().equals("flare")) {
            Flare flare = NavigationKey.toFlare(location);

            state = new SatelliteState(flare);
            SatelliteStateCache.INSTANCE.setValue(state);
            syncDisplayTime();
        } else if (location.getHost().equals("pass")) {
            Pass pass = NavigationKey.toPass(location);

            // An unparsable pass leaves the previous state in place.
            if (pass != null) {
                state = new SatelliteState(pass);
                SatelliteStateCache.INSTANCE.setValue(state);
                syncDisplayTime();
            }
        } else if (location.getHost().equals("body")) {
            Map<String, String> params = IntentUtil.parseQuery(location);
            String kind = params.get("kind");
            PositionProvider body = null;

            if (kind != null) {
                // sun and moon map to fixed instances; planet needs an index, so
                // kind=planet&index=3 gives Planet.ofNumber(3). A non-numeric index throws
                // NumberFormatException, and an unknown or missing kind leaves the state
                // unchanged.
                switch (kind) {
                    case "sun": body = Sun.INSTANCE; break;
                    case "moon": body = MoonPosition.INSTANCE; break;
                    case "planet":
                        String planetIndex = params.get("index");
                        if (planetIndex != null) {
                            body = Planet.ofNumber(Integer.parseInt(planetIndex));
                        }
                }
            }

            if (body != null) {
                state = new SatelliteState(body);
                SatelliteStateCache.INSTANCE.setValue(state);
            }
        } else {
            if (satelliteId != -1) {
                Satellite satellite = SatelliteCache.getSatellite(satelliteId);

                state = new SatelliteState(satellite);
                SatelliteStateCache.INSTANCE.setValue(state);
            } else {
                state = new SatelliteState();
                SatelliteStateCache.INSTANCE.setValue(state);
            }
        }

        // Only list URIs become the current list location; detail URIs leave it as it was.
        if (location.getScheme().equals("list")) {
            NavigationKey.current = location;
        }

        NavigationKey.INSTANCE.setValue(location);
    }

    /**
     * Pins SECONDARY to the selected event: the sighting time, else the pass's rise time, else its
     * peak time. With neither a sighting nor a pass, the time is left as it was.
     */
    public final void syncDisplayTime() {
        SatelliteState state = SatelliteStateCache.getState();
        TimedEvent ev = state.sighting;
        if (ev != null) {
            TimeKey.SECONDARY.refresh(ev.timestampMillis);
        } else if (state.pass != null) {
            TimedEvent riseEvent = state.pass.findRiseEvent();
            // A pass without a rise event falls back to its peak, so the time is always set
            // whenever a pass is selected.
            long millis = riseEvent != null ? riseEvent.timestampMillis : state.pass.peakEvent.timestampMillis;
            TimeKey.SECONDARY.refresh(millis);
        }
        // A pinned time must survive onResume, also when no listener saw the clock stop.
        liveMode = TimeKey.SECONDARY.active;
    }

    /**
     * Opens the dialog on the key's current date in the default time zone. Calendar months are
     * 0-based, as the dialog expects, so no adjustment is needed. DatePickerListener handles the
     * chosen date.
     */
    public final void showDatePicker(TimeKey key) {
        long timestamp = key.getTimestamp();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerListener(this),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public final void toggleTimeline() {
        ViewGroup timelinePane = (ViewGroup) findViewById(R.id.timelineLayout);

        // The pane is inflated on first use, with attachToRoot false and then added by hand, and
        // its buttons are wired and tinted only once.
        if (timelinePane == null) {
            final ViewGroup parent = (ViewGroup) findViewById(R.id.timeline_container);
            timelinePane = (ViewGroup) getLayoutInflater().inflate(R.layout.view_timeline, parent, false);
            parent.addView(timelinePane);

            final ImageButton resumeButton = (ImageButton) findViewById(R.id.resumeButton);
            resumeButton.setOnClickListener(new NavigationClickListener(this, 3));
            final ImageButton datepickerButton = (ImageButton) findViewById(R.id.datePickerButton);
            datepickerButton.setOnClickListener(new ActionClickListener(this, 4));

            Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ab_datepicker);
            ColorUtil.tintDrawable(icon);
            datepickerButton.setImageDrawable(icon);
            updatePlayButton(true);

            // In theme mode 2 both buttons get the night colour; the empty state set matches every
            // state, so the tint applies in all states.
            if (Theme.getThemeMode() == 2) {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{new int[0]},
                        new int[]{ContextCompat.getColor(this, R.color.nightNM)});
                ViewCompat.setBackgroundTintList(resumeButton, colorStateList);
                ViewCompat.setBackgroundTintList(datepickerButton, colorStateList);
            }
        }

        // Flips the pane between GONE and VISIBLE; a pane in any other state becomes GONE.
        boolean visible = timelinePane.getVisibility() == View.GONE;
        timelinePane.setVisibility(visible ? View.VISIBLE : View.GONE);

        // When the pane is hidden, the time is pinned to the selected sighting or pass, or, with
        // neither selected, the live clock restarts.
        if (!visible) {
            SatelliteState state = SatelliteStateCache.getState();

            if (state.sighting != null || state.pass != null) {
                syncDisplayTime();
            } else {
                TimeKey.SECONDARY.start(this);
            }
        }

        final View map = findViewById(R.id.cyraLixView);

        if (map != null) {
            // The relayout is posted so it runs after the visibility change has been processed,
            // letting the map take up the freed or reduced space.
            map.getHandler().post(map::requestLayout);
        }
    }

    /**
     * Refresh the current toolbar state.
     */
    public void refreshToolbarState() {
        // Title order: planet name by index + 1, the sun at 0, the selected satellite's name, the
        // names of the key's satellite ids joined by ", ", or the text of the welcome row whose
        // URI matches the key. For example, ids for satellites named A and B give "A, B". When
        // several welcome rows match, the last one wins; with no match the title is the app name.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SatelliteState state = SatelliteStateCache.getState();
            URI key = NavigationKey.getKey();
            int[] satellites = NavigationKey.getSatelliteIds(key);
            PositionProvider body = state.event;

            if (body instanceof Planet) {
                // The +1 keeps planet numbers clear of 0, which the sun branch passes to the same
                // lookup.
                int index = ((Planet) body).index + 1;
                actionBar.setTitle(PlanetDrawer.getPlanetName(this, index));
            } else if (body instanceof Sun) {
                actionBar.setTitle(PlanetDrawer.getPlanetName(this, 0));
            } else if (state.satellite != null) {
                actionBar.setTitle(state.satellite.name);
            } else if (satellites.length > 0) {
                List<String> names = new ArrayList<>(satellites.length);

                for (int satellite : satellites) {
                    names.add(SatelliteCache.getSatellite(satellite).name);
                }

                actionBar.setTitle(TextUtils.join(", ", names));
            } else {
                int title = R.string.app_name;
                for (ListItem item : WelcomeRows.allRows) {
                    if (item.getUri().equals(key) && item instanceof WelcomeRows.WelcomeRow) {
                        title = ((WelcomeRows.WelcomeRow) item).textRes;
                    }
                }
                actionBar.setTitle(title);
            }
        }

        FragmentManager manager = getSupportFragmentManager();
        // The up arrow shows only while the back stack has an entry, which goBack can pop.
        boolean canGoBack = manager.getBackStackEntryCount() > 0;
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(canGoBack);
        }

        // update state of option item
        if (optionsMenu != null) {
            URI uri = NavigationKey.getKey();
            MenuItem timeline = optionsMenu.findItem(R.id.action_timeline);
            View timelineLayout = findViewById(R.id.timelineLayout);
            boolean enabled = timelineLayout != null && timelineLayout.getVisibility() == View.VISIBLE;
            timeline.setIcon(enabled ? R.drawable.ab_timeline_on : R.drawable.ab_timeline_off);
            Drawable iconDrawable = timeline.getIcon();
            ColorUtil.tintDrawable(iconDrawable);
            timeline.setIcon(iconDrawable);
            // In single pane the timeline item exists only on detail screens; leaving one also
            // hides a timeline pane that is still open.
            if (!App.twoPane) {
                boolean active = uri.getScheme().equals("detail");
                timeline.setVisible(active);
                if (!active && timelineLayout != null) timelineLayout.setVisibility(View.GONE);
            }

            boolean lists = NavigationKey.MAIN.equals(uri);
            boolean events = NavigationKey.EVENTS.equals(uri);
            boolean flares = NavigationKey.FLARES.equals(uri);
            boolean radiosats = NavigationKey.RADIOSATS.equals(uri);
            // Matching by host rather than equality counts any URI whose host is "passes",
            // whatever its scheme, path or query.
            boolean passes = uri.getHost().equals("passes");

            MenuItem nightMode = optionsMenu.findItem(R.id.action_night_mode);
            nightMode.setShowAsActionFlags(lists ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem menuItem = optionsMenu.findItem(R.id.action_alarms);
            Context context = App.getContext();
            if (Settings.Setting.preferences == null && context != null) {
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences preferences = Settings.Setting.preferences;
            int alarmsFilter = preferences != null
                    ? preferences.getInt("alarms_filter", 0)
                    : 0;
            // Any nonzero alarms filter shows the alarms-on icon; a missing preferences object
            // reads as off.
            boolean alarmsOn = alarmsFilter != 0;
            menuItem.setIcon(alarmsOn ? R.drawable.ab_alarms_on : R.drawable.ab_alarms_off);
            iconDrawable = menuItem.getIcon();
            ColorUtil.tintDrawable(iconDrawable);
            menuItem.setIcon(iconDrawable);

            MenuItem filterItem = optionsMenu.findItem(R.id.action_filter);
            boolean defaultList = uri.equals(NavigationKey.MAIN);
            // The filter item is hidden only on the main list in single pane.
            filterItem.setVisible(App.twoPane || !defaultList);
            context = App.getContext();
            if (Settings.Setting.preferences == null && context != null) {
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            preferences = Settings.Setting.preferences;
            boolean categories = preferences != null
                    ? preferences.getBoolean("display_categories", false)
                    : false;
            filterItem.setIcon(categories ? R.drawable.ab_filter_on : R.drawable.ab_filter_off);
            iconDrawable = filterItem.getIcon();
            ColorUtil.tintDrawable(iconDrawable);
            filterItem.setIcon(iconDrawable);

            MenuItem addItem = optionsMenu.findItem(R.id.action_add_event);
            // Adding to the calendar needs a selected pass, and in single pane also a detail
            // screen; sharing needs only the pass.
            addItem.setVisible(SatelliteStateCache.getState().pass != null && (App.twoPane || uri.getScheme().equals("detail")));

            MenuItem shareItem = optionsMenu.findItem(R.id.action_share);
            shareItem.setVisible(SatelliteStateCache.getState().pass != null);

            MenuItem aboutMenuItem = optionsMenu.findItem(R.id.action_about);
            aboutMenuItem.setVisible(lists);

            MenuItem datepickerMenuItem = optionsMenu.findItem(R.id.action_datepicker);
            // The date picker item shows only on the event, flare, radiosat and pass lists, and
            // only in single pane.
            datepickerMenuItem.setVisible((events || flares || radiosats || passes) && !App.twoPane);

            MenuItem nightModeMenuItem = optionsMenu.findItem(R.id.action_night_mode);
            nightModeMenuItem.setShowAsAction(lists ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
