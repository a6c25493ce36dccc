package com.drabemex.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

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
import core.Satellite;
import app.core.SatelliteStorage;
import app.core.Settings;
import app.core.Theme;

import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import w.g_2;

/**
 * Handles boot broadcasts and alarm intents. It reloads the satellite cache, refreshes stale comet
 * data, and posts a notification for a flare or pass URI.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// only reboot and boot actions are supported
		String action = (intent != null) ? intent.getAction() : "";
		// A null action passes along with the two boot actions, and any other action is ignored. A
		// null intent yields an empty action, which is also ignored.
		if (action == null || action.equals("android.intent.action.QUICKBOOT_POWERON") || action.equals("android.intent.action.BOOT_COMPLETED"))
		{
			// acquire a partial wake lock for at most five minutes
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null)
			{
				final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sky-Viewer:AlarmReceiver");
				// The lock is not reference-counted, so one release drops it. The 300000 ms (five
				// minute) timeout frees it if the update never settles.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire(300000L);

				// register the topic listener to release the wake lock, when the update is done
				EventBus.register(new EventBus.BaseTopicListener(AlarmScheduler.UpdateListener.instance)
				{
					@Override
					public void onTopicChanged(EventBus.Topic topic)
					{
						// The lock is released once no update is running and the network is not
						// loading. A null updating state counts as not updating.
						if (wakeLock.isHeld())
						{
							Boolean updating = AlarmScheduler.UpdateListener.instance.isUpdating();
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
				// The singleton is created lazily and holds the application context rather than
				// the receiver's context.
				if (AlarmScheduler.instance == null)
					AlarmScheduler.instance = new AlarmScheduler(applicationContext);                                               // create AlarmScheduler singleton instance

				Executor executor = SatelliteLoader.executor;

				// load satellite cache
				List<Satellite> satellites = SatelliteStorage.loadLocalSatellites();
				// Custom satellites are appended after the local ones. The cache is updated only
				// when a satellites file is returned, stamped with its modification time.
				satellites.addAll(SatelliteStorage.loadCustomSatellites());
				File satellitesFile = SatelliteStorage.getSatellitesFile();
				if (satellitesFile != null)
					SatelliteCache.update(satellites, satellitesFile.lastModified());

				// update comet data
				if (CometDataStatusTracker.isStale())
					SatelliteLoader.loadCometData();

				// process the intent
				Uri uri = intent.getData();
				AppLog.debug("Received alarm: " + ((uri != null ? uri : "dummy")));
				if (uri != null)
				{
					// set up context
					final Context applicationContext2 = context.getApplicationContext();
					final Intent notificationIntent = new Intent(applicationContext2, ViewerActivity.class);
					// SINGLE_TOP reuses a ViewerActivity already on top instead of stacking
					// another. The URI tells it which flare or pass to show.
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.setData(uri);

					// set up notification builder
					w.h_2.b_2 builder = new w.h_2.b_2(applicationContext2, "ha_notification_channel");
					builder.j = "heavens-above";
					builder.k = "alarm";
					builder.h = 0;
					builder.o.flags |= Notification.FLAG_AUTO_CANCEL;                                                           // cancel the notification when the user clicks the content
					builder.o.defaults = Notification.DEFAULT_SOUND;                                                            // plays the default sound when the notification is posted
					// The vibration pattern waits 300 ms, vibrates 200 ms, then pauses 100 ms.
					builder.o.vibrate = new long[]{300, 200, 100};

					// set up time format
					final DateFormat timeFormat = Theme.getInstance().timeFormat;

					URI heavensAboveUri = NavigationKey.create(uri.toString());
					orbit.Satellite satellite = null;
					// The URI host picks the kind of event. Any host other than flare or pass
					// leaves satellite null, and nothing is posted.
					if (heavensAboveUri.getHost().equals("flare"))
					{
						Flare flare = NavigationKey.toSight(heavensAboveUri);
						satellite = flare.satellite;

						// set notification icon and body text for the flare
						if (Build.VERSION.SDK_INT >= 21)
							builder.o.icon = R.drawable.sky_flare;
						else
							builder.o.icon = R.drawable.notification;
						builder.a(String.format(applicationContext2.getText(R.string.notification_flare).toString(), timeFormat.format(flare.time)));
					}

					if (heavensAboveUri.getHost().equals("pass"))
					{
						Pass pass = NavigationKey.toPass(heavensAboveUri);
						// A pass URI that cannot be decoded ends processing without a
						// notification.
						if (pass == null)
							return;
						AppLog.debug(pass.toString());

						satellite = pass.satellite;

						// find default icon on lollipop or set general notification icon
						Satellite sat = SatelliteCache.getSatellite(satellite.catalogNumber);
						if (Build.VERSION.SDK_INT >= 21)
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
							builder.o.icon = icon;
						}
						else
							builder.o.icon = R.drawable.notification;

						// find pass start and end time
						Context appContext = App.getContext();
						// Preferences are loaded on demand if not yet set. Without a context the
						// filter stays 0.
						if (Settings.Store.preferences == null && appContext != null)
							Settings.Store.preferences = appContext.getSharedPreferences("main_settings", 0);
						SharedPreferences preferences = Settings.Store.preferences;
						int filter = (preferences != null) ? preferences.getInt("alarms_filter", 0) : 0;                             // show only a subset of alarms according to the filter setting
						boolean shown = Satellite.shouldShow(satellite, filter);
						long startTime = 0, endTime = 0;
						// When the filter hides this satellite, the window runs from the early
						// event to the visible event instead of from rise to set. A missing event
						// leaves its time at 0, and the body text is then skipped.
						if (!shown && (pass.findEarlyEvent() != null))
							startTime = pass.findEarlyEvent().time;
						else if (pass.findRiseEvent() != null)
							startTime = pass.findRiseEvent().time;
						if (!shown && (pass.findVisibleEvent() != null))
							endTime = pass.findVisibleEvent().time;
						else if (pass.findSetEvent() != null)
							endTime = pass.findSetEvent().time;

						// set notification content
						if (startTime != 0 && endTime != 0)
							builder.a(String.format(applicationContext2.getText(R.string.notification_pass).toString(),
								timeFormat.format(startTime) + " - " + timeFormat.format(endTime)));
					}

					if (satellite != null)
					{
						// set up notification pending intent
						ArrayList<Intent> parentIntents = new ArrayList<>();
						ComponentName target = new ComponentName(applicationContext2, ViewerActivity.class);                            // create main intent for this app and its back stack
						// The index stays 0, so each ancestor is inserted at the front. The
						// farthest ancestor ends up first and the notification intent last.
						int index = parentIntents.size();
						try
						{
							Intent parent = g_2.b(applicationContext2, target);                                       // register first parent
							while (parent != null)
							{
								parentIntents.add(index, parent);
								parent = g_2.b(applicationContext2, parent.getComponent());                               // repeat for all ancestors
							}
						}
						catch (PackageManager.NameNotFoundException e)
						{
							Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
							throw new IllegalArgumentException(e);
						}
						parentIntents.add(notificationIntent);

						// generate notification pending intent from this intent and its back stack
						int id = satellite.catalogNumber;                                                                           // set a satellite-specific request code for the pending intent
						if (parentIntents.isEmpty())
							throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");

						Intent[] intents = parentIntents.toArray(new Intent[parentIntents.size()]);
						// Only a copy of the root intent gets CLEAR_TASK and NEW_TASK, so tapping
						// replaces any existing task with the rebuilt back stack.
						intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						// Using the catalog number as the request code gives each satellite its
						// own PendingIntent. FLAG_UPDATE_CURRENT refreshes one that already
						// exists.
						builder.g = PendingIntent.getActivities(applicationContext2, id, intents, PendingIntent.FLAG_UPDATE_CURRENT, null);

						// set notification title, limited to 5120 characters
						String satName = satellite.name;
						CharSequence title = satName;
						// Names longer than 5120 characters are cut to their first 5120.
						builder.e = (title != null && satName.length() > 5120) ? satName.subSequence(0, 5120) : title;

						// post notification
						NotificationManager notificationManager = (NotificationManager)applicationContext2.getSystemService(Context.NOTIFICATION_SERVICE);
						if (notificationManager != null)
						{
							try
							{
								// All earlier notifications from this app are removed first, so
								// only this one remains. A SecurityException from the cancel is
								// ignored.
								notificationManager.cancelAll();
							}
							catch (SecurityException e)
							{
								// ignored
							}
							id = satellite.catalogNumber;                                                                           // satellite-specific notification id

							// build notification
							w.i_2 compatBuilder = new w.i_2(builder);
							int sdk = Build.VERSION.SDK_INT;
							Notification notification;
							// Builder extras are attached according to API level. Below 19 they
							// are merged into the built notification, but only for keys it does
							// not already contain.
							if (sdk >= 26)
								notification = compatBuilder.a.build();
							else if (sdk >= 24)
								notification = compatBuilder.a.build();
							else if (sdk >= 21)
							{
								compatBuilder.a.setExtras(compatBuilder.d);
								notification = compatBuilder.a.build();
							}
							else if (sdk >= 20)
							{
								compatBuilder.a.setExtras(compatBuilder.d);
								notification = compatBuilder.a.build();
							}
							else if (sdk >= 19)
							{
								SparseArray<Bundle> actionExtras = w.j_2.a(compatBuilder.c);
								if (actionExtras != null)
									compatBuilder.d.putSparseParcelableArray("android.support.actionExtras", actionExtras);
								compatBuilder.a.setExtras(compatBuilder.d);
								notification = compatBuilder.a.build();
							}
							else
							{
								notification = compatBuilder.a.build();
								Bundle extras = w.h_2.a(notification);
								Bundle missingExtras = new Bundle(compatBuilder.d);
								for (String key : compatBuilder.d.keySet())
								{
									if (extras.containsKey(key))
										missingExtras.remove(key);
								}
								extras.putAll(missingExtras);
								SparseArray<Bundle> actionExtras = w.j_2.a(compatBuilder.c);
								if (actionExtras != null)
									w.h_2.a(notification).putSparseParcelableArray("android.support.actionExtras", actionExtras);
							}
							notificationManager.notify(id, notification);                                                           // post notification
						}
					}
				}
			}
		}
	}
}
