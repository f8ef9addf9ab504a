// Stand-in for the "publisher server" web tool (default endpoint
// https://recipes-api.example/api/index.php) that the app publishes recipes to and syncs from,
// speaking the protocol of PublishedRecipeManager.kt and its helpers. Pushes are never sent.
//
// Start (JDK 17, no build step):
//   java stubs/publisher-server/PublisherServer.java PORT ADMIN_TOKEN DATA_FILE
// then use http://127.0.0.1:PORT/api/index.php as the app's publisher endpoint (any path works
// except /images/...). Binds 127.0.0.1 only. DATA_FILE holds all state and is rewritten after
// each change; a missing file starts empty. Recipes the web tool itself adds go into "owner"
// (source defaults to "tool"), images as base64 in "image":
//   {"published": [], "owner": [{"id": "t1", "title": "Suppe", "category": "Suppen",
//     "ingredients": ["Wasser"], "steps": ["Kochen"], "cookingSteps": null, "revision": 1}]}
// Tests in the same JVM: PublisherServer.start(0, "token", path) ... port() ... stop().

package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PublisherServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<String> POST_ACTIONS =
        List.of("admin-test", "publish", "withdraw", "owner-list", "owner-push", "owner-delete");

    private final Map<String, Map<String, Object>> published = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> owner = new LinkedHashMap<>();
    private final byte[] token;
    private final Path dataFile;
    private final HttpServer http;
    private volatile boolean log;

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java PublisherServer.java PORT ADMIN_TOKEN DATA_FILE");
            System.exit(2);
        }
        PublisherServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        server.log = true;
        System.out.println("Publisher server: http://127.0.0.1:" + server.port() + "/api/index.php (data: " + args[2] + ")");
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static PublisherServer start(int port, String token, Path dataFile) throws IOException {
        return new PublisherServer(port, token, dataFile);
    }

    private PublisherServer(int port, String token, Path dataFile) throws IOException {
        if (token == null || token.isBlank()) throw new IllegalArgumentException("ADMIN_TOKEN must not be blank");
        this.token = token.getBytes(UTF_8);
        this.dataFile = dataFile;
        if (Files.exists(dataFile)) {
            Map<String, Object> root = map(Json.parse(Files.readString(dataFile)));
            load(published, root.get("published"), null);
            load(owner, root.get("owner"), "tool");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private static void load(Map<String, Map<String, Object>> store, Object array, String defaultSource) {
        for (Object o : list(array)) {
            Map<String, Object> in = map(o), r = content(in);
            r.put("revision", Math.max(1, num(in.get("revision"), 1)));
            r.put("active", !Boolean.FALSE.equals(in.get("active")));
            if (defaultSource != null) r.put("source", in.get("source") == null ? defaultSource : str(in.get("source")));
            for (String k : List.of("image", "imageUrl")) if (in.get(k) != null) r.put(k, str(in.get(k)));
            if (!r.get("id").equals("")) store.put((String) r.get("id"), r);
        }
    }

    private void save() throws IOException {
        String text = "{\"published\": [\n" + lines(published) + "\n],\n\"owner\": [\n" + lines(owner) + "\n]}\n";
        Path abs = dataFile.toAbsolutePath(), tmp = abs.resolveSibling(abs.getFileName() + ".tmp");
        Files.createDirectories(abs.getParent());
        Files.writeString(tmp, text);
        Files.move(tmp, abs, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String lines(Map<String, Map<String, Object>> store) {
        return store.values().stream().map(Json::write).collect(Collectors.joining(",\n"));
    }

    private void handle(HttpExchange ex) {
        try {
            synchronized (this) { dispatch(ex); }
        } catch (Exception e) {
            int status = e instanceof HttpError h ? h.status : 500;
            try {
                send(ex, status, JSON, Json.write(obj("ok", false, "error", String.valueOf(e.getMessage()))).getBytes(UTF_8));
            } catch (IOException ignored) { }
        } finally {
            if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        if (path.startsWith("/images/")) { serveImage(ex, path.split("/")); return; }
        Map<String, String> fields = form(ex.getRequestURI().getRawQuery());
        String action = fields.getOrDefault("action", "");
        String host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + port());
        Map<String, Object> out = obj("ok", true);
        if (action.equals("list")) {
            if (!method.equals("GET")) throw new HttpError(405, "action=list erwartet GET.");
            out.put("recipes", views(published, "published", host));
            send(ex, 200, JSON, Json.write(out).getBytes(UTF_8));
            return;
        }
        if (!POST_ACTIONS.contains(action)) throw new HttpError(400, "Unbekannte action: " + action);
        if (!method.equals("POST")) throw new HttpError(405, "action=" + action + " erwartet POST.");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!authorized(ex.getRequestHeaders())) throw new HttpError(403, "Token fehlt oder ist falsch.");
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        boolean pub = action.equals("publish") || action.equals("withdraw");
        Map<String, Map<String, Object>> store = pub ? published : owner;
        switch (action) {
            case "admin-test" -> out.put("recipes", published.values().stream().filter(r -> r.get("active") == Boolean.TRUE).count());
            case "owner-list" -> out.put("recipes", views(owner, "owner", host));
            case "publish", "owner-push" -> {
                Map<String, byte[]> parts = multipart(type, body);
                if (parts.get("recipe") == null) throw new HttpError(400, "Multipart-Teil \"recipe\" fehlt.");
                Map<String, Object> in = map(Json.parse(new String(parts.get("recipe"), UTF_8))), r = content(in);
                String id = (String) r.get("id");
                if (id.isEmpty()) throw new HttpError(400, "Rezept-id fehlt.");
                Map<String, Object> old = store.getOrDefault(id, Map.of());
                r.put("revision", num(old.get("revision"), 0) + 1);
                r.put("active", true);
                if (!pub) r.put("source", old.getOrDefault("source", "app"));
                byte[] image = parts.get("image");
                if (image != null && image.length > 0) r.put("image", Base64.getEncoder().encodeToString(image));
                else if (!Boolean.FALSE.equals(in.get("hasImage")))
                    for (String k : List.of("image", "imageUrl")) if (old.get(k) != null) r.put(k, old.get(k));
                store.put(id, r);
                out.putAll(obj("id", id, "revision", r.get("revision"), "imageUrl", view(r, pub ? "published" : "owner", host).get("imageUrl")));
                if (pub) out.putAll(obj("pushSent", false, "pushInfo", null));
            }
            default -> { // withdraw, owner-delete
                fields.putAll(form(new String(body, UTF_8)));
                String id = fields.getOrDefault("id", "").trim();
                if (id.isEmpty()) throw new HttpError(400, "id fehlt.");
                Map<String, Object> r = store.get(id);
                if (r == null && pub) throw new HttpError(404, "Rezept nicht gefunden: " + id);
                if (r == null) store.put(id, r = content(obj("id", id)));
                r.put("revision", num(r.get("revision"), 0) + 1);
                r.put("active", false);
                if (!pub) r.putIfAbsent("source", "app");
                out.putAll(obj("id", id, "revision", r.get("revision"), "active", false));
            }
        }
        if (!action.equals("admin-test") && !action.equals("owner-list")) save();
        send(ex, 200, JSON, Json.write(out).getBytes(UTF_8));
    }

    private boolean authorized(Headers h) {
        String auth = Objects.requireNonNullElse(h.getFirst("Authorization"), "");
        String bearer = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7) : null;
        return Stream.of(bearer, h.getFirst("X-DDK-Token"))
            .anyMatch(t -> t != null && MessageDigest.isEqual(t.trim().getBytes(UTF_8), token));
    }

    private void serveImage(HttpExchange ex, String[] segments) throws IOException {
        // /images/{published|owner}/{url-encoded id}
        Map<String, Map<String, Object>> store = segments.length != 4 ? null
            : segments[2].equals("published") ? published : segments[2].equals("owner") ? owner : null;
        Map<String, Object> r = store == null ? null : store.get(URLDecoder.decode(segments[3], UTF_8));
        if (r == null || r.get("image") == null) throw new HttpError(404, "Bild nicht gefunden.");
        byte[] bytes = Base64.getDecoder().decode((String) r.get("image"));
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
    }

    private static List<Object> views(Map<String, Map<String, Object>> store, String kind, String host) {
        return store.values().stream().map(r -> (Object) view(r, kind, host)).collect(Collectors.toList());
    }

    /** The record as the app sees it: stored image replaced by a URL on the requesting host. */
    private static Map<String, Object> view(Map<String, Object> r, String kind, String host) {
        Map<String, Object> v = new LinkedHashMap<>(r);
        Object image = v.remove("image");
        String id = URLEncoder.encode((String) r.get("id"), UTF_8).replace("+", "%20");
        if (image != null) v.put("imageUrl", "http://" + host + "/images/" + kind + "/" + id + "?r=" + r.get("revision"));
        else v.putIfAbsent("imageUrl", null);
        return v;
    }

    private static Map<String, Object> content(Map<String, Object> in) {
        return obj("id", str(in.get("id")).trim(), "title", str(in.get("title")), "category", str(in.get("category")),
            "ingredients", strings(in.get("ingredients")), "steps", strings(in.get("steps")),
            "cookingSteps", in.get("cookingSteps") == null ? null : strings(in.get("cookingSteps")));
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.toLowerCase().startsWith("multipart/form-data") || !b.find())
            throw new HttpError(400, "multipart/form-data erwartet.");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue;
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            parts.put(name.group(1), data.getBytes(ISO_8859_1));
        }
        return parts;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8),
                eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new HttpError(400, "JSON-Objekt erwartet.");
    }

    private static List<?> list(Object o) { return o instanceof List<?> l ? l : List.of(); }

    private static int num(Object o, int fallback) { return o instanceof Number n ? n.intValue() : fallback; }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static List<String> strings(Object o) {
        List<String> l = new ArrayList<>();
        for (Object x : list(o)) l.add(str(x));
        return l;
    }

    private static final class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            try {
                Object v = p.value();
                if (p.skip() == text.length()) return v;
            } catch (HttpError e) {
                throw e;
            } catch (RuntimeException ignored) { }
            throw p.fail();
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void need(char c) { if (!eat(c)) throw fail(); }

        private HttpError fail() { return new HttpError(400, "Ungueltiges JSON bei Position " + i + "."); }

        private Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { need('"'); String k = string(); need(':'); m.put(k, value()); } while (eat(','));
                need('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                need(']');
                return l;
            }
            if (eat('"')) return string();
            for (String w : List.of("true", "false", "null"))
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map<?, ?> m) {
                String sep = "{";
                for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); quote(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b); sep = ","; }
                b.append(m.isEmpty() ? "{}" : "}");
            } else if (v instanceof Collection<?> c) {
                String sep = "[";
                for (Object x : c) { b.append(sep); write(x, b); sep = ","; }
                b.append(c.isEmpty() ? "[]" : "]");
            } else if (v instanceof String str) {
                quote(str, b);
            } else {
                b.append(v);
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
