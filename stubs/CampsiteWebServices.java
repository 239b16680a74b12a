/*
 * Stand-in for the holiday park's web services (webservices_app/welcome.php, openNotifica.php and
 * setIdRegistration.php on StaticBaseWebMapping.SERVICE_BASDE_PATH), which can't be had here.
 * A small working replacement on the JDK's HTTP server: it keeps the devices it has seen in memory
 * and answers each call with one JSON object (status, message, URL, idDevice). The app's host name
 * stays as written; an HTTP proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT) sends its
 * requests here. Runs alone too: java stubs/CampsiteWebServices.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CampsiteWebServices {

    /** App pages: the app keeps URLs on this host that contain "webiOS/" inside its WebView. */
    static final String APP_PAGES = "http://www.app-host.example/webiOS/";

    private final HttpServer server;
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    /** Each request answered, as "path?query -> answer", oldest first. */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    public CampsiteWebServices(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The fields recorded for a device, or null for an unknown one. */
    public Map<String, String> device(String idDevice) {
        return devices.get(idDevice);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parse(uri.getRawQuery());
        String path = uri.getPath();
        String answer;
        int code = 200;
        if (path.endsWith("/webservices_app/welcome.php")) {
            answer = welcome(query);
        } else if (path.endsWith("/webservices_app/openNotifica.php")) {
            answer = openNotification(query);
        } else if (path.endsWith("/webservices_app/setIdRegistration.php")) {
            answer = setIdRegistration(query);
        } else {
            code = 404;
            answer = json("404", "no service at " + path, "", null);
        }
        String line = path + "?" + uri.getRawQuery() + " -> " + answer;
        System.out.println("stub: " + line);
        answered.add(line);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String welcome(Map<String, String> query) {
        String missing = missing(query, "idDevice2", "tipoOS", "versioneOS", "versioneAPP", "idRegistration", "lang");
        if (missing != null) {
            return json("400", "missing field " + missing, "", "");
        }
        // An empty, "null" or unknown idDevice1 is a new device.
        String id = query.getOrDefault("idDevice1", "");
        if (!devices.containsKey(id)) {
            id = String.valueOf(lastId.incrementAndGet());
        }
        Map<String, String> device = new HashMap<>(query);
        device.remove("idDevice1");
        devices.put(id, device);
        return json("200", "welcome", APP_PAGES + "home.php?idDevice=" + id + "&lang=" + query.get("lang"), id);
    }

    private String openNotification(Map<String, String> query) {
        String missing = missing(query, "idDevice1", "TIPOLOGIA_AVVISO", "ID_CONTENUTO", "ID_NOTIFICA", "LANG");
        if (missing != null) {
            return json("400", "missing field " + missing, "", null);
        }
        if (!devices.containsKey(query.get("idDevice1"))) {
            return json("404", "unknown device " + query.get("idDevice1"), "", null);
        }
        return json("200", "notification opened", APP_PAGES + "content.php?tipo=" + query.get("TIPOLOGIA_AVVISO")
                + "&idContenuto=" + query.get("ID_CONTENUTO") + "&idNotifica=" + query.get("ID_NOTIFICA")
                + "&lang=" + query.get("LANG"), null);
    }

    private String setIdRegistration(Map<String, String> query) {
        String missing = missing(query, "idDevice1", "idRegistration");
        if (missing != null) {
            return json("400", "missing field " + missing, "", null);
        }
        Map<String, String> device = devices.get(query.get("idDevice1"));
        if (device == null) {
            return json("404", "unknown device " + query.get("idDevice1"), "", null);
        }
        device.put("idRegistration", query.get("idRegistration"));
        return json("200", "push id registered", "", null);
    }

    /** The first of the names that is absent or empty in the query, or null. */
    private static String missing(Map<String, String> query, String... names) {
        for (String name : names) {
            if (query.get(name) == null || query.get(name).isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String json(String status, String message, String url, String idDevice) {
        String json = "{\"status\":" + quote(status) + ",\"message\":" + quote(message) + ",\"URL\":" + quote(url);
        if (idDevice != null) {
            json += ",\"idDevice\":" + quote(idDevice);
        }
        return json + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new CampsiteWebServices(port);
        System.out.println("stub: web services on 127.0.0.1:" + port);
    }
}
