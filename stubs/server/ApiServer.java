// Stand-in for the app's API and resource server (not served here): a small working replacement
// that answers the app's /config, /api/... and /files/... requests from the JSON and placeholder
// files in stubs/server/data, and keeps votes, AI calls and a log of every request (contact
// messages included) in memory.
// Run with the JDK alone (single-file source launch, no dependencies):
//     java stubs/server/ApiServer.java [port] [dataDir]
// (default port 8731; default data dir stubs/server/data, else data, from the working directory)
// Data files: config.json (the config answer), items.json (all content items; the lists pick them by
// content_type / kind), lists.json (categories, promo, styles, ai-prompts, AI results, accounts),
// files/ (served under /files/). "$HOST" in the data stands for http://localhost:<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ApiServer {

    /** Items per list page; pages are counted from 0 and a page past the end is []. */
    static final int PAGE_SIZE = 10;
    /** Longest request body kept in the /_log entry (remix and deep post whole images). */
    static final int LOG_BODY_MAX = 2000;

    static String host;
    static Path data;
    static String configJson;
    static List<Map<String, Object>> items;
    static Map<String, Object> lists;

    static final Map<String, Integer> votes = new ConcurrentHashMap<>();     // "like:<uuid>" -> count
    static final Set<String> calls = ConcurrentHashMap.newKeySet();          // "<tool>:<call>" after exec
    static final List<Object> log = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8731;
        Path beside = Paths.get("stubs/server/data");
        data = args.length > 1 ? Paths.get(args[1]) : Files.isDirectory(beside) ? beside : Paths.get("data");
        host = "http://localhost:" + port;

        Map<String, Object> config = obj(load("config.json"));
        // The app reads every config value with getString/getInt: objects and arrays go out as JSON text.
        config.replaceAll((k, v) -> v instanceof Map || v instanceof List ? Json.write(v) : v);
        configJson = Json.write(config);
        items = objs(load("items.json"));
        lists = obj(load("lists.json"));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        server.start();
        System.out.println("ApiServer listening on " + host + "/");
    }

    static Object load(String name) throws IOException {
        return Json.parse(Files.readString(data.resolve(name)).replace("$HOST", host));
    }

    // ---------------------------------------------------------------- HTTP

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Reply json(int status, Object value) {
        String text = value instanceof String ? (String) value : Json.write(value);
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply message(int status, String text) {
        return json(status, map("status", status < 300 ? "ok" : "error", "message", text));
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            if (method.equals("GET") && path.equals("/_log")) {
                synchronized (log) {
                    reply = json(200, Json.write(log));
                }
            } else {
                String logged = body.length() <= LOG_BODY_MAX ? body
                        : body.substring(0, LOG_BODY_MAX) + "...(" + body.length() + " chars)";
                log.add(map("method", method, "path", path, "query", query, "body", logged));
                reply = route(method, path, params(query), body);
            }
        } catch (IllegalArgumentException | ClassCastException e) {   // bad JSON body or bad number
            reply = message(400, String.valueOf(e));
        } catch (Exception e) {
            reply = message(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean noBody = reply.body.length == 0 || method.equals("HEAD");
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static Reply route(String method, String path, Map<String, String> q, String body) throws IOException {
        if (method.equals("GET") && path.equals("/config")) return json(200, configJson);
        if (method.equals("GET") && path.startsWith("/files/")) return file(path.substring("/files/".length()));
        if (!path.startsWith("/api/")) return message(404, "Not found");
        String name = path.substring("/api/".length());
        String text = q.getOrDefault("search", "");
        String type = q.getOrDefault("type", ""), mode = q.getOrDefault("mode", "");

        if (method.equals("GET")) {
            switch (name) {
                case "backgrounds": return list(keywordFirst(vfxOnly(pool("wallpapers", ""), q), q), q);
                case "players": return list(keywordFirst(pool("player", ""), q), q);
                case "effects": return list(pool("effect", ""), q);
                case "generated": return list(where(items, it -> is(it, "kind", "ai-gallery")), q);
                case "categories": case "promo": case "styles": case "ai-prompts":
                    return list(objs(lists.get(name)), q);
                case "search":
                    return list(where(pool(type, mode), it -> matches(it, text)), q);
                case "search-related":
                    // Related to the item named by "search" (its uuid): the other items of the same type.
                    return list(where(pool(type, mode), it -> !is(it, "uuid", text)), q);
                case "category": {
                    String alias = q.getOrDefault("alias", "");
                    return list(where(pool("wallpapers", ""), it -> is(it, "category", alias)), q);
                }
                case "id": return one(find(q.getOrDefault("uuid", "")));
                case "magic": {
                    Map<String, Object> it = find(q.getOrDefault("uuid", ""));
                    boolean magic = it != null && is(it, "kind", "ai-gallery", "generated");
                    return magic ? result("magic") : message(404, "This item has no magic.");
                }
                case "voucher": return message(400, "This code is not valid.");
            }
            if (name.startsWith("vote/")) return vote(name.split("/"));
            if (name.startsWith("event/")) return message(200, "recorded");
        } else if (method.equals("POST")) {
            switch (name) {
                case "ids": return ids(body, q);
                case "contact": {
                    Map<String, Object> m = body.isBlank() ? map() : obj(Json.parse(body));
                    // The message is kept in the request log (/_log).
                    if (str(m, "message").isBlank()) return message(400, "Please enter a message.");
                    return message(200, "Message received.");
                }
                case "auth": return auth(body);
                case "ai/generate": case "ai/remix": case "ai/upscale": case "deep":
                    return aiCall(name.substring(name.indexOf('/') + 1), q);
            }
        }
        return message(404, "Not found");
    }

    // ---------------------------------------------------------------- lists

    static List<Map<String, Object>> where(List<Map<String, Object>> list, Predicate<Map<String, Object>> p) {
        return list.stream().filter(p).collect(Collectors.toList());
    }

    /**
     * The items of a type: absent = wallpapers, "player", "effect", "generated", "custom" (mode
     * "video": those with a video, "image": those without).
     */
    static List<Map<String, Object>> pool(String type, String mode) {
        switch (type) {
            case "": case "wallpapers": return where(items, it -> is(it, "kind", "background"));
            case "player": return where(items, it -> is(it, "content_type", "player"));
            case "effect": return where(items, it -> is(it, "content_type", "effect"));
            case "generated": return where(items, it -> is(it, "kind", "ai-gallery", "generated"));
            case "custom": {
                boolean video = mode.equals("video"), image = mode.equals("image");
                return where(items, it -> is(it, "kind", "custom")
                        && (!video && !image || video == !str(it, "center_video").isEmpty()));
            }
            default: return new ArrayList<>();
        }
    }

    /** is_vfx=1 (preview bottom sheet) asks for backgrounds that take effects and players: no scene, no video. */
    static List<Map<String, Object>> vfxOnly(List<Map<String, Object>> list, Map<String, String> q) {
        if (!"1".equals(q.get("is_vfx"))) return list;
        return where(list, it -> str(it, "scene").isEmpty() && str(it, "center_video").isEmpty());
    }

    /** A deep-link keyword puts the items that match it first. */
    static List<Map<String, Object>> keywordFirst(List<Map<String, Object>> list, Map<String, String> q) {
        String keyword = q.getOrDefault("keyword", "");
        if (!keyword.isEmpty()) list.sort(Comparator.comparing(it -> !matches(it, keyword)));
        return list;
    }

    static boolean matches(Map<String, Object> it, String text) {
        return (str(it, "title") + " " + str(it, "tags")).toLowerCase().contains(text.trim().toLowerCase());
    }

    /** One page of the list when "page" is given, else all of it; items carry their current like count. */
    static Reply list(List<Map<String, Object>> list, Map<String, String> q) {
        if (q.containsKey("page")) {
            int from = Math.max(0, Integer.parseInt(q.get("page"))) * PAGE_SIZE;
            list = from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
        }
        return json(200, list.stream().map(ApiServer::withLikes).collect(Collectors.toList()));
    }

    static Map<String, Object> withLikes(Map<String, Object> it) {
        if (!it.containsKey("count_likes")) return it;
        Map<String, Object> copy = new LinkedHashMap<>(it);
        int base = Integer.parseInt(str(it, "count_likes"));
        copy.put("count_likes", String.valueOf(base + votes.getOrDefault("like:" + str(it, "uuid"), 0)));
        return copy;
    }

    static Map<String, Object> find(String uuid) {
        return items.stream().filter(it -> is(it, "uuid", uuid)).findFirst().orElse(null);
    }

    static Reply one(Map<String, Object> it) {
        return it == null ? message(404, "No such item.") : json(200, withLikes(it));
    }

    /** The favourites posted by the Custom tab: [{"uuid": "<uuid>::<kind>"}, ...], answered in that order. */
    static Reply ids(String body, Map<String, String> q) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object entry : body.isBlank() ? List.of() : (List<?>) Json.parse(body)) {
            Map<String, Object> it = find(str(obj(entry), "uuid").split("::")[0]);
            if (it != null) found.add(it);
        }
        return list(found, q);
    }

    // ---------------------------------------------------------------- votes, auth, AI

    /** vote/<like|share|download|install>/<uuid>?type=<kind>: counted per uuid; likes show in count_likes. */
    static Reply vote(String[] parts) {
        if (parts.length != 3 || parts[2].isEmpty()) return message(404, "Not found");
        int count = votes.merge(parts[1] + ":" + parts[2], 1, Integer::sum);
        return json(200, map("status", "ok", "count", count));
    }

    /** Registers the signed-in account named by its Google token in lists.json "accounts"; never premium. */
    static Reply auth(String body) {
        Map<String, Object> request = body.isBlank() ? map() : obj(Json.parse(body));
        Object account = obj(lists.get("accounts")).get(str(request, "google_token"));
        if (account == null) return message(401, "Unknown account.");
        Map<String, Object> user = new LinkedHashMap<>(obj(account));
        user.put("id_token", "local-id-token-" + user.get("uuid"));
        user.put("refresh_token", "local-refresh-token-" + user.get("uuid"));
        user.put("initBalance", 0);
        user.put("is_premium", false);
        user.put("is_unlock", false);
        user.put("is_tester", false);
        return json(200, user);
    }

    /** AI tools (generate, remix, upscale) and deep: verify answers ok, exec records the call, result needs it. */
    static Reply aiCall(String tool, Map<String, String> q) {
        String call = q.getOrDefault("call", "");
        switch (q.getOrDefault("mode", "")) {
            case "verify":
                return message(200, "ok");
            case "exec":
                if (call.isEmpty()) return message(400, "Missing call id.");
                calls.add(tool + ":" + call);
                return json(200, map("status", "ok", "call", call));
            case "result":
                // Not executed (yet): an error status, on which the app polls again.
                if (!calls.contains(tool + ":" + call)) {
                    return json(404, map("status", "pending", "message", "No result for this call yet."));
                }
                // Plain stand-in: no image generation or depth estimation here. The result is a fixed
                // item of the data, and for deep a placeholder depth image.
                String depth = host + "/files/backgrounds/depth.png";
                if (tool.equals("deep")) return json(200, map("status", "ok", "image", depth));
                return result(tool);
        }
        return message(404, "Not found");
    }

    static Reply result(String tool) {
        return one(find(str(obj(lists.get("results")), tool)));
    }

    static Reply file(String rel) throws IOException {
        Path root = data.resolve("files").toAbsolutePath().normalize();
        Path f = root.resolve(rel).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) return message(404, "No such file.");
        String n = f.getFileName().toString();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f));
    }

    // ---------------------------------------------------------------- JSON values

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    static List<Map<String, Object>> objs(Object v) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (v instanceof List) for (Object o : (List<?>) v) out.add(obj(o));
        return out;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static boolean is(Map<String, Object> m, String key, String... values) {
        String v = str(m, key);
        for (String value : values) if (v.equals(value)) return true;
        return false;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                quote((String) v, b);
            } else {
                b.append(v);
            }
        }

        private static void quote(String str, StringBuilder b) {
            b.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
