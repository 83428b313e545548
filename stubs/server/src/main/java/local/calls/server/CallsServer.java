// Stand-in for the calls server: a small working replacement that serves the library's REST
// requests (JDK HttpServer) and its WebSocket (Java-WebSocket) on 127.0.0.1. All state sits behind
// this object's lock; frames are queued while it is held and written to the sockets afterwards.
package local.calls.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class CallsServer {
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final Map<String, List<String>> fcm = new HashMap<>();
    private final Map<String, List<JsonObject>> uploads = new HashMap<>();
    private final Map<WebSocket, String[]> conns = new LinkedHashMap<>();
    private List<Object[]> pending = new ArrayList<>();
    private final DirectCalls calls = new DirectCalls(this);
    private final Rooms rooms = new Rooms(this);
    private HttpServer http;
    private Ws ws;
    private ExecutorService pool;
    private ScheduledExecutorService timer;

    private CallsServer() {
    }

    public static CallsServer start(int apiPort, int wsPort) throws IOException {
        CallsServer s = new CallsServer();
        s.ws = s.new Ws(wsPort);
        s.ws.start();
        try {
            s.ws.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (s.ws.failure != null) throw new IOException("WebSocket server did not start", s.ws.failure);
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        } catch (IOException e) {
            s.stopWs();
            throw e;
        }
        s.pool = Executors.newCachedThreadPool(r -> daemon(r, "calls-server-http"));
        s.http.createContext("/", s::http);
        s.http.setExecutor(s.pool);
        s.http.start();
        s.timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "calls-server-timer"));
        s.timer.scheduleAtFixedRate(s::tick, 1, 1, TimeUnit.SECONDS);
        return s;
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("slf4j.internal.verbosity") == null) System.setProperty("slf4j.internal.verbosity", "ERROR");
        CallsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("calls server: api http://127.0.0.1:" + s.apiPort() + " ws ws://127.0.0.1:" + s.wsPort());
    }

    public int apiPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
        stopWs();
        pool.shutdownNow();
    }

    private void stopWs() {
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized List<JsonObject> uploads(String kind) {
        return new ArrayList<>(uploads.getOrDefault(kind, List.of()));
    }

    public synchronized List<String> fcmOutbox(String pushToken) {
        return new ArrayList<>(fcm.getOrDefault(pushToken, List.of()));
    }

    public void requestLogs(String userId, String level) {
        List<Object[]> out;
        synchronized (this) {
            toUser(userId, callFrame("UTIL", "log", "", obj("level", level)), null);
            out = takePending();
        }
        flush(out);
    }

    // ---- REST

    private void http(HttpExchange x) {
        List<Object[]> sends = List.of();
        try (x) {
            Req r = new Req();
            r.method = x.getRequestMethod();
            r.seg = Arrays.stream(x.getRequestURI().getRawPath().split("/")).filter(t -> !t.isEmpty())
                .map(t -> URLDecoder.decode(t, UTF_8)).toArray(String[]::new);
            r.query = query(x.getRequestURI().getRawQuery());
            String text = new String(x.getRequestBody().readAllBytes(), UTF_8).trim();
            for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet()) {
                String k = h.getKey().toLowerCase();
                if (k.endsWith("-session-token")) r.token = h.getValue().get(0);
                if (k.endsWith("-client-id")) r.client = h.getValue().get(0);
            }
            String out;
            synchronized (this) {
                try {
                    r.body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                    out = route(r).toString();
                } catch (ApiError e) {
                    out = e.body(null);
                } catch (RuntimeException e) {
                    out = new ApiError(400100, "invalid request: " + e).body(null);
                }
                sends = takePending();
            }
            byte[] b = out.getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        } catch (IOException e) {
            System.err.println("calls server: " + e);
        } finally {
            flush(sends);
        }
    }

    private JsonObject route(Req r) {
        if (r.at("POST", "v1/users/*/login")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, r.arg(0));
            return obj("session_token", token, "user", user(r.arg(0)),
                "stats_interval", obj("measure_interval", 1000, "sending_interval", 3000));
        }
        r.user = r.token == null ? null : sessions.get(r.token);
        if (r.user == null) throw new ApiError(401121, "invalid session token");
        if (r.at("POST", "v1/users/*/push/fcm_voip")) {
            String token = need(r.body, "token");
            pushTokens.values().forEach(set -> set.remove(token));
            Set<String> mine = pushTokens.computeIfAbsent(r.arg(0), k -> new LinkedHashSet<>());
            if (bool(r.body, "is_unique", false)) mine.clear();
            mine.add(token);
            return obj("user", user(r.arg(0)), "token", token);
        }
        if (r.at("DELETE", "v1/users/*/push/fcm_voip/*")) {
            pushTokens.getOrDefault(r.arg(0), new HashSet<>()).remove(r.arg(1));
            return obj("user", user(r.arg(0)), "token", r.arg(1));
        }
        if (r.at("DELETE", "v1/users/*/push/fcm_voip")) {
            pushTokens.remove(r.arg(0));
            return obj("user", user(r.arg(0)), "type", "fcm_voip");
        }
        if (r.at("POST", "v1/sdk/debug_logs") || r.at("POST", "v1/sdk/call_stats")) return upload(r.seg[2], r.body);
        if (r.at("POST", "v1/direct_calls/*/connected") || r.at("POST", "v1/direct_calls/*/summary")) {
            if (!r.body.has("call_id")) r.body.addProperty("call_id", r.arg(0));
            return upload(r.seg[3], r.body);
        }
        JsonObject o = calls.route(r);
        if (o == null) o = rooms.route(r);
        if (o == null) throw new ApiError(400200, "not found: " + r.method + " /" + String.join("/", r.seg));
        return o;
    }

    private JsonObject upload(String kind, JsonObject body) {
        uploads.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
        return new JsonObject();
    }

    // ---- WebSocket

    private final class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Ws(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket c, ClientHandshake h) {
            String res = h.getResourceDescriptor();
            String token = null, client = "";
            for (Map.Entry<String, String> e : query(res.contains("?") ? res.substring(res.indexOf('?') + 1) : null).entrySet()) {
                if (e.getKey().endsWith("_session_token")) token = e.getValue();
                if (e.getKey().endsWith("_client_id")) client = e.getValue();
            }
            synchronized (CallsServer.this) {
                String user = token == null ? null : sessions.get(token);
                if (user != null) {
                    conns.put(c, new String[]{user, client});
                    return;
                }
            }
            c.close(CloseFrame.POLICY_VALIDATION, "invalid session token");
        }

        @Override
        public void onClose(WebSocket c, int code, String reason, boolean remote) {
            synchronized (CallsServer.this) {
                conns.remove(c);
            }
        }

        @Override
        public void onMessage(WebSocket c, String message) {
            String reply = null;
            List<Object[]> out;
            synchronized (CallsServer.this) {
                String[] who = conns.get(c);
                if (who == null) return;
                String rid = "";
                try {
                    JsonObject req = JsonParser.parseString(message.trim()).getAsJsonObject();
                    if (str(req, "request_id") != null) rid = str(req, "request_id");
                    Frame ack = calls.command(who[0], who[1], req);
                    if (ack != null) reply = ack.to(who[1]).toString();
                } catch (ApiError e) {
                    reply = e.body(rid);
                } catch (RuntimeException e) {
                    reply = new ApiError(400100, "invalid request: " + e).body(rid);
                }
                out = takePending();
            }
            if (reply != null) send(c, reply);
            flush(out);
        }

        @Override
        public void onError(WebSocket c, Exception e) {
            if (c == null) {
                failure = e;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private void tick() {
        try {
            List<Object[]> out;
            synchronized (this) {
                rooms.reap(System.currentTimeMillis());
                out = takePending();
            }
            flush(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ---- delivery (call with the lock held; the frames go out after the lock is released)

    boolean toClient(String client, Frame f) {
        boolean any = false;
        for (Map.Entry<WebSocket, String[]> e : conns.entrySet()) {
            if (e.getValue()[1].equals(client)) {
                pending.add(new Object[]{e.getKey(), f.to(client).toString()});
                any = true;
            }
        }
        return any;
    }

    boolean toUser(String user, Frame f, String exceptClient) {
        boolean any = false;
        for (Map.Entry<WebSocket, String[]> e : conns.entrySet()) {
            String client = e.getValue()[1];
            if (e.getValue()[0].equals(user) && !client.equals(exceptClient)) {
                pending.add(new Object[]{e.getKey(), f.to(client).toString()});
                any = true;
            }
        }
        return any;
    }

    /**
     * Nothing is sent to Firebase here: each push frame is only appended, as a JSON string, to an
     * in-memory list for every token registered to the user, and it can be read back through
     * fcmOutbox. The Sendbird Calls service instead delivers such pushes to the registered devices
     * as FCM messages.
     */
    void toFcm(String user, Frame f) {
        for (String t : pushTokens.getOrDefault(user, Set.of())) {
            fcm.computeIfAbsent(t, k -> new ArrayList<>())
                .add(obj("command", f.to("fcm"), "receiver_type", "user", "client_id", "").toString());
        }
    }

    private List<Object[]> takePending() {
        List<Object[]> out = pending;
        pending = new ArrayList<>();
        return out;
    }

    private static void flush(List<Object[]> out) {
        for (Object[] p : out) send((WebSocket) p[0], (String) p[1]);
    }

    private static void send(WebSocket c, String text) {
        try {
            c.send(text);
        } catch (RuntimeException e) {
            // the socket closed meanwhile; the frame stays in the command lists
        }
    }

    // ---- shared helpers

    /** A server frame; message_id = "<id>:<receiving client id>" (or ":fcm"). */
    static final class Frame {
        final String id = UUID.randomUUID().toString();
        final JsonObject json;

        Frame(JsonObject json) {
            this.json = json;
        }

        JsonObject to(String suffix) {
            JsonObject o = json.deepCopy();
            o.addProperty("message_id", id + ":" + suffix);
            return o;
        }
    }

    static Frame callFrame(String cmd, String type, String requestId, JsonObject payload) {
        return new Frame(obj("cmd", cmd, "type", type, "request_id", requestId, "payload", payload));
    }

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }

        String body(String requestId) {
            JsonObject o = obj("error", true, "code", code, "message", getMessage());
            if (requestId != null) o.addProperty("request_id", requestId);
            return o.toString();
        }
    }

    static final class Req {
        String method, token, client = "", user;
        String[] seg;
        Map<String, String> query;
        JsonObject body;
        private List<String> args;

        boolean at(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != seg.length) return false;
            List<String> a = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) a.add(seg[i]);
                else if (!p[i].equals(seg[i])) return false;
            }
            args = a;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return q;
    }

    static JsonObject user(String id) {
        return obj("user_id", id);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        JsonArray a = new JsonArray();
        for (Object e : (Collection<?>) v) a.add(json(e));
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null) throw new ApiError(400111, "missing " + key);
        return v;
    }

    static boolean bool(JsonObject o, String key, boolean dflt) {
        return str(o, key) == null ? dflt : o.get(key).getAsBoolean();
    }

    static int limit(Map<String, String> q) {
        String l = q.get("limit");
        return l == null || l.isEmpty() ? 10 : Math.max(1, Math.min(100, Integer.parseInt(l)));
    }

    /** Applies an update ({custom_items}) or a delete ({keys} or {} = all) to items; gives the changed keys. */
    static List<String> changeItems(JsonObject items, JsonObject body, boolean update) {
        List<String> keys = new ArrayList<>();
        if (update) {
            JsonElement e = body.get("custom_items");
            if (e == null || !e.isJsonObject()) throw new ApiError(400111, "missing custom_items");
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                items.addProperty(en.getKey(), str(e.getAsJsonObject(), en.getKey()));
                keys.add(en.getKey());
            }
        } else if (str(body, "keys") != null) {
            for (JsonElement k : body.getAsJsonArray("keys")) if (items.remove(k.getAsString()) != null) keys.add(k.getAsString());
        } else {
            keys.addAll(items.keySet());
            keys.forEach(items::remove);
        }
        return keys;
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
