/*
 * Stand-in for the app's web back ends (connectivity.example, backup.example,
 * functions.transit-app.example and rutas.example), which can't be reached from here: one HTTPS
 * server on 127.0.0.1:443, started once per JVM by the tests and by the start command. The host
 * names reach it through the test JVM's hosts file and trust store (see pom.xml), not through the
 * app's code. It answers from what it is sent and keeps the requests so that tests can read them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every path through handle on daemon threads after start loads the PKCS12 key store named
 * by the standin.keystore and standin.password properties; a second start returns at once. Under
 * the class lock, a request to a path marked unreachable is closed before anything is recorded,
 * other requests are logged under their path, then a path marked down gets 503 and the rest go to
 * answer, whose null becomes 404. Replies that start with a brace go out as JSON. Logins and
 * password resets read stubs/servers/users.json on each call, relative to the working directory,
 * and backup bodies fill backedUp by key. reset clears the logs, the backups and both marks.
 */
public final class WebBackEnds {

    private static HttpsServer server;
    private static final Map<String, List<String>> received = new HashMap<>();
    private static final Map<String, String> backedUp = new LinkedHashMap<>();
    private static final Set<String> down = new HashSet<>();
    private static final Set<String> unreachable = new HashSet<>();
    private static final AtomicLong multicastIds = new AtomicLong(5000000000L);

    private WebBackEnds() {
    }

    /** Starts the server unless this JVM runs it already. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("standin.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web-back-ends");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", WebBackEnds::handle);
        server.start();
    }

    /** The queries (GET) or bodies (POST) that reached a path, oldest first. */
    public static synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    /** The points the backup server holds, as JSON text by key. */
    public static synchronized Map<String, String> backedUp() {
        return new LinkedHashMap<>(backedUp);
    }

    /** A path that is down answers 503, as a back end that fails. */
    public static synchronized void setDown(String path, boolean isDown) {
        if (isDown) down.add(path);
        else down.remove(path);
    }

    /** A path that is unreachable closes the connection without an answer, as a network that fails. */
    public static synchronized void setUnreachable(String path, boolean isUnreachable) {
        if (isUnreachable) unreachable.add(path);
        else unreachable.remove(path);
    }

    /** Forgets what arrived and brings every path back up. */
    public static synchronized void reset() {
        received.clear();
        backedUp.clear();
        down.clear();
        unreachable.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (WebBackEnds.class) {
            if (unreachable.contains(path)) {
                exchange.close();
                return;
            }
        }
        String request = "GET".equals(exchange.getRequestMethod())
                ? String.valueOf(exchange.getRequestURI().getRawQuery())
                : readBody(exchange.getRequestBody());
        int status = 200;
        String reply;
        synchronized (WebBackEnds.class) {
            received.computeIfAbsent(path, p -> new ArrayList<>()).add(request);
            if (down.contains(path)) {
                status = 503;
                reply = "down";
            } else {
                reply = answer(path, request);
            }
        }
        if (reply == null) {
            status = 404;
            reply = "not found";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        String type = reply.startsWith("{") ? "application/json" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String path, String request) throws IOException {
        switch (path) {
            case "/checkInternetConnection":
                return "true";
            case "/forceBusLocation":
                return "ok";
            case "/sendPush":
                return sendPush(form(request));
            case "/backupconnection":
                return backup(request);
            case "/Ubic_login_POST.php":
                return login(form(request));
            case "/Ubic_borrar_email_POST.php":
                return resetPassword(form(request));
            default:
                return null;
        }
    }

    /** Counts the students' ids it was given; "todos" names the route, not a student. */
    private static String sendPush(Map<String, String> query) {
        int count = 0;
        for (String id : query.getOrDefault("ids", "").split(";")) {
            if (!id.isEmpty() && !id.equals("todos")) count++;
        }
        return "{\"multicast_id\":" + multicastIds.incrementAndGet() + ",\"success\":" + count + ",\"failure\":0}";
    }

    private static String backup(String body) {
        try {
            JSONObject points = new JSONObject(body);
            for (Iterator<String> keys = points.keys(); keys.hasNext(); ) {
                String key = keys.next();
                backedUp.put(key, points.getJSONObject(key).toString());
            }
            return new JSONObject().put("stored", points.length()).toString();
        } catch (JSONException e) {
            return "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
    }

    private static String login(Map<String, String> form) throws IOException {
        JSONObject user = user(form.get("Email"));
        try {
            if (user == null || !user.getString("Password").equals(form.get("Password"))) {
                return "Usuario o contraseña incorrectos";
            }
            user.remove("Password");
            return user.put("Email", form.get("Email")).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String resetPassword(Map<String, String> form) throws IOException {
        String email = form.get("Email");
        if (user(email) == null) return "El correo " + email + " no está registrado";
        return "Te enviamos a " + email + " las instrucciones para crear una nueva contraseña";
    }

    private static JSONObject user(String email) throws IOException {
        try {
            String users = new String(Files.readAllBytes(Paths.get("stubs/servers/users.json")), StandardCharsets.UTF_8);
            return new JSONObject(users).optJSONObject(String.valueOf(email));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }
}
