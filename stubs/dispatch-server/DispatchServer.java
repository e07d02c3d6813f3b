// Stand-in for the dispatch server (the real one can't be had here): a small working replacement that serves
// the requests the app makes under https://<domain>/android/, from the data file beside it. Changes stay in
// memory; each request and each change is printed on standard output.
//
// Run from the project's root: java stubs/dispatch-server/DispatchServer.java KEYSTORE.p12 PASSWORD [DATA]
// It listens on 127.0.0.1, port 443; DATA defaults to stubs/dispatch-server/dispatch-data.txt.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {
    record Driver(String username, String password, String drvCode, String fname, String lname,
                  String pickSignature, String dropSignature) {}

    record Vehicle(String id, String vname, String vnumber) {}

    static final Map<String, Driver> driversByCode = new LinkedHashMap<>();
    static final List<Vehicle> vehicles = new ArrayList<>();
    /** Each trip's values by tdid: its driver's code, its status and whatever the app sent for it. */
    static final Map<String, Map<String, String>> trips = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> positions = new LinkedHashMap<>();
    static final Map<String, String> vehicleOfDriver = new LinkedHashMap<>();
    static final Map<String, String> pushTokens = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        String data = args.length > 2 ? args[2] : "stubs/dispatch-server/dispatch-data.txt";
        load(Path.of(data));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", DispatchServer::handle);
        server.start();
        System.out.println("listening on https://localhost/android/ with " + data);
    }

    /** Lines of the data file: "driver|user|password|drv_code|fname|lname|picksignature|dropsignature",
     *  "vehicle|id|vname|vnumber" and "trip|tdid|drv_code|status"; "#" starts a comment. */
    static void load(Path file) throws Exception {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\|");
            switch (f[0]) {
                case "driver" -> driversByCode.put(f[3], new Driver(f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
                case "vehicle" -> vehicles.add(new Vehicle(f[1], f[2], f[3]));
                case "trip" -> {
                    Map<String, String> trip = new LinkedHashMap<>();
                    trip.put("driverID", f[2]);
                    trip.put("status", f[3]);
                    trips.put(f[1], trip);
                }
                default -> { }
            }
        }
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        System.out.println("request " + exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> q = parseQuery(query);
        String reply = "GET".equals(exchange.getRequestMethod()) ? answer(path, q) : null;
        byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON answer to a request, or null when there is no such endpoint (404). */
    static String answer(String path, Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        switch (path + "?" + action) {
            case "/android/driver_login.php?getvehicles": {
                if (vehicles.isEmpty()) {
                    return "{\"status\":\"false\"}";
                }
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (Vehicle v : vehicles) {
                    list.add(object("id", v.id(), "vname", v.vname(), "vnumber", v.vnumber()));
                }
                return "{\"status\":\"true\",\"data\":" + list + "}";
            }
            case "/android/driver_login.php?login": {
                for (Driver d : driversByCode.values()) {
                    if (d.username().equals(q.get("username")) && d.password().equals(q.get("password"))) {
                        vehicleOfDriver.put(d.drvCode(), q.get("id"));
                        change("driver " + d.drvCode() + " logged in with vehicle " + q.get("id") + " (" + q.get("vname")
                                + ", " + q.get("vnumber") + ") from device " + q.get("udid"));
                        return "{\"status\":\"true\",\"userdata\":[" + object("drv_code", d.drvCode(), "fname", d.fname(),
                                "lname", d.lname(), "picksignature", d.pickSignature(), "dropsignature", d.dropSignature()) + "]}";
                    }
                }
                return "{\"status\":\"false\",\"error\":\"Invalid user name or password\"}";
            }
            case "/android/userRegistration.php?add_reg_id":
                pushTokens.put(q.get("udid"), q.get("reg_id"));
                change("device " + q.get("udid") + " push token " + q.get("reg_id"));
                return "{\"status\":\"true\"}";
            case "/android/driver_schedule.php?updateCurrentTrip_Status":
            case "/android/driver_schedule.php?paymentinfo": {
                Map<String, String> trip = trips.get(q.get("tripID"));
                if (trip == null || !trip.get("driverID").equals(q.get("driverID"))) {
                    return "{\"status\":\"false\",\"userdata\":\"No such trip for this driver\"}";
                }
                for (Map.Entry<String, String> e : q.entrySet()) {
                    if (!e.getKey().equals("action") && !e.getKey().equals("tripID") && !e.getKey().equals("driverID")) {
                        trip.put(e.getKey().equals("tripstatus") ? "status" : e.getKey(), e.getValue());
                    }
                }
                change("trip " + q.get("tripID") + " " + trip);
                return "{\"status\":\"true\"}";
            }
            case "/android/driver_location.php?updateCurrentUserLocation": {
                if (!driversByCode.containsKey(q.get("driverID"))) {
                    return "{\"status\":\"false\",\"userdata\":\"No such driver\"}";
                }
                Map<String, String> position = new LinkedHashMap<>(q);
                position.remove("action");
                positions.put(q.get("driverID"), position);
                change("driver " + q.get("driverID") + " position " + position);
                return "{\"status\":\"true\"}";
            }
            default:
                return null;
        }
    }

    static void change(String what) {
        System.out.println("change " + what);
    }

    /** The query's values, URL-decoded; when a key comes twice, the first counts. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String object(String... keysAndValues) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add(quote(keysAndValues[i]) + ":" + quote(keysAndValues[i + 1]));
        }
        return json.toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
