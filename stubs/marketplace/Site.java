package marketplace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the marketplace site at PushManager.BASE, which can't be had here (stubs/, used by the
 * tests and the start command). It serves the endpoints that PushManager calls, over HTTPS on port 443
 * with the key pair that the build makes (-Dsite.keystore), keeping real state: users logged in by a
 * session cookie, each user's category preferences, bound devices, and queued notifications that stay
 * queued until acknowledged. Beside them it does what a logged-in browser and the site itself would do:
 * log in and queue a notification. -Djdk.net.hosts.file points the site's host name at this machine.
 */
public final class Site {
    public static final String[] CATEGORIES = {"messages", "listings", "support", "important", "activity", "news"};
    private static Site running;

    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> csrf = new HashMap<>();
    private final Map<Long, Map<String, Boolean>> preferences = new HashMap<>();
    private final Map<String, String[]> devices = new HashMap<>();
    private final Map<Long, Map<Integer, JSONObject>> queues = new HashMap<>();
    private int nextId = 1;
    /** What /android/push/config reports; an older site says something else. */
    public volatile String transport = "direct-v1";

    /** Starts the site once per process and returns it. */
    public static synchronized Site start() throws Exception {
        if (running != null) return running;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Site site = new Site();
        server.createContext("/", site::serve);
        server.start();
        return running = site;
    }

    /** A browser logs in as this user: the returned cookie is what the site sets. */
    public synchronized String logIn(long user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        csrf.put(token, UUID.randomUUID().toString());
        preferences.computeIfAbsent(user, u -> new HashMap<>());
        return "tb_session=" + token;
    }

    /** The site's own activity: a notification for this user, queued until a device acknowledges it. */
    public synchronized int queue(long user, String category, String title, String body, String path) throws Exception {
        int id = nextId++;
        queues.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(id, new JSONObject().put("id", id).put("category", category).put("title", title).put("body", body).put("path", path));
        return id;
    }

    public synchronized void setPreference(long user, String category, boolean on) { preferences.computeIfAbsent(user, u -> new HashMap<>()).put(category, on); }
    public synchronized boolean preference(long user, String category) { return preferences.getOrDefault(user, Map.of()).getOrDefault(category, false); }
    public synchronized List<Integer> queued(long user) { return new ArrayList<>(queues.getOrDefault(user, Map.of()).keySet()); }
    /** The user that a device is bound to, or null. */
    public synchronized Long deviceUser(String device) { String[] d = devices.get(device); return d == null ? null : Long.valueOf(d[1]); }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(exchange);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie"), token = null;
            if (cookie != null) for (String part : cookie.split(";\\s*")) if (part.startsWith("tb_session=")) token = part.substring(11);
            Long user = sessions.get(token);
            String[] device = devices.get(exchange.getRequestHeaders().getFirst("X-TB-Device"));
            boolean signed = device != null && ("Bearer " + device[0]).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/android/push/config")) { send(exchange, 200, new JSONObject().put("transport", transport)); return; }
            if (path.startsWith("/android/notifications/")) {
                if (!signed) { send(exchange, 401, new JSONObject()); return; }
                long owner = Long.parseLong(device[1]);
                Map<Integer, JSONObject> queue = queues.computeIfAbsent(owner, u -> new LinkedHashMap<>());
                if (path.endsWith("/poll")) send(exchange, 200, new JSONObject().put("user_id", owner).put("preferences", prefs(owner)).put("items", new JSONArray(queue.values())));
                else if (path.endsWith("/ack")) {
                    JSONArray ids = new JSONObject(form.get("")).getJSONArray("ids");
                    for (int i = 0; i < ids.length(); i++) queue.remove(ids.getInt(i));
                    send(exchange, 200, new JSONObject().put("ok", true));
                } else if (path.endsWith("/disconnect")) { devices.remove(exchange.getRequestHeaders().getFirst("X-TB-Device")); send(exchange, 200, new JSONObject().put("ok", true)); }
                else send(exchange, 404, new JSONObject());
                return;
            }
            if (user == null) { send(exchange, 401, new JSONObject()); return; }
            if (path.equals("/android/push/session")) { send(exchange, 200, new JSONObject().put("user_id", user).put("csrf", csrf.get(token)).put("preferences", prefs(user))); return; }
            if (!csrf.get(token).equals(form.get("_csrf_token"))) { send(exchange, 403, new JSONObject()); return; }
            if (path.equals("/push/settings")) {
                for (String category : CATEGORIES) setPreference(user, category, "on".equals(form.get(category)));
                exchange.getResponseHeaders().set("Location", "/push/settings");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/android/push/register") && "direct-v1".equals(form.get("protocol"))) {
                devices.put(form.get("device_id"), new String[]{form.get("device_secret"), String.valueOf(user)});
                send(exchange, 200, new JSONObject().put("ok", true));
            } else send(exchange, 400, new JSONObject());
        } catch (Exception e) {
            send(exchange, 500, new JSONObject());
        } finally {
            exchange.close();
        }
    }

    private JSONObject prefs(long user) throws Exception {
        JSONObject result = new JSONObject();
        for (String category : CATEGORIES) result.put(category, preference(user, category));
        return result;
    }

    /** Form fields of a POST; a JSON body stands whole under "". */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) fields.put("", body);
        else if (!body.isEmpty()) for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
