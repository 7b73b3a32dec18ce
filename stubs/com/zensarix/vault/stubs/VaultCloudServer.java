// Stand-in for the vault's cloud server (tests and local runs only): a small in-memory HTTP server on loopback implementing the API that VaultApi talks to.
package com.zensarix.vault.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VaultCloudServer {

    private record User(String id, String pwHash) {}

    private record Blob(byte[] data, long updatedAt) {}

    /** One user's stored data: the encrypted manifest and the encrypted blobs. */
    private static final class UserData {
        volatile byte[] manifest;
        final Map<String, Blob> blobs = new ConcurrentHashMap<>();
    }

    private final Map<String, User> usersByName = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> userId
    private final Map<String, UserData> data = new ConcurrentHashMap<>(); // userId -> data
    private final HttpServer server;
    private final ExecutorService executor;

    private VaultCloudServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
    public static VaultCloudServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VaultCloudServer s = new VaultCloudServer(http, Executors.newFixedThreadPool(4));
        http.createContext("/", s::handle);
        http.setExecutor(s.executor);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        VaultCloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Vault cloud stand-in listening on " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST") && (path.equals("/api/auth/register") || path.equals("/api/auth/login"))) {
                auth(ex, body, path.endsWith("register"));
            } else if (path.startsWith("/api/vault/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String userId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
                if (userId == null) text(ex, 401, "unauthorized");
                else vault(ex, method, path.substring(11), body, data.computeIfAbsent(userId, k -> new UserData()));
            } else {
                text(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            text(ex, 500, "error: " + e);
        } finally {
            ex.close();
        }
    }

    /** Register (409 if the name is taken) or log in (401 on bad credentials); both answer a new session. */
    private void auth(HttpExchange ex, byte[] body, boolean register) throws IOException {
        String name = jsonString(body, "username");
        String pwHash = jsonString(body, "pwHash");
        if (name == null || pwHash == null) {
            text(ex, register ? 400 : 401, "username and pwHash required");
            return;
        }
        User user;
        if (register) {
            user = new User(UUID.randomUUID().toString(), pwHash);
            if (usersByName.putIfAbsent(name, user) != null) {
                text(ex, 409, "username taken");
                return;
            }
        } else {
            user = usersByName.get(name);
            if (user == null || !user.pwHash().equals(pwHash)) {
                text(ex, 401, "invalid credentials");
                return;
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id());
        json(ex, "{\"userId\":" + quote(user.id()) + ",\"token\":" + quote(token) + "}");
    }

    /** The /api/vault/ endpoints; rest is the path after that prefix. */
    private void vault(HttpExchange ex, String method, String rest, byte[] body, UserData d) throws IOException {
        if (rest.equals("manifest") && method.equals("GET")) {
            byte[] m = d.manifest;
            if (m == null) text(ex, 404, "no manifest");
            else send(ex, 200, "application/octet-stream", m);
        } else if (rest.equals("manifest") && method.equals("PUT")) {
            d.manifest = body;
            send(ex, 204, null, null);
        } else if (rest.equals("blobs") && method.equals("GET")) {
            StringJoiner list = new StringJoiner(",", "{\"blobs\":[", "]}");
            d.blobs.forEach((id, b) -> list.add(blobJson(id, b)));
            json(ex, list.toString());
        } else if (rest.equals("blob") && method.equals("POST")) {
            Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            byte[] id = parts.get("id");
            byte[] file = parts.get("file");
            if (id == null || id.length == 0 || file == null) {
                text(ex, 400, "fields id and file required");
                return;
            }
            String blobId = new String(id, StandardCharsets.UTF_8);
            Blob b = new Blob(file, System.currentTimeMillis());
            d.blobs.put(blobId, b);
            json(ex, blobJson(blobId, b));
        } else if (rest.startsWith("blob/") && rest.length() > 5) {
            String id = rest.substring(5);
            Blob b = d.blobs.get(id);
            if (method.equals("GET") && b != null) send(ex, 200, "application/octet-stream", b.data());
            else if (method.equals("DELETE") && d.blobs.remove(id) != null) send(ex, 204, null, null);
            else text(ex, 404, "not found");
        } else {
            text(ex, 404, "not found");
        }
    }

    /** Binary-safe multipart/form-data parser: field name -> raw part bytes (empty map if malformed). */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (bi < 0) return parts;
        String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = bytes("\r\n--" + boundary);
        // Treat the body as if preceded by CRLF so the first boundary matches the same delimiter.
        byte[] buf = new byte[body.length + 2];
        buf[0] = '\r';
        buf[1] = '\n';
        System.arraycopy(body, 0, buf, 2, body.length);
        int pos = indexOf(buf, delim, 0);
        // After each delimiter comes CRLF and another part, or "--" for the end.
        while (pos >= 0 && (pos += delim.length) + 2 <= buf.length && buf[pos] == '\r' && buf[pos + 1] == '\n') {
            int headerEnd = indexOf(buf, bytes("\r\n\r\n"), pos);
            int end = headerEnd < 0 ? -1 : indexOf(buf, delim, headerEnd + 4);
            if (end < 0) break;
            String name = dispositionParam(new String(buf, pos, headerEnd - pos, StandardCharsets.UTF_8), "name");
            if (name != null) parts.put(name, Arrays.copyOfRange(buf, headerEnd + 4, end));
            pos = end;
        }
        return parts;
    }

    /** Value of a parameter (e.g. name="id") in a part's Content-Disposition header. */
    private static String dispositionParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String p : line.split(";")) {
                String t = p.trim();
                if (t.startsWith(param + "=")) return t.substring(param.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Extracts a string field from a flat JSON object (handles \" and \\ escapes). */
    private static String jsonString(byte[] body, String field) {
        String s = new String(body, StandardCharsets.UTF_8);
        int k = s.indexOf(quote(field));
        int i = k < 0 ? -1 : s.indexOf(':', k) + 1;
        while (i > 0 && i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i <= 0 || i >= s.length() || s.charAt(i) != '"') return null;
        StringBuilder out = new StringBuilder();
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') return out.toString();
            out.append(c == '\\' && i + 1 < s.length() ? s.charAt(++i) : c);
        }
        return null; // unterminated string
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String blobJson(String id, Blob b) {
        return "{\"id\":" + quote(id) + ",\"size\":" + b.data().length + ",\"updatedAt\":" + b.updatedAt() + "}";
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void text(HttpExchange ex, int status, String msg) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", bytes(msg));
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json", bytes(json));
    }

    /** Sends status and body; a null or empty body is sent as "no body" (length -1). */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
