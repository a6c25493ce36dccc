// Stand-in for the geocoding web service that settings/Geocoder calls
// (https://maps.google.com/maps/api/geocode/json?address=...).
// Each GET looks the address up in stubs/data/places.tsv (names compared without case and extra spaces)
// and answers {"results":[{address_components,formatted_address,geometry:{location:{lat,lng}}}],"status":"OK"};
// no match gives {"results":[],"status":"ZERO_RESULTS"}, no address {"results":[],"status":"INVALID_REQUEST"}.
// Start: java -cp <test class path> stubs.GeocoderServer [port]   (prints the URL template for -Dgeocoder.url)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Matches an address only when it equals one of the names in places.tsv after trimming, collapsing
 * spaces and lowering case, unlike the Google Geocoding API, which also resolves partial or
 * free-form addresses; it never checks for an API key, which the real service requires; and each
 * hit holds just one locality address component, whereas the real service returns the full list of
 * components, result types and a place_id.
 */
public final class GeocoderServer {
    public static final String PATH = "/maps/api/geocode/json";

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the URL template (%s = address). */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, GeocoderServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?address=%s&sensor=false";
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            SatelliteFeedServer.reply(exchange, 405, "text/plain", "GET only");
            return;
        }
        String address = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("address=")) {
                address = normalize(URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8));
            }
        }
        if (address == null || address.isEmpty()) {
            SatelliteFeedServer.reply(exchange, 200, "application/json", "{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
            return;
        }

        for (String line : Files.readAllLines(Paths.get(SatelliteFeedServer.dataDir(), "places.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            for (String name : cells[0].split(";")) {
                if (normalize(name).equals(address)) {
                    String locality = CometsGraphQLServer.quote(cells[3]);
                    SatelliteFeedServer.reply(exchange, 200, "application/json", "{\"results\":[{"
                            + "\"address_components\":[{\"long_name\":" + locality + ",\"short_name\":" + locality
                            + ",\"types\":[\"locality\",\"political\"]}],"
                            + "\"formatted_address\":" + CometsGraphQLServer.quote(cells[4]) + ","
                            + "\"geometry\":{\"location\":{\"lat\":" + cells[1] + ",\"lng\":" + cells[2] + "}}"
                            + "}],\"status\":\"OK\"}");
                    return;
                }
            }
        }
        SatelliteFeedServer.reply(exchange, 200, "application/json", "{\"results\":[],\"status\":\"ZERO_RESULTS\"}");
    }

    static String normalize(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
