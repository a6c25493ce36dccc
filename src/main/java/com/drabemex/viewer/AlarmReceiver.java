/*
 * Handles intents with no action and the two boot broadcasts. It holds a partial wake lock, makes
 * sure the scheduler singleton and the satellite cache exist, and refreshes comet data when it is
 * stale. When the intent carries a URI, it posts a notification for the flare or pass the URI
 * names. An EventBus listener releases the wake lock once no update is running and the network is
 * no longer loading; otherwise the lock's own timeout ends it. Tapping the notification reopens
 * the viewer with the same URI through a task stack.
 */
package com.drabemex.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.drabemex.base.App;
import com.drabemex.observable_keys.CometDataStatusTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.NetworkState;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.viewer_pro.R;

import orbit.Flare;
import orbit.Pass;

import app.core.AppLog;
import app.core.EventBus;
import app.core.Satellite;
import app.core.SatelliteStorage;
import app.core.Settings;
import app.core.Theme;

import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.Executor;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// only reboot and boot actions are supported
		String action = (intent != null) ? intent.getAction() : "";
		// An intent with no action passes this test, as do the two boot actions; a null intent
		// yields an empty action and is ignored.
		if (action == null || action.equals("android.intent.action.QUICKBOOT_POWERON") || action.equals("android.intent.action.BOOT_COMPLETED"))
		{
			// acquire a partial wake lock for at most five minutes
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null)
			{
				final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sky-Viewer:AlarmReceiver");
				// With reference counting off, a single release frees the lock no matter how many
				// times it was acquired.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire(300000L);

				// register the topic listener to release the wake lock, when the update and the
				// download are done
				EventBus.register(new EventBus.BaseTopicListener(AlarmScheduler.UpdateInProgress.instance, NetworkState.INSTANCE)
				{
					@Override
					public void onTopicChanged(EventBus.Topic topic)
					{
						// The listener fires on changes to either topic and can fire again after
						// the release, so isHeld prevents a second release.
						if (wakeLock.isHeld())
						{
							Boolean updating = (Boolean) AlarmScheduler.UpdateInProgress.instance.getValue();
							// A null update flag counts as not updating; both conditions must
							// hold, so an update that finishes while a download is still loading
							// keeps the lock.
							if (((updating != null) ? !updating : true) && (NetworkState.getState() != NetworkState.ConnectionState.LOADING))
							{
								AppLog.debug("AlarmReceiver: release wakelock");
								wakeLock.release();
							}
						}
					}
				});

				// create the AlarmScheduler
				Context applicationContext = context.getApplicationContext();
				// The scheduler is created once per process from the application context, so it
				// does not keep this receiver's short-lived context.
				if (AlarmScheduler.instance == null)
					AlarmScheduler.instance = new AlarmScheduler(applicationContext);                                               // create AlarmScheduler singleton instance

				Executor executor = SatelliteLoader.executor;

				// load satellite cache
				List<Satellite> satellites = SatelliteStorage.loadLocalSatellites();
				satellites.addAll(SatelliteStorage.loadCustomSatellites());
				File satellitesFile = SatelliteStorage.getSatellitesFile();
				// Custom satellites are appended after the local ones, and the cache is updated
				// only when a satellites file exists, stamped with that file's modification time.
				if (satellitesFile != null)
					SatelliteCache.update(satellites, satellitesFile.lastModified());

				// update comet data
				if (CometDataStatusTracker.isStale())
					SatelliteLoader.refreshIfConnected();

				// process the intent
				Uri uri = intent.getData();
				AppLog.debug("Received alarm: " + ((uri != null ? uri : "dummy")));
				// Without a URI, only the work above runs and nothing is posted.
				if (uri != null)
				{
					final Intent notificationIntent = new Intent(applicationContext, ViewerActivity.class);
					// SINGLE_TOP lets a viewer already on top of the stack receive the URI instead
					// of a second copy being started.
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.setData(uri);

					// set up notification builder
					NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, "ha_notification_channel");
					builder.setGroup("heavens-above");
					builder.setCategory("alarm");
					builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
					builder.setAutoCancel(true);                                                                                // cancel the notification when the user clicks the content
					builder.setDefaults(Notification.DEFAULT_SOUND);                                                            // plays the default sound when the notification is posted
					builder.setVibrate(new long[]{300, 200, 100});

					// set up time format
					final DateFormat timeFormat = Theme.getInstance().timeFormat;

					URI heavensAboveUri = NavigationKey.create(uri.toString());
					orbit.Satellite satellite = null;
					// The URI host picks the event kind; any host other than flare or pass leaves
					// satellite null, so no notification is posted.
					if (heavensAboveUri.getHost().equals("flare"))
					{
						Flare flare = NavigationKey.toFlare(heavensAboveUri);
						satellite = flare.satellite;

						// set notification icon and body text for the flare
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							builder.setSmallIcon(R.drawable.sky_flare);
						else
							builder.setSmallIcon(R.drawable.notification);
						// The flare time is formatted with the theme's time format into the
						// notification_flare string.
						builder.setContentText(String.format(applicationContext.getText(R.string.notification_flare).toString(), timeFormat.format(flare.timestampMillis)));
					}

					if (heavensAboveUri.getHost().equals("pass"))
					{
						Pass pass = NavigationKey.toPass(heavensAboveUri);
						// A pass that cannot be decoded ends processing with no notification,
						// leaving the wake lock to the listener or its timeout.
						if (pass == null)
							return;
						AppLog.debug(pass.toString());

						satellite = pass.satellite;

						// find default icon on lollipop or set general notification icon
						Satellite sat = SatelliteCache.getSatellite(satellite.catalogNumber);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							int icon;
							switch (sat.category)
							{
								case 2:
									icon = R.drawable.sky_rocket;
									break;
								case 5:
									icon = R.drawable.sky_radiosat;
									break;
								case 12:
									icon = R.drawable.sky_iss;
									break;
								default:
									if (Satellite.isStarlink(sat.name))
										icon = R.drawable.sky_starlink;
									else
										icon = R.drawable.sky_satellite;
									break;
							}
							builder.setSmallIcon(icon);
						}
						else
							builder.setSmallIcon(R.drawable.notification);

						// find pass start and end time
						Context appContext = App.getContext();
						// The preferences are opened here if they are not loaded yet; without them
						// the alarm filter defaults to 0.
						if (Settings.Setting.preferences == null && appContext != null)
							Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
						SharedPreferences preferences = Settings.Setting.preferences;
						int filter = (preferences != null) ? preferences.getInt("alarms_filter", 0) : 0;                             // show only a subset of alarms according to the filter setting
						boolean shown = Satellite.shouldShow(satellite, filter);
						long startTime = 0, endTime = 0;
						// For a satellite the filter hides, the time window runs from the early
						// event to the visible event where those exist; otherwise it runs from
						// rise to set. For example, a hidden satellite with an early event but no
						// visible event starts at early and ends at set.
						if (!shown && (pass.findEarlyEvent() != null))
							startTime = pass.findEarlyEvent().timestampMillis;
						else if (pass.findRiseEvent() != null)
							startTime = pass.findRiseEvent().timestampMillis;
						// If either time stays 0 because its event is missing, no content text is
						// set and the notification shows only its title.
						if (!shown && (pass.findVisibleEvent() != null))
							endTime = pass.findVisibleEvent().timestampMillis;
						else if (pass.findSetEvent() != null)
							endTime = pass.findSetEvent().timestampMillis;

						// set notification content
						if (startTime != 0 && endTime != 0)
							builder.setContentText(String.format(applicationContext.getText(R.string.notification_pass).toString(),
								timeFormat.format(startTime) + " - " + timeFormat.format(endTime)));
					}

					if (satellite != null)
					{
						// set up notification pending intent
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(applicationContext);
						stackBuilder.addNextIntentWithParentStack(notificationIntent);

						// generate notification pending intent from this intent and its back stack
						int id = satellite.catalogNumber;                                                                           // set a satellite-specific request code for the pending intent
						// Using the catalog number as the request code gives each satellite its
						// own PendingIntent, and FLAG_UPDATE_CURRENT puts the new URI into an
						// existing one instead of keeping the old one.
						builder.setContentIntent(stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT));

						// set notification title, limited to 5120 characters
						builder.setContentTitle(satellite.name);

						// post notification
						NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
						if (notificationManager != null)
						{
							try
							{
								// All earlier notifications are cleared first, so at most one of
								// these shows at a time; a SecurityException from the cancel is
								// ignored and posting still goes ahead.
								notificationManager.cancelAll();
							}
							catch (SecurityException e)
							{
								// ignored
							}
							id = satellite.catalogNumber;                                                                           // satellite-specific notification id

							// build notification
							Notification notification = builder.build();
							// The catalog number is also the notification id, so a later alarm for
							// the same satellite replaces its notification.
							notificationManager.notify(id, notification);                                                           // post notification
						}
					}
				}
			}
		}
	}
}
