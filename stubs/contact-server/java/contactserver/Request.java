// Stand-in for the contact server, which can't be had: one parsed request.
package contactserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What a client sent: query and form fields, a JSON body, multipart parts, the token.
 */
public class Request {
    public final Map<String, String> query;
    public final Map<String, String> form = new HashMap<>();
    /** Multipart parts by name (file contents or field text as bytes). */
    public final Map<String, byte[]> parts = new HashMap<>();
    public final byte[] body;
    private final String mContentType;
    private final String mHeaderToken;
    private final com.sun.net.httpserver.Headers mHeaders;
    private final ServerState mState;

    Request(HttpExchange exchange, ServerState state) throws IOException {
        mState = state;
        query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        body = readAll(exchange.getRequestBody());
        mContentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        mHeaderToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        mHeaders = exchange.getRequestHeaders();
        if (mContentType.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
        } else if (mContentType.startsWith("multipart/")) {
            parseMultipart();
        }
    }

    /** A form field, else a query field, else null. */
    public String param(String name) {
        String value = form.get(name);
        return value != null ? value : query.get(name);
    }

    public JsonElement json() {
        return body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    /** A request header (e.g. Authorization), or null. */
    public String header(String name) {
        return mHeaders.getFirst(name);
    }

    /** The X-Auth-Token header, or a "token" field. */
    public String token() {
        return mHeaderToken != null ? mHeaderToken : param("token");
    }

    /** The signed-in account the token belongs to, or null. */
    public ServerState.Account account() {
        return mState.accountForToken(token());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseUrlEncoded(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private void parseMultipart() {
        int b = mContentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = mContentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2; // the CRLF before the delimiter
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                parts.put(name, data);
                if (!headers.contains("filename=")) {
                    form.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
