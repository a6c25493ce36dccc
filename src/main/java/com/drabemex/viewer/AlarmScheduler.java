/*
 * Keeps one wake-up alarm armed for the earliest upcoming flare or satellite pass that falls
 * inside the user's allowed time of day. The constructor registers a listener that re-runs
 * updateInternal whenever the satellite cache or an alarm setting changes. Each update cancels the
 * armed alarm, builds flare and pass query keys for the next 72 hours, registers an
 * AlarmKeyListener for them and scans each key with scheduleAlarms. Those scans share
 * nextAlarmTime, eventUri and nextPass, keep the earliest event, and arm AlarmManager only once no
 * key is still calculating. UpdateInProgress is raised when an update starts and lowered when it
 * ends.
 */
package com.drabemex.viewer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import com.drabemex.base.App;
import com.drabemex.observable_keys.FlaresKey;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.PassesKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.LocationTracker;

import orbit.Flare;
import orbit.GroundStation;
import orbit.Pass;
import orbit.TimedEvent;

import app.core.AppLog;
import app.core.EventBus;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import ui.AlarmKeyListener;

import java.net.URI;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

public class AlarmScheduler {
    /**
     * Observable flag set to true when updateInternal starts work, and set to false when
     * scheduleAlarms finds no key still calculating or when no key was built.
     */
    public static class UpdateInProgress extends EventBus.ObservableValue {
        public static final UpdateInProgress instance = new UpdateInProgress();
    }
    public static AlarmScheduler instance;
    /**
     * Restores the event URI saved by scheduleAlarms, so a restarted process knows its last
     * target; an unset preference gives an empty string. The listener uses the constructor's
     * context, not App.getContext(), for every later update.
     */
    public AlarmScheduler(Context appContext) {
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        eventUri = NavigationKey.create(prefs != null ? prefs.getString("alarm_event_uri", "") : "");
        // Any change to the satellite cache or to one of the alarm settings triggers a full
        // rescheduling pass.
        EventBus.register(new EventBus.BaseTopicListener(
                SatelliteCache.INSTANCE,
                Settings.alarmsFilter, Settings.alarmsSatids,
                Settings.alarmLeadTime, Settings.alarmEarliest, Settings.alarmLatest,
                Settings.alarmUseClock) {
            @Override
            public void onTopicChanged(EventBus.Topic source) {
                updateInternal(appContext);
            }
        });
    }
    // five minutes below Android 6.0, nine minutes from then on
    public static final int batchWindowMillis =  (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 5 : 9) * 60000;
    /**
     * Holds the listeners created by the last update; updateInternal pops and unregisters all of
     * them before building new ones.
     */
    public final LinkedList<EventBus.BaseTopicListener> listenerStack = new LinkedList<>();
    /**
     * Broadcast for the currently armed event alarm, kept so the next update or scheduling step
     * can cancel it.
     */
    public PendingIntent pendingIntent;
    /**
     * Earliest event time found so far in this update, in epoch milliseconds; Long.MAX_VALUE means
     * none yet, and each scheduleAlarms call can only lower it.
     */
    public long nextAlarmTime = Long.MAX_VALUE;
    public URI eventUri;
    public Pass nextPass = null;

