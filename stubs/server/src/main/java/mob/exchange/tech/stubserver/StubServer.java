// Local stand-in of the exchange's servers for this project's tests and start command: entry point and HTTP routing on one port.
package mob.exchange.tech.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves the REST API (/api/3/...), the account backend (/account, /session, /api-key, /kyc), both JSON-RPC
 * sockets (/api/3/ws/public, /api/3/ws/trading) and GET /stub/outbox on 127.0.0.1.
 */
public final class StubServer {
    private final MockWebServer server = new MockWebServer();
    final Store store = new Store();
    final Engine engine = new Engine(store);
    final Sockets sockets = new Sockets(this);
    private final ApiRoutes api = new ApiRoutes(this);
    private final AccountRoutes account = new AccountRoutes(this);
    private final Timer timer = new Timer("stub-market", true);

    private StubServer() {}

    /** Starts on 127.0.0.1 at port (0 = any free port). Property stub.tick.ms sets the market step (default 1000, 0 = off). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.dispatch(request);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        long tick = Long.getLong("stub.tick.ms", 1000L);
        if (tick > 0) s.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                s.sockets.tick();
            }
        }, tick, tick);
        return s;
    }

    /** For example http://127.0.0.1:8089/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public int port() {
        return server.getPort();
    }

    public void close() {
        timer.cancel();
        sockets.closeAll();
        try {
            server.shutdown();
        } catch (IOException ignored) {
            // already down
        }
    }

    /** Every mail or text the server would have sent, oldest first, as "time email kind token". */
    public List<String> outbox() {
        List<String> r = new ArrayList<>();
        for (String[] m : store.outbox) r.add(String.join(" ", m));
        return r;
    }

    /** The newest token (or phone code) of a kind sent to email, or null. Kinds: email_confirm, password_reset, totp_confirm, totp_delete, phone_code. */
    public String latestToken(String email, String kind) {
        for (int i = store.outbox.size() - 1; i >= 0; i--) {
            String[] m = store.outbox.get(i);
            if (m[1].equalsIgnoreCase(email) && m[2].equals(kind)) return m[3];
        }
        return null;
    }

    /** A reviewer's decision on the KYC of email: a status as the backend names it (rejected, information_requested, verified) and its comment. */
    public void reviewKyc(String email, String status, String message) {
        Store.Kyc k = store.user(email).kyc;
        k.status = status;
        k.message = message;
    }

    /** The current RFC 6238 code for a base32 secret, as an authenticator app would show it. */
    public static String totpCode(String base32Secret) {
        return Util.totp(base32Secret, System.currentTimeMillis());
    }

    /** Moves the tokens' clock on by seconds (for tests): tokens issued before then may now be expired. */
    public void passTime(long seconds) {
        synchronized (store) {
            Util.skewMs += seconds * 1000;
        }
    }

    /** The API key that the account backend expects in X-API-KEY. */
    public String apiKey() {
        return store.apiKey;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8089);
        StubServer s = start(port);
        System.out.println("Stub server listening on " + s.baseUrl() + " (REST " + s.baseUrl() + "api/3/, sockets ws://127.0.0.1:"
                + s.port() + "/api/3/ws/public and /api/3/ws/trading, outbox " + s.baseUrl() + "stub/outbox)");
        System.out.println("Seed user: demo@example.com / Demo12345! ; X-API-KEY expected: " + s.apiKey());
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    /** One HTTP request with its body read as a form, JSON or raw bytes. */
    static final class Req {
        final String method, path, contentType;
        final HttpUrl url;
        final RecordedRequest raw;
        final byte[] body;
        final Map<String, String> form = new HashMap<>();
        final JsonObject json;

        Req(RecordedRequest r) {
            raw = r;
            method = r.getMethod();
            url = r.getRequestUrl();
            path = url == null ? "/" : url.encodedPath();
            contentType = r.getHeader("Content-Type");
            body = r.getBody().readByteArray();
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                for (String kv : text.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) form.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            }
            json = text.trim().startsWith("{") ? Util.parseObj(text) : new JsonObject();
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String q(String name) {
            return url == null ? null : url.queryParameter(name);
        }

        String header(String name) {
            return raw.getHeader(name);
        }
    }

    static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body == null ? "{}" : body.toString());
    }

    static MockResponse ok(JsonElement body) {
        return json(200, body);
    }

    private MockResponse dispatch(RecordedRequest r) {
        try {
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // drop the server's copy of each request so memory stays flat
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Req req = new Req(r);
        if ("websocket".equalsIgnoreCase(r.getHeader("Upgrade"))) {
            if (req.path.startsWith("/api/3/ws/public")) return new MockResponse().withWebSocketUpgrade(sockets.publicListener());
            if (req.path.startsWith("/api/3/ws/trading")) return new MockResponse().withWebSocketUpgrade(sockets.tradingListener());
        }
        synchronized (store) {
            if (req.path.equals("/stub/outbox")) return outboxJson(req);
            if (req.path.startsWith("/api/3/")) return api.handle(req);
            return account.handle(req);
        }
    }

    private MockResponse outboxJson(Req req) {
        JsonArray a = new JsonArray();
        for (String[] m : store.outbox) {
            if (req.q("email") != null && !m[1].equalsIgnoreCase(req.q("email"))) continue;
            if (req.q("kind") != null && !m[2].equals(req.q("kind"))) continue;
            a.add(Util.obj("time", m[0], "email", m[1], "kind", m[2], "token", m[3]));
        }
        return ok(a);
    }

    static Buffer bytes(byte[] data) {
        return new Buffer().write(data);
    }
}
