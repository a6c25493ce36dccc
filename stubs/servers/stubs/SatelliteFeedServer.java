// Stand-in for the satellite catalogue feed https://www.satellite-data.example/app/GetSatellites.ashx
// (and its www2. backup), which FetchTask downloads through net.SatelliteDownloader.
// Each GET builds the XML from stubs/data/satellites.tsv: <satellites> holding one <satellite> per row,
// with the attributes app.core.Satellite.parse reads; ?cat=N keeps one category. Other methods: 405.
// The real element sets keep their elements, but their epoch is moved to the start of the request's
// UTC day (checksum redone), so that predictions made now stay in range.
// Start: java -cp <test class path> stubs.SatelliteFeedServer [port]   (prints the URL for -Dsatellites.url)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

public final class SatelliteFeedServer {
    public static final String PATH = "/app/GetSatellites.ashx";

    // Attribute names, in the column order of satellites.tsv (TLE lines 1 and 2 are joined into "tle").
    static final String[] COLUMNS = {"satid", "cat", "name", "alternativeNames", "mag", "maxmag", "vis", "ham", "irid", "uplink", "downlink"};

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the feed URL. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, SatelliteFeedServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 405, "text/plain", "GET only");
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        String category = query != null && query.startsWith("cat=") ? query.substring(4) : null;

        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<satellites>\n");
        for (String line : Files.readAllLines(Paths.get(dataDir(), "satellites.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (category != null && !cells[1].equals(category)) {
                continue;
            }
            xml.append("  <satellite");
            for (int i = 0; i < COLUMNS.length; i++) {
                xml.append(' ').append(COLUMNS[i]).append("=\"").append(escape(cells[i])).append('"');
            }
            xml.append(" tle=\"").append(escape(reEpoch(cells[11], today) + cells[12])).append("\"/>\n");
        }
        xml.append("</satellites>\n");
        reply(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    // TLE line 1: columns 19-32 hold the epoch (YYDDD.DDDDDDDD), column 69 the modulo-10 checksum.
    static String reEpoch(String line1, LocalDate day) {
        String epoch = String.format(Locale.US, "%02d%03d.00000000", day.getYear() % 100, day.getDayOfYear());
        String line = line1.substring(0, 18) + epoch + line1.substring(32, 68);
        int sum = 0;
        for (char c : line.toCharArray()) {
            sum += Character.isDigit(c) ? c - '0' : c == '-' ? 1 : 0;
        }
        return line + sum % 10;
    }

    static String dataDir() {
        return System.getProperty("stubs.data", "stubs/data");
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
