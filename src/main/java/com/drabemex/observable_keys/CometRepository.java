/*
 * Holds the comet list as an event-bus topic and fills it from a local cache file, with a network
 * query as the fallback. LoadCometsTask reads the cache in the background and publishes whatever
 * it got. When the file is missing or at least a day old, it calls fetchComets. fetchComets sends
 * a GraphQL query whose reply goes to CometsCallback with the same handler.
 */
package com.drabemex.observable_keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.drabemex.base.App;
import com.drabemex.proto.Comet;
import com.drabemex.proto.Comets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.apollographql.apollo.ApolloClient;

import app.core.AppLog;
import app.core.CometCache;
import app.core.EventBus;
import app.core.Settings;
import apollo.queries.CometsQuery;
import types.CustomType;

public class CometRepository implements EventBus.Topic
{
    /**
     * Replaced as a whole by LoadCometsTask; listeners learn of the change through notifyTopic on
     * instance.
     */
    public List<Comet> comets;

    public static final CometRepository instance = new CometRepository();

    public static EventBus.BaseTopicListener subscription;

    public CometRepository() {
        comets = new ArrayList<>(1);
    }

    public static class LoadCometsTask extends AsyncTask<Void, Void, List<Comet>>
    {
        public final Handler handler;

        public LoadCometsTask(Handler handler) {
            this.handler = handler;
        }

        /**
         * The result stays the empty list unless the cache file exists and decodes. A missing file
         * is logged as no data, and any other failure is logged as an error.
         */
        @Override
        public List<Comet> doInBackground(Void... ignore) {
            List<Comet> comets = Collections.emptyList();

            File file = CometCache.cacheFile();

            if (file != null) {
                FileInputStream stream = null;

                try {
                    stream = new FileInputStream(file);
                    comets = Comets.ADAPTER.decode(stream).comets;
                    AppLog.verbose(String.format(Locale.US, "Loaded local comets data (%d entries)", comets.size()));
                } catch (FileNotFoundException e) {
                    AppLog.info("No comets data stored");
                } catch (Exception e) {
                    Log.i("SKYVIEW", "Failed to load comets", e);
                    AppLog.log(3, "Failed to load comets", e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }

            return comets;
        }

        @Override
        public void onPostExecute(List<Comet> result) {
            instance.comets = result;
            EventBus.notifyTopic(instance);

            File file = CometCache.cacheFile();
            boolean dataIsUpToDate = false;
            if (file != null && file.exists()) {

                long modificationTime = file.lastModified();
                // 86,400,000 ms is 24 hours. A file modified 25 hours ago counts as outdated and
                // triggers a download, and so does a missing file, since dataIsUpToDate then stays
                // false.
                dataIsUpToDate = System.currentTimeMillis() - modificationTime < 86_400_000L;

                String logMessage;
                if (dataIsUpToDate) {
                    logMessage = "Local comets data is up to date (%s)";
                } else {
                    logMessage = "Local satellite data is outdated (%s)";
                }

                AppLog.verbose(String.format(logMessage,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(modificationTime)));
            }

            if (!dataIsUpToDate) {
                fetchComets(handler);
            }

        }
    }

    /**
     * Builds a new client on each call, with DateAdapter handling the DATETIME scalar. The
     * comets.url system property can override the server address.
     */
    public static void fetchComets(Handler handler) {
        AppLog.verbose("Downloading comets data");

        ApolloClient client = ApolloClient.builder()
                .serverUrl(System.getProperty("comets.url", "https://observer-data.example/api2/graphql"))
                .addCustomTypeAdapter(CustomType.DATETIME, new DateAdapter())
                .build();

        Calendar calendar = Calendar.getInstance();
        synchronized (calendar) {
            // comets observed within the last 14 days
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DATE, -14);
            Context context = App.getContext();
            // Fills the shared preferences handle on first use; without a context the default
            // limit of 5.0 stands.
            if (Settings.Setting.preferences == null && context != null) {
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences preferences = Settings.Setting.preferences;
            float magLimitSetting = 5.0F;
            if (preferences != null) {
                magLimitSetting = preferences.getFloat("mag_limit_comets", 5.0F);
            }
            Date lastObservationTime = calendar.getTime();
            // A stored NaN becomes a limit of 100 instead of being passed on to the query.
            double magLimit = Float.isNaN(magLimitSetting) ? 100.0 : magLimitSetting;
            // The cutoff date is now minus 14 days, so a call on the 20th of a month asks from the
            // 6th.
            CometsQuery query = new CometsQuery(magLimit, lastObservationTime);
            client.query(query).enqueue(new CometsCallback(handler));
        }
    }
}
