// Stand-in for the comets GraphQL endpoint https://observer-data.example/api2/graphql, which
// CometRepository.fetchComets queries through Apollo (query Comets($magLimit: Float!, $lastObservationTime: DateTime!)).
// Each POST answers from stubs/data/comets.tsv: the comets with currentMagnitude <= magLimit that were last
// observed at or after lastObservationTime (a row's observation time = request time - its daysSinceObservation),
// in the shape {"data":{"comets":[{__typename,id,name,currentMagnitude,lastObservationTime,astrometricPosition}]}}.
// Another operation or missing variables: {"data":null,"errors":[...]}. Other methods: 405.
// Start: java -cp <test class path> stubs.CometsGraphQLServer [port]   (prints the URL for -Dcomets.url)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves comet rows from a file. start binds one context to handle, which pulls the variables from
 * the request, filters comets.tsv rows and replies through SatelliteFeedServer.reply.
 */
public final class CometsGraphQLServer {
    public static final String PATH = "/api2/graphql";

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the endpoint URL. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, CometsGraphQLServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            SatelliteFeedServer.reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Variables are found by regex anywhere in the raw body rather than by parsing the JSON as
        // a GraphQL server does.
        String operation = field(body, "\"operationName\"\\s*:\\s*\"([^\"]*)\"");
        String magLimit = field(body, "\"magLimit\"\\s*:\\s*(-?[0-9.eE+-]+)");
        String since = field(body, "\"lastObservationTime\"\\s*:\\s*\"([^\"]*)\"");
        if (!"Comets".equals(operation) || magLimit == null || since == null) {
            SatelliteFeedServer.reply(exchange, 200, "application/json", error("Expected the Comets query with magLimit and lastObservationTime"));
            return;
        }
        Instant sinceTime;
        try {
            sinceTime = Instant.parse(since);
        } catch (DateTimeParseException e) {
            SatelliteFeedServer.reply(exchange, 200, "application/json", error("Bad DateTime: " + since));
            return;
        }

        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        StringBuilder comets = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(SatelliteFeedServer.dataDir(), "comets.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            double magnitude = Double.parseDouble(cells[2]);
            Instant observed = now.minus(Long.parseLong(cells[3]), ChronoUnit.DAYS);
            if (magnitude > Double.parseDouble(magLimit) || observed.isBefore(sinceTime)) {
                continue;
            }
            String position = cells[4].equals("-") ? "null"
                    : "{\"__typename\":\"AstrometricPosition\",\"rightAscension\":" + cells[4] + ",\"declination\":" + cells[5] + "}";
            comets.append(comets.length() == 0 ? "" : ",")
                    .append("{\"__typename\":\"Comet\",\"id\":").append(quote(cells[0]))
                    .append(",\"name\":").append(quote(cells[1]))
                    .append(",\"currentMagnitude\":").append(magnitude)
                    .append(",\"lastObservationTime\":\"").append(observed).append('"')
                    .append(",\"astrometricPosition\":").append(position).append('}');
        }
        // Every comet carries the same fields whatever the query selects, unlike GraphQL, which
        // returns only the selected ones.
        SatelliteFeedServer.reply(exchange, 200, "application/json", "{\"data\":{\"comets\":[" + comets + "]}}");
    }

    static String field(String body, String regex) {
        Matcher m = Pattern.compile(regex).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    static String error(String message) {
        return "{\"data\":null,\"errors\":[{\"message\":" + quote(message) + "}]}";
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
