package com.lanralor.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the company's web API, which can't be had here. It serves, on 127.0.0.1, the calls
 * that the app makes under /srv/ (payload = Base64(3DES(JSON)) with the OEM's API key, as
 * WebApiClient builds it), the multipart upload URL, and the plain GETs. Every answer is computed
 * from the request and from the data file (stubs/server/data.json: users with SHA-1 passwords,
 * work orders, survey templates, badges, items, customers); what the app posts is kept in
 * {@link #received} and, for uploads, as files under the storage folder.
 *
 * Run it alone with: java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)"
 * com.lanralor.stubs.server.StandInServer [port] [data.json] (see README.md).
 */
public class StandInServer {

    /** One endpoint: gets the exchange's decoded request, answers the response body. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;
        /** The decrypted JSON payload of a /srv/ form post, or null. */
        public JsonObject payload;
        /** Form fields, or multipart parts (name to bytes) of an upload. */
        public final Map<String, byte[]> parts = new LinkedHashMap<>();
        public final Map<String, String> partFileNames = new HashMap<>();

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String part(String name) {
            byte[] b = parts.get(name);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }

        public String queryParam(String name) {
            List<String> values = queryParams(name);
            return values.isEmpty() ? null : values.get(0);
        }

        /** Every value of a query parameter, in order: a name such as l[] may repeat. */
        public List<String> queryParams(String name) {
            List<String> values = new ArrayList<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                    values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return values;
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(Object json) {
            return new Response(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What was received: the path of each call and its decoded request, in order. */
    public final List<Map.Entry<String, Request>> received = Collections.synchronizedList(new ArrayList<>());

    final JsonObject data;
    final Path storage;
    final String apiKey;
    final Gson gson = new GsonBuilder().create();
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private HttpServer http;
    /** Set by a test to make every call answer this HTTP status, as a server that is down. */
    public volatile int forcedStatus = 0;
    /** Set by a test to make uploads answer with this error in errors[]. */
    public volatile String uploadError;
    /** The support requests received (decrypted payloads). */
    public final List<JsonObject> supportRequests = Collections.synchronizedList(new ArrayList<>());
    /** The Kinesis signalling channels' WSS endpoint (a run's signalling peer on this machine). */
    public volatile String signalingEndpoint = "ws://127.0.0.1:8766/";
    private long lastId = 900000;

    public StandInServer(JsonObject data, Path storage) {
        this.data = data;
        this.storage = storage;
        this.apiKey = data.get("apiKey").getAsString();
        SrvEndpoints.register(this);
        Api2Endpoints.register(this);
        KinesisEndpoints.register(this);
    }

    /** Adds an endpoint; path is matched as a prefix of the request path, longest first. */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Starts a server on 127.0.0.1:port with the data file stubs/server/data.json. */
    public static StandInServer start(int port) throws IOException {
        Path dataFile = locate("stubs/server/data.json");
        return start(port, dataFile);
    }

    public static StandInServer start(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        StandInServer server = new StandInServer(data, Files.createTempDirectory("stand-in-server"));
        server.listen(port);
        return server;
    }

    private static Path locate(String relative) {
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            if (Files.exists(dir.resolve(relative))) return dir.resolve(relative);
            dir = dir.getParent();
        }
        throw new IllegalStateException(relative + " not found above " + Paths.get("").toAbsolutePath());
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public Path storage() {
        return storage;
    }

    /** The calls received on a path ending with the given suffix. */
    public List<Request> calls(String pathSuffix) {
        List<Request> out = new ArrayList<>();
        synchronized (received) {
            for (Map.Entry<String, Request> e : received) {
                if (e.getKey().endsWith(pathSuffix)) out.add(e.getValue());
            }
        }
        return out;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body);
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
            decode(request);
            received.add(new java.util.AbstractMap.SimpleEntry<>(request.path, request));
            if (forcedStatus != 0) {
                response = Response.text(forcedStatus, "text/plain", "unavailable");
            } else {
                Handler handler = null;
                String best = "";
                for (Map.Entry<String, Handler> e : handlers.entrySet()) {
                    if (request.path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                        best = e.getKey();
                        handler = e.getValue();
                    }
                }
                response = handler == null ? Response.text(404, "text/plain", "no such endpoint: " + request.path)
                        : handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.text(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().add("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private void decode(Request request) throws Exception {
        String contentType = request.headers.getOrDefault("content-type", "");
        if (contentType.startsWith("multipart/form-data")) {
            Multipart.parse(request, contentType);
        } else if (contentType.startsWith("application/x-www-form-urlencoded") && request.body.length > 0) {
            for (String pair : new String(request.body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.parts.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        String payload = request.part("payload");
        if (payload != null) {
            request.payload = JsonParser.parseString(decrypt3Des(apiKey, payload)).getAsJsonObject();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static String decrypt3Des(String key, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    public static String sha1Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The user whose e-mail and password (SHA-1 hex, or clear) match, or null. */
    JsonObject user(String email, String passwordSha1, String clearPassword) throws Exception {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("email").getAsString().equalsIgnoreCase(email == null ? "" : email.trim())) continue;
            String stored = u.get("passwordSha1").getAsString();
            if (stored.equalsIgnoreCase(passwordSha1 == null ? "" : passwordSha1)
                    || (clearPassword != null && stored.equalsIgnoreCase(sha1Hex(clearPassword)))) {
                return u;
            }
        }
        return null;
    }

    /** The user of a /srv/ payload ({email, password, pwd}), or null. */
    JsonObject payloadUser(Request request) throws Exception {
        JsonObject p = request.payload;
        if (p == null) return null;
        return user(str(p, "email"), str(p, "password"), str(p, "pwd"));
    }

    /** The user of an api2 call's Basic authorization header, or null. */
    JsonObject basicUser(Request request) throws Exception {
        String auth = request.headers.get("authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 ? user(pair[0], null, pair[1]) : null;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static JsonObject errors(String... messages) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (String m : messages) a.add(m);
        o.add("errors", a);
        return o;
    }

    synchronized long nextId() {
        return ++lastId;
    }

    /** The work order of the data with this id, or null. */
    JsonObject workOrder(String workOrderId) {
        for (JsonElement e : data.getAsJsonArray("workOrders")) {
            JsonObject wo = e.getAsJsonObject();
            if (wo.get("workOrderId").getAsString().equals(workOrderId)) return wo;
        }
        return null;
    }

    /** The meeting of a work order of the data held in the given room, or null. */
    JsonObject meetingByRoom(String roomId) {
        for (JsonElement e : data.getAsJsonArray("workOrders")) {
            JsonObject meeting = e.getAsJsonObject().getAsJsonObject("meeting");
            if (meeting != null && roomId.equals(str(meeting, "roomId"))) return meeting;
        }
        return null;
    }

    long serverTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StandInServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Stand-in web API on http://127.0.0.1:" + port + "/srv/ (storage " + server.storage + ")");
    }
}
