// Stand-in for the contact server, which can't be had: a small in-memory server on loopback answering the paths the app calls.
package contactserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The contact server's plumbing: one loopback HttpServer, a table of paths (each part adds its
 * own in its *Paths class, listed in {@link Paths}), and the answer envelope
 * {errorCode, message, exceptionMessage, data}. All state lives in {@link ServerState}.
 */
public class ContactServer {

    /** One path's work: returns the envelope (see ok/error) or a {@link Raw} answer. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A non-JSON answer (a file, a stream). */
    public static class Raw {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Raw(String contentType, byte[] body) {
            this(200, contentType, body);
        }

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Map<String, Handler> mRoutes = new ConcurrentHashMap<>();
    private final ServerState mState;
    private HttpServer mHttpServer;

    public ContactServer(ServerState state) {
        mState = state;
        Paths.registerAll(this);
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one), with the accounts of the data file. */
    public static ContactServer start(int port) throws IOException {
        ContactServer server = new ContactServer(ServerState.fromFile(ServerState.defaultDataFile()));
        server.listen(port);
        return server;
    }

    public void listen(int port) throws IOException {
        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttpServer.createContext("/", this::dispatch);
        mHttpServer.setExecutor(Executors.newCachedThreadPool());
        mHttpServer.start();
    }

    public void stop() {
        if (mHttpServer != null) {
            mHttpServer.stop(0);
            mHttpServer = null;
        }
    }

    public int port() {
        return mHttpServer.getAddress().getPort();
    }

    /** The address the app signs in at, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public ServerState state() {
        return mState;
    }

    /** Adds a path, relative to the base address, e.g. post("auth/login", handler). */
    public void post(String path, Handler handler) {
        mRoutes.put("POST " + path, handler);
    }

    public void get(String path, Handler handler) {
        mRoutes.put("GET " + path, handler);
    }

    public static JsonObject ok(Object data) {
        return envelope(200, "", null, data);
    }

    public static JsonObject error(int errorCode, String message) {
        return envelope(errorCode, message, message, null);
    }

    public static JsonObject envelope(int errorCode, String message, String exceptionMessage, Object data) {
        JsonObject result = new JsonObject();
        result.addProperty("errorCode", errorCode);
        result.addProperty("message", message);
        result.addProperty("exceptionMessage", exceptionMessage);
        result.add("data", data == null ? JsonNull.INSTANCE : (data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data)));
        return result;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            Handler handler = mRoutes.get(exchange.getRequestMethod() + " " + path);
            Object answer;
            int status = 200;
            if (handler == null) {
                status = 404;
                answer = error(404, "No such path: " + path);
            } else {
                try {
                    answer = handler.handle(new Request(exchange, mState));
                } catch (Exception e) {
                    answer = error(500, String.valueOf(e));
                }
            }
            byte[] body;
            String type;
            if (answer instanceof Raw) {
                status = ((Raw) answer).status;
                body = ((Raw) answer).body;
                type = ((Raw) answer).contentType;
            } else {
                body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                type = "application/json;charset=UTF-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
