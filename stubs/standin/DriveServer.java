// Stand-in for the Google Drive API v3 (the calls api.drive.GoogleDrive makes), files in memory. Not app code.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, for a bearer token from GoogleSignIn:
 * GET drive/v3/files?q= (clauses name = '..', mimeType = / != '..', '<id>' in parents,
 * trashed = false, joined by "and"); GET drive/v3/files/{id}?alt=media; GET
 * drive/v3/files/{id}/export?mimeType=text/csv (spreadsheets: their stored text);
 * POST drive/v3/files (metadata only, e.g. folders); POST upload/drive/v3/files?uploadType=multipart
 * (multipart/related: JSON metadata, then the content); PATCH (or POST with X-HTTP-Method-Override)
 * upload/drive/v3/files/{id}?uploadType=media. Point the app at url() with the "GoogleDrive"
 * preferences key "url".
 */
public class DriveServer {
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    static final String SHEET = "application/vnd.google-apps.spreadsheet";
    static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    static final Pattern COMPARE = Pattern.compile("(name|mimeType|trashed) (=|!=) (?:'([^']*)'|(true|false))");
    final ObjectMapper json = new ObjectMapper();
    /** Stored files by id, in creation order. */
    public final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    final Map<String, byte[]> data = new HashMap<>();
    private HttpServer server;

    public DriveServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !TOKENS.containsKey(auth.replaceFirst("^Bearer ", ""))) {
                // Any token placed in TOKENS passes, with no check of expiry or scope as Drive
                // makes.
                send(x, HttpURLConnection.HTTP_UNAUTHORIZED, "application/json", error("Invalid Credentials"));
                return;
            }
            String method = x.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? x.getRequestHeaders().getFirst("X-HTTP-Method-Override") : x.getRequestMethod();
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            List<String> path = Arrays.asList(x.getRequestURI().getPath().replaceFirst("^/", "").split("/"));
            boolean upload = path.get(0).equals("upload");
            List<String> p = path.subList(upload ? 1 : 0, path.size());
            if (p.size() < 3 || !String.join("/", p.subList(0, 3)).equals("drive/v3/files")) {
                send(x, HttpURLConnection.HTTP_NOT_FOUND, "application/json", error("Not found"));
                return;
            }
            Map<String, Object> file = p.size() > 3 ? files.get(p.get(3)) : null;
            if (p.size() > 3 && file == null) {
                send(x, HttpURLConnection.HTTP_NOT_FOUND, "application/json", error("File not found: " + p.get(3)));
            } else if (method.equals("GET") && file == null) {
                List<Object> found = new ArrayList<>();
                // All matches come in one response with every stored field. Drive pages its
                // results and, without a fields parameter, lists only kind, id, name and mimeType.
                for (Map<String, Object> f : files.values()) if (matches(f, query.getOrDefault("q", ""))) found.add(f);
                send(x, HttpURLConnection.HTTP_OK, "application/json", json.writeValueAsBytes(Map.of("files", found)));
            } else if (method.equals("GET") && p.size() == 5 && p.get(4).equals("export")) {
                if (!SHEET.equals(file.get("mimeType")) || !"text/csv".equals(query.get("mimeType")))
                    send(x, HttpURLConnection.HTTP_FORBIDDEN, "application/json", error("Export only supports Docs Editors files."));
                else send(x, HttpURLConnection.HTTP_OK, "text/csv", data.get(file.get("id")));
            } else if (method.equals("GET")) {
                // Content is sent whatever the alt parameter is, whereas Drive answers a GET
                // without alt=media with the metadata JSON.
                send(x, HttpURLConnection.HTTP_OK, (String) file.get("mimeType"), data.get(file.get("id")));
            } else if (method.equals("POST") && file == null) {
                String type = x.getRequestHeaders().getFirst("Content-Type");
                byte[] content = new byte[0];
                if (upload) {
                    String boundary = "--" + type.replaceFirst(".*boundary=", "");
                    List<byte[]> parts = parts(body, boundary.getBytes(StandardCharsets.ISO_8859_1));
                    body = parts.get(0);
                    content = parts.get(1);
                }
                Map<String, Object> meta = json.readValue(body, Map.class);
                String id = UUID.randomUUID().toString().replace("-", "");
                String name = (String) meta.get("name");
                String mime = (String) meta.getOrDefault("mimeType", "application/octet-stream");
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("id", id);
                f.put("name", name);
                f.put("mimeType", mime);
                if (!mime.startsWith("application/vnd.google-apps") && name.contains("."))
                    f.put("fileExtension", name.substring(name.lastIndexOf('.') + 1));
                // With no parents given, the list stays empty, whereas Drive places the file in
                // the root folder.
                f.put("parents", meta.getOrDefault("parents", List.of()));
                f.put("trashed", false);
                f.put("modifiedTime", RFC3339.format(Instant.now()));
                files.put(id, f);
                data.put(id, content);
                send(x, HttpURLConnection.HTTP_OK, "application/json", json.writeValueAsBytes(f));
            } else if (method.equals("PATCH") && upload) {
                data.put((String) file.get("id"), body);
                file.put("modifiedTime", RFC3339.format(Instant.now()));
                send(x, HttpURLConnection.HTTP_OK, "application/json", json.writeValueAsBytes(file));
            } else {
                send(x, HttpURLConnection.HTTP_BAD_REQUEST, "application/json", error("Unsupported " + method + " " + x.getRequestURI()));
            }
        } catch (Exception e) {
            // The error body has only a message, whereas Drive's also carries code and errors.
            send(x, HttpURLConnection.HTTP_BAD_REQUEST, "application/json", error(String.valueOf(e)));
        }
    }

    /**
     * Every "and"-joined clause must hold; a clause the API would not understand is an error.
     */
    static boolean matches(Map<String, Object> f, String q) {
        for (String c : q.trim().split("\\s+and\\s+")) {
            if (c.isEmpty()) continue;
            Matcher m = IN_PARENTS.matcher(c.trim());
            if (m.matches()) {
                if (!((List<?>) f.get("parents")).contains(m.group(1))) return false;
                continue;
            }
            m = COMPARE.matcher(c.trim());
            // Drive also accepts or, not, contains and parentheses, which end up here as a 400.
            if (!m.matches()) throw new IllegalArgumentException("Invalid Value: " + c);
            String value = m.group(3) != null ? m.group(3) : m.group(4);
            boolean eq = String.valueOf(f.get(m.group(1))).equals(value);
            if (eq != m.group(2).equals("=")) return false;
        }
        return true;
    }

    /**
     * The bodies of the parts of a multipart/related request, each without its headers.
     */
    static List<byte[]> parts(byte[] body, byte[] boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String b = new String(boundary, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        for (String part : s.split(Pattern.quote(b))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0) continue;
            String content = part.substring(start + 4);
            parts.add(content.substring(0, content.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    byte[] error(String message) throws IOException {
        return json.writeValueAsBytes(Map.of("error", Map.of("message", message)));
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