    /**
     * Intents that differ only in data are distinct PendingIntents. An event URI and a null URI
     * (the daily refresh) therefore give separate alarms that cancel independently, while two
     * calls with the same URI match.
     */
    public final PendingIntent createPendingIntent(
            Context context,
            String eventUri) {
        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (eventUri != null) intent.setData(Uri.parse(eventUri));
        // FLAG_IMMUTABLE exists only from Android 6.0, so older versions pass no flags.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private void updateInternal(Context context) {
        final GroundStation observer = LocationTracker.currentObserver();
        final Collection<Satellite> satellites = SatelliteCache.getAllSatellites();
        AppLog.verbose("Alarms.updateInternal, sat cnt: " + satellites.size() + ", " + observer);
        // Without satellites there is nothing to search, so the update neither starts nor touches
        // the in-progress flag.
        if (satellites.isEmpty()) return;
        else UpdateInProgress.instance.setValue(true);
        // Resets the shared results so that scheduleAlarms picks the minimum over this update's
        // keys only.
        nextAlarmTime = Long.MAX_VALUE;
        nextPass = null;
        while (!listenerStack.isEmpty()) {
            EventBus.unregister(listenerStack.pop());
        }
        Context appContext = App.getContext();
        if (Settings.Setting.preferences == null && appContext != null) {
            Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        String uri = prefs != null ? prefs.getString("alarm_event_uri", "") : "";
        // After a restart pendingIntent is null in memory; rebuilding it from the stored URI gives
        // a matching PendingIntent, so the alarm armed by the earlier process can be cancelled.
        if (pendingIntent == null && !uri.isEmpty()) {
            pendingIntent = createPendingIntent(context, uri);
        }
        AlarmManager am;
        if (pendingIntent != null && (am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE)) != null) {
            am.cancel(pendingIntent);
        }
        final long start = System.currentTimeMillis();
        // Search window of 72 hours: a start of 0 gives an end of 259,200,000 ms.
        final long end = start + 72L * 60L * 60L * 1000L;
        appContext = App.getContext();
        if (Settings.Setting.preferences == null && appContext != null) {
            Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        prefs = Settings.Setting.preferences;
        final int alarmsFilter = prefs != null ? prefs.getInt("alarms_filter", 0) : 0;
        // A non-zero filter also arms a daily refresh whose PendingIntent has no data, so
        // cancelling the event alarm leaves it in place. A SecurityException from the alarm
        // service is swallowed and the update goes on.
        if (alarmsFilter != 0) {
            // daily repeating update, the first one 24h from now
            final long firstAlarm = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, interval = AlarmManager.INTERVAL_DAY;
            AlarmManager alarmManager;
            if ((alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE)) != null) {
                try {
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstAlarm, interval, createPendingIntent(context, null));
                } catch (SecurityException e) {
                    // pass
                }
            }
        }
        appContext = App.getContext();
        if (Settings.Setting.preferences == null && appContext != null) {
            Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        prefs = Settings.Setting.preferences;
        final String storedSatList = prefs != null ? prefs.getString("alarms_satids", "") : null;
        final String satList = storedSatList != null ? storedSatList : "";
        final HashSet<Integer> satIds = new HashSet<>();
        // Parses a comma list such as "25544,,abc,20580": the empty entry is skipped and "abc" is
        // logged and dropped, giving {25544, 20580}. The set removes duplicates.
        for (String id : satList.split(",")) {
            try {
                if(!id.isEmpty()) satIds.add(Integer.parseInt(id));
            } catch(NumberFormatException e) {
                AppLog.error("Failed to parse number", e);
            }
        }
        final HashSet<EventBus.Topic> keys = new HashSet<>();
        final int[] selectedSatIds = new int[satIds.size()];
        int pos = 0;
        for (Integer satId : satIds) selectedSatIds[pos++] = satId;

        // Example: filter 2 gives 2 & 0x5d = 0 and 2 & 4 = 0, so only the chosen satellites are
        // searched; filter 4 sets both flags.
        final boolean withCategories = (alarmsFilter & 0x5d) != 0;
        final boolean withFlares = (alarmsFilter & 4) != 0;

        if (withFlares) {
            keys.add(new FlaresKey(observer, start, end));
        }
        if (withCategories) {
            appContext = App.getContext();
            if (Settings.Setting.preferences == null && appContext != null) {
                Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            prefs = Settings.Setting.preferences;
            final float magLimit = prefs != null ? prefs.getFloat("mag_limit", 3.5F) : 3.5F;
            // The chosen satellites are added to the categories of the filter.
            keys.add(new PassesKey(observer, start, end, alarmsFilter, magLimit, "", selectedSatIds, true));
        } else { // only the selected satellites
            if (!satIds.isEmpty()) {
                // Passes of the chosen satellites only, with a fixed filter and no magnitude
                // limit; with no satellites chosen, no pass key is added.
                keys.add(new PassesKey(observer, start, end, 93, Float.NaN, "", selectedSatIds, false));
            }
        }
        // The loop above emptied the stack, so it now holds just this listener, registered before
        // the keys are scanned.
        listenerStack.push(new AlarmKeyListener(this, keys, context, keys));
        for(EventBus.BaseTopicListener subscription : listenerStack) {
            EventBus.register(subscription);
        }
        // Each key is scanned once now with whatever results it already holds; an alarm is armed
        // only when no key is still calculating.
        for (final EventBus.Topic key : keys) {
            scheduleAlarms(context, keys, key);
        }
        // Without keys no scan ends the update, so it ends here.
        if (keys.isEmpty()) UpdateInProgress.instance.setValue(false);
    }

    /**
     * True if timestamp lies more than the lead time plus batchWindowMillis in the future and its
     * local minute of day falls in [alarm_earliest, alarm_latest). With the default 5-minute lead
     * on Android 6.0 and later, the event must be more than 14 minutes away.
     */
    public final boolean isWithinAlarmWindow(long timestamp) {
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        int leadTimeMillis = (prefs != null ? prefs.getInt("alarm_lead_time", 5) : 5) * 60 * 1000;
        context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        prefs = Settings.Setting.preferences;
        int alarmEarliest = prefs != null ? prefs.getInt("alarm_earliest", 450) : 450; // initial value: 450 = 7.5h
        context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        prefs = Settings.Setting.preferences;
        int alarmLatest = prefs != null ? prefs.getInt("alarm_latest", 1410) : 1410; // initial value: 1410 = 23.5h
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Minutes since local midnight, e.g. 22:15 gives 1335.
        final int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        // ignore alarms that are due now: exclude flares that have already
        // started and passes that are rising already
        if (timestamp <= System.currentTimeMillis() + leadTimeMillis + batchWindowMillis) {
            return false;
        }

        // When earliest > latest the window wraps past midnight: with 1320 and 360, both 23:00
        // (1380) and 03:00 (180) pass, but 12:00 (720) does not. Equal bounds give an empty
        // window.
        return timeOfDay >= alarmEarliest && timeOfDay < alarmLatest ||
                alarmEarliest > alarmLatest && (timeOfDay >= alarmEarliest || timeOfDay < alarmLatest);
    }

    /**
     * Folds one key's results into nextAlarmTime, eventUri and nextPass. Once no key in keys is
     * still calculating, it stores the chosen URI and arms AlarmManager at the event time minus
     * the lead time.
     */
    public final void scheduleAlarms(Context context, Set<EventBus.Topic> keys, EventBus.Topic key) {
        long alarmTime = 0;
        boolean hasPending = false;
        // hasPending covers every key in the set, not just key, so arming waits for the last
        // running scan.
        for (EventBus.Topic k : keys) {
            if (k instanceof PassesKey) {
                hasPending |= ((PassesKey) k).isCalculating();
            }
            if (k instanceof FlaresKey) {
                hasPending |= ((FlaresKey) k).isCalculating();
            }
        }
        if (key instanceof FlaresKey) {
            final FlaresKey flaresKey = (FlaresKey) key;
            Flare nextFlare = null;
            // A flare's own time is its event; because nextAlarmTime is shared, the earliest flare
            // in the window also has to beat any pass found by another key.
            for (Flare flare : flaresKey.getFlares()) {
                alarmTime = flare.timestampMillis;
                if (alarmTime < nextAlarmTime && isWithinAlarmWindow(alarmTime)) {
                    nextAlarmTime = alarmTime;
                    nextFlare = flare;
                    eventUri = NavigationKey.create(String.format(Locale.US, "detail://flare?sat=%d&time=%d", flare.satellite.catalogNumber, flare.timestampMillis));
                }
            }
            if (nextFlare != null && flaresKey.isCalculating()) {
                flaresKey.stopped = true;
            }
        }
        if (key instanceof PassesKey) {
            final PassesKey passesKey = (PassesKey) key;
            final Pass[] passes = passesKey.getPasses();
            Context appContext = App.getContext();
            if (Settings.Setting.preferences == null && appContext != null) {
                Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences prefs = Settings.Setting.preferences;
            int alarmsFilter = prefs != null ? prefs.getInt("alarms_filter", 0) : 0;
            Pass nextPass = null;
            for (Pass pass : passes) {
                TimedEvent event;
                // Satellites that match the filter alarm at their rise event and others at their
                // early event; a pass with no such event is skipped.
                if (Satellite.shouldShow(pass.satellite, alarmsFilter)) {
                    event = pass.findRiseEvent();
                } else {
                    event = pass.findEarlyEvent();
                }
                if (event != null) {
                    alarmTime = event.timestampMillis;
                    if (alarmTime < nextAlarmTime && isWithinAlarmWindow(alarmTime)) {
                        nextAlarmTime = alarmTime;
                        nextPass = pass;
                        eventUri = NavigationKey.toPassKey(pass);
                    }
                }
            }
            // The field nextPass is set, and the key marked cancelled, only while the key is still
            // calculating; otherwise the local nextPass serves just the log line below.
            if (nextPass != null && passesKey.isCalculating()) {
                this.nextPass = nextPass;
                passesKey.cancelled = true;
            }
        }
        if (!hasPending) {
            if (nextAlarmTime != Long.MAX_VALUE) {
                final String uri = eventUri.toString();
                Settings.alarmEventUri.setValue(uri); // store URI for application restart
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // An alarm armed earlier for other data, e.g. by the other key's scan, is replaced.
                if (pendingIntent != null && alarmManager != null) alarmManager.cancel(pendingIntent);
                pendingIntent = createPendingIntent(context, uri);
                Context appContext = App.getContext();
                if (Settings.Setting.preferences == null && appContext != null) {
                    Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
                }
                SharedPreferences prefs = Settings.Setting.preferences;
                // Example: an event at 20:00 with a lead time of 5 gives an alarm at 19:55. If
                // that moment has already passed, nothing is armed, but the update still ends.
                alarmTime = nextAlarmTime - (prefs != null ? prefs.getInt("alarm_lead_time", 5) : 5) * DateUtils.MINUTE_IN_MILLIS;
                if (alarmTime > System.currentTimeMillis() && alarmManager != null) {
                    boolean useClock = false;
                    // setAlarmClock exists from Android 5.0, so the clock option is read only
                    // there and stays false below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        appContext = App.getContext();
                        if (Settings.Setting.preferences == null && appContext != null) {
                            Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
                        }
                        prefs = Settings.Setting.preferences;
                        useClock = prefs != null ? prefs.getBoolean("alarm_use_clock", false) : false;
                    }
                    if (useClock) {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
                    } else {
                        // From Android 6.0 the exact alarm may fire in idle mode; setExact is used
                        // from Android 4.4, and plain set below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, alarmTime - 2 * 60 * 1000, alarmTime, pendingIntent);
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                        }
                    }
                    AppLog.info(String.format("Next alarm: %s", Theme.getInstance().dateTimeFormat.format(alarmTime)));
                    if (nextPass != null) AppLog.debug(nextPass.toString());
                }
            }
            // Lowered whenever no key is calculating, whether or not an alarm was armed.
            UpdateInProgress.instance.setValue(false);
        }
    }
}
