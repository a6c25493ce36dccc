/*
 * Resolves a free-text address to an android.location.Address by fetching a geocoding JSON
 * response over HTTP and reading its first result: latitude, longitude and, when present, a
 * locality. The URL template comes from the system property geocoder.url when set, and its %s
 * receives the UTF-8 URL-encoded address. An empty results array yields null, while network and
 * JSON errors propagate to the caller. The executor and main-looper handler let a caller run the
 * static lookup off the UI thread and post the outcome back.
 */
package com.drabemex.settings;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {
    /**
     * One worker thread, so queued lookups run one at a time in submission order.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public interface GeocodeCallback {}

    // Resolves an address through the Google geocoding web service
    public static Address geocode(String address) throws IOException, JSONException {
        String rawGoogleGeocodingURL = System.getProperty("geocoder.url", "https://maps.google.com/maps/api/geocode/json?address=%s&ka&sensor=false");
        StringBuilder builder = new StringBuilder();

        URL url = new URL(String.format(rawGoogleGeocodingURL, URLEncoder.encode(address, "UTF-8")));

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(url.openStream(), Charset.forName("UTF-8")));

            String tmpStr;
            while ((tmpStr = reader.readLine()) != null) {
                builder.append(tmpStr);
            }
        } finally {
            // reader is still null when openStream throws; a failure while closing is swallowed so
            // it cannot replace the read's result or exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {}
            }
        }

        final String geocodingResult = builder.toString();

        JSONObject json = new JSONObject(geocodingResult);
        JSONArray results = json.getJSONArray("results");
        // Only the first result is used; no result means the address is not known.
        if (results.length() == 0)
            return null;
        JSONObject firstResult = results.getJSONObject(0);
        JSONObject locationJSON = firstResult.getJSONObject("geometry").getJSONObject("location");
        JSONArray addrComp = firstResult.getJSONArray("address_components");

        Address addr = new Address( Locale.getDefault());
        addr.setLatitude(locationJSON.getDouble("lat"));
        addr.setLongitude(locationJSON.getDouble("lng"));

        // If several components are typed locality, the last one's short_name wins; the break
        // leaves only the inner loop.
        for (int i = 0; i < addrComp.length(); i++) {
            JSONObject addrObj = addrComp.getJSONObject(i);
            JSONArray types = addrObj.getJSONArray("types");
            for(int j = 0; j < types.length(); j++) {
                String type = types.getString(j);
                if (type.equals("locality")) {
                    addr.setLocality(addrObj.getString("short_name"));
                    break;
                }
            }
        }

        return addr;
    }
}
