// Replacement for the church app's feed server, which cannot be had here: a plain JDK HTTP server on
// loopback. It issues guest tokens, answers an app key's setup feed only with a valid Bearer guest
// token (401 otherwise), and serves session (a new session id each time), structure and app-states
// feeds per app key, and the tabs' own feeds; it accepts (and records, like every request) posted
// metrics and push tokens. Its content is the data files in feedserver/data/<APP_KEY>/; every "{base}"
// in them becomes this server's own address. Audio under /media/ is the silent MP3 that serveAudio puts
// there. The app finds it through the config_* string resources.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FeedServer {
    public static final int DEFAULT_PORT = 8765;
    private static final int FRAME_MS = 24;
    private static final int FRAME_BYTES = 96;

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final String base;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final AtomicInteger sessionCount = new AtomicInteger();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> audio = new ConcurrentHashMap<>();

    public FeedServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public static FeedServer start(int port) throws IOException {
        FeedServer feedServer = new FeedServer(port);
        feedServer.server.start();
        return feedServer;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBase() {
        return base;
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The session id most recently handed out, or null. */
    public String getLastSessionId() {
        int count = sessionCount.get();
        return count == 0 ? null : sessionId(count);
    }

    private static String sessionId(int count) {
        return "session-" + count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
        }
        try (InputStream in = exchange.getRequestBody()) {
            requests.add(new Request(exchange.getRequestMethod(), path, headers,
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }

        String[] parts = path.split("/");
        String route = parts.length > 1 ? parts[1] : "";
        String appKey = parts.length > 2 ? parts[2].toUpperCase() : null;
        switch (route) {
            case "guest-token":
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, "{\"token\":\"" + token + "\",\"setup_url_template\":\""
                        + base + "/setup/{app_key}\"}");
                return;
            case "setup":
                String auth = headers.get("authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    send(exchange, 401, "{\"error\":\"invalid guest token\"}");
                    return;
                }
                sendData(exchange, appKey, "setup.json");
                return;
            case "session":
                send(exchange, 200, "{\"session_id\":\"" + sessionId(sessionCount.incrementAndGet()) + "\"}");
                return;
            case "structure":
                sendData(exchange, appKey, "structure.json");
                return;
            case "app-states":
                sendData(exchange, appKey, "app-states.json");
                return;
            case "feeds":
                sendData(exchange, appKey, parts.length > 3 ? parts[3] + ".json" : "");
                return;
            case "metrics":
            case "push-token":
                send(exchange, 200, "{}");
                return;
            case "files": // plain files as they are (a PDF, a PNG): /files/<APP_KEY>/<name>
                byte[] file = appKey == null || parts.length < 4 ? null : readData(appKey + "/" + parts[3]);
                if (file == null) {
                    send(exchange, 404, "{\"error\":\"not found\"}");
                } else {
                    send(exchange, 200, parts[3].endsWith(".pdf") ? "application/pdf" : "image/png", file);
                }
                return;
            case "media": // audio that serveAudio put at that path
                byte[] mp3 = audio.get(path);
                if (mp3 == null) {
                    send(exchange, 404, "{\"error\":\"not found\"}");
                } else {
                    send(exchange, 200, "audio/mpeg", mp3);
                }
                return;
            default:
                send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /**
     * Serves durationMs of silence at path (/media/<APP_KEY>/<name>) as MP3: MPEG-1 Layer III frames
     * of 24 ms (32 kbit/s, 48 kHz, mono), whose all-zero side info decodes to silence.
     */
    public void serveAudio(String path, int durationMs) {
        byte[] mp3 = new byte[durationMs / FRAME_MS * FRAME_BYTES];
        for (int frame = 0; frame < mp3.length; frame += FRAME_BYTES) {
            mp3[frame] = (byte) 0xFF;
            mp3[frame + 1] = (byte) 0xFB;
            mp3[frame + 2] = (byte) 0x14;
            mp3[frame + 3] = (byte) 0xC0;
        }
        audio.put(path, mp3);
    }

    private void sendData(HttpExchange exchange, String appKey, String name) throws IOException {
        byte[] data = appKey == null ? null : readData(appKey + "/" + name);
        if (data == null) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        send(exchange, 200, new String(data, StandardCharsets.UTF_8).replace("{base}", base));
    }

    static byte[] readData(String name) throws IOException {
        try (InputStream in = FeedServer.class.getResourceAsStream("data/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        FeedServer feedServer = start(port);
        System.out.println("Feed server on " + feedServer.getBase());
    }
}
