// Stand-in for the LoRa emergency mast's Wi-Fi API (a device that can't be had here).
// It keeps in memory what the app posts and serves it back in the shapes MastConnector reads:
//   POST /api/message          stores an alert; GET /api/message gives the newest one as the
//                              top-level object, with all of them in its "alerts" array
//   POST /api/shelters         stores or replaces a shelter by id
//   POST /api/shelter/delete   removes that shelter and records {id, ts, sig}
//   GET  /api/shelters         {"shelters": [...], "deleted_shelters": [...]}
//   POST /api/sos              records the form fields type and text
// It checks no signatures (the app does, on every pull) and prints each request it handles.
// By hand: java stubs/mast/MastStandIn.java 8080  (then -Dnotfallinfo.mast.host=127.0.0.1:8080)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MastStandIn {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(-?\\d+)");
    private static final Pattern FIELD = Pattern.compile("\"(ts|sig)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public final List<String> alerts = new ArrayList<>();
    public final Map<Long, String> shelters = new LinkedHashMap<>();
    public final List<String> deletedShelters = new ArrayList<>();
    /** Each received SOS as {type, text}. */
    public final List<String[]> sos = new ArrayList<>();
    /** Each handled request as "METHOD path body". */
    public final List<String> requests = new ArrayList<>();

    private final HttpServer server;

    public MastStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public MastStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = method + " " + path + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println("[mast] " + line);

        String answer = "{\"ok\":true}";
        int status = 200;
        if (path.equals("/api/message") && method.equals("GET")) {
            String all = "\"alerts\":[" + String.join(",", alerts) + "]";
            answer = alerts.isEmpty() ? "{" + all + "}" : withField(alerts.get(alerts.size() - 1), all);
        } else if (path.equals("/api/message") && method.equals("POST")) {
            alerts.add(body.trim());
        } else if (path.equals("/api/shelters") && method.equals("GET")) {
            answer = "{\"shelters\":[" + String.join(",", shelters.values()) + "],\"deleted_shelters\":["
                    + String.join(",", deletedShelters) + "]}";
        } else if (path.equals("/api/shelters") && method.equals("POST")) {
            Long id = id(body);
            if (id == null) status = 400; else shelters.put(id, body.trim());
        } else if (path.equals("/api/shelter/delete") && method.equals("POST")) {
            Long id = id(body);
            if (id == null) {
                status = 400;
            } else {
                shelters.remove(id);
                Map<String, String> fields = new LinkedHashMap<>();
                Matcher m = FIELD.matcher(body);
                while (m.find()) fields.put(m.group(1), m.group(2));
                deletedShelters.removeIf(record -> id.equals(id(record)));
                deletedShelters.add("{\"id\":" + id + ",\"ts\":\"" + fields.getOrDefault("ts", "")
                        + "\",\"sig\":\"" + fields.getOrDefault("sig", "") + "\"}");
            }
        } else if (path.equals("/api/sos") && method.equals("POST")) {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            sos.add(new String[] {form.getOrDefault("type", ""), form.getOrDefault("text", "")});
        } else {
            status = 404;
            answer = "{\"error\":\"unknown\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Long id(String json) {
        Matcher m = ID.matcher(json);
        return m.find() ? Long.valueOf(m.group(1)) : null;
    }

    private static String withField(String object, String field) {
        String trimmed = object.trim();
        return trimmed.substring(0, trimmed.length() - 1) + (trimmed.endsWith("{}") ? "" : ",") + field + "}";
    }

    public static void main(String[] args) throws IOException {
        MastStandIn mast = new MastStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Mast stand-in on http://127.0.0.1:" + mast.port() + "/api/");
    }
}
