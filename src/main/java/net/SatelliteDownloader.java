/*
 * Fetches the satellite feed over HTTP and builds one Satellite from every satellite start tag.
 * The stored satellites file is replaced only after a non-empty parse. A status other than 200, a
 * network or XML error, or an empty feed ends in an exception and leaves the stored file as it
 * was.
 */
package net;

import android.util.Xml;

import app.core.Satellite;
import app.core.SatelliteStorage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the satellite catalogue feed and stores it as the local satellite data.
 */
public final class SatelliteDownloader {
    /**
     * GETs the feed, parses each satellite element, saves the list (so the file time is the data
     * time) and returns it as a list the caller may add to.
     */
    public static List<Satellite> download(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection gets 15 s to connect and 30 s for each read; hitting either limit throws
        // a SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);

        List<Satellite> satellites = new ArrayList<>();
        try {
            int code = connection.getResponseCode();
            // The status is checked before getInputStream, so an error response is never parsed,
            // and the outer finally still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Satellite server answered " + code + " for " + url);
            }

            InputStream stream = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, "UTF-8");

                // Every satellite element carries its data in attributes.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // The loop begins at START_DOCUMENT and acts only on start tags named
                    // satellite; every other event, including their end tags, passes by.
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("satellite")) {
                        satellites.add(Satellite.parse(parser));
                    }
                }
            } finally {
                stream.close();
            }
        } finally {
            connection.disconnect();
        }

        // An empty feed is no catalogue: keep the stored one.
        if (satellites.isEmpty()) {
            throw new IOException("No satellites in the feed from " + url);
        }

        SatelliteStorage.saveSatellitesToFile(SatelliteStorage.getSatellitesFile(), satellites);
        return satellites;
    }
}
