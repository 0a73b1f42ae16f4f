// A small stand-in, for tests and the local start, for the two servers the app calls (the VK API and the app's own
// server), which can't be had here; it serves both on loopback (127.0.0.1) from stubs/server/seed.json.
package com.altatia.proxyclientforvk.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final int TIMEZONE_TYPE = 3;
    private static final String INVALID = "One of the parameters specified was missing or invalid: ";
    private static StubServer instance;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final String base;
    private final File seedFile;

    private JsonObject seed;
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<Integer, JsonObject>();
    private final List<JsonObject> messages = new ArrayList<JsonObject>();
    private final List<JsonObject> docs = new ArrayList<JsonObject>();
    private final Map<Integer, Set<Integer>> members = new HashMap<Integer, Set<Integer>>();
    private final Map<String, String[]> devices = new HashMap<String, String[]>(); // device_id -> {push token, user id}
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, byte[]> docBytes = new HashMap<String, byte[]>();  // "<owner>_<id>" -> bytes
    private final List<JsonObject> people = new ArrayList<JsonObject>();
    private final Map<String, Map<String, String>> lastCalls = new HashMap<String, Map<String, String>>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private int nextMessageId;
    private int nextDocId;
    private int nextUploadId;

    private static final class Upload { String name; byte[] bytes; }

    private static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    public static synchronized StubServer get() {
        if (instance == null) {
            System.setProperty("java.awt.headless", "true");
            try { instance = new StubServer(new File("stubs/server/seed.json")); }
            catch (IOException e) { throw new IllegalStateException("stub server did not start", e); }
        }
        return instance;
    }

    private StubServer(File seedFile) throws IOException {
        this.seedFile = seedFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        reset();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread so the dispatcher thread it makes is a daemon too and never keeps the JVM alive.
        Thread starter = new Thread(http::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public String apiUrl() { return base + "/method/"; }

    public String serverUrl() { return base + "/app/"; }

    public synchronized void reset() {
        String text;
        try {
            text = new String(Files.readAllBytes(seedFile.toPath()), UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seedFile.getAbsolutePath(), e);
        }
        seed = GSON.fromJson(text.replace("{base}", base), JsonObject.class);
        tokens.clear();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("tokens").entrySet()) tokens.put(e.getKey(), e.getValue().getAsInt());
        users.clear();
        for (JsonElement u : seed.getAsJsonArray("users")) users.put(u.getAsJsonObject().get("id").getAsInt(), u.getAsJsonObject());
        nextMessageId = copyAll("messages", messages) + 1;
        nextDocId = copyAll("docs", docs) + 1;
        members.clear();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("group_members").entrySet()) {
            Set<Integer> ids = new LinkedHashSet<Integer>();
            for (JsonElement id : e.getValue().getAsJsonArray()) ids.add(id.getAsInt());
            members.put(Integer.valueOf(e.getKey()), ids);
        }
        copyAll("people", people);
        devices.clear(); uploads.clear(); docBytes.clear(); lastCalls.clear(); counts.clear();
        nextUploadId = 1;
    }

    /** The live seed data, which a test may change until the next reset. */
    public synchronized JsonObject seed() { return seed; }

    public synchronized Map<String, String> lastCall(String name) {
        Map<String, String> p = lastCalls.get(name);
        return p == null ? null : new LinkedHashMap<String, String>(p);
    }

    public synchronized int count(String name) {
        Integer n = counts.get(name);
        return n == null ? 0 : n;
    }

    /** Copies the seed array into the list and answers the highest "id" found in it (0 for none). */
    private int copyAll(String key, List<JsonObject> into) {
        into.clear();
        int max = 0;
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            into.add(o);
            Integer id = o.has("id") ? toInt(o.get("id").getAsString()) : null;
            max = id == null ? max : Math.max(max, id);
        }
        return max;
    }

    private void record(String name, Map<String, String> params) {
        lastCalls.put(name, params);
        counts.put(name, count(name) + 1);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/method/")) {
                send(ex, 200, JSON, GSON.toJson(vk(path.substring(8), params(ex, body))).getBytes(UTF_8));
            } else if (path.startsWith("/app/")) {
                send(ex, 200, JSON, GSON.toJson(app(path.substring(5), params(ex, body))).getBytes(UTF_8));
            } else if (path.equals("/upload")) {
                send(ex, 200, JSON, GSON.toJson(upload(parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body))).getBytes(UTF_8));
            } else if (path.startsWith("/doc/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = docBytes.get(path.substring(5));
                }
                if (bytes == null) throw new HttpError(404, "no such doc");
                send(ex, 200, "application/octet-stream", bytes);
            } else if (path.startsWith("/photos/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.substring(8, path.length() - 4)));
            } else {
                throw new HttpError(404, "unknown path");
            }
        } catch (HttpError e) {
            send(ex, e.code, JSON, GSON.toJson(obj("error", e.getMessage())).getBytes(UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            p.putAll(parseQuery(new String(body, UTF_8)));
        }
        return p;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (UnsupportedEncodingException | IllegalArgumentException e) { return s; }
    }

    /** The first part of a multipart/form-data body that carries a filename, or null. */
    private static Upload parseMultipart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        for (String part : new String(body, LATIN_1).split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher m = FILENAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (!m.find()) continue;
            String data = part.substring(headEnd + 4);
            Upload u = new Upload();
            u.name = new String(m.group(1).getBytes(LATIN_1), UTF_8);
            u.bytes = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(LATIN_1);
            return u;
        }
        return null;
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- uploads

    private synchronized JsonObject upload(Upload u) {
        if (u == null || u.bytes.length == 0) return obj("error", "no file");
        String id = "u" + nextUploadId++ + "_" + Long.toHexString(System.nanoTime());
        uploads.put(id, u);
        return obj("file", id);
    }

    // ---------------------------------------------------------------- VK API

    private synchronized JsonElement vk(String method, Map<String, String> p) {
        // The v (API version) parameter is never read here, while VK uses it to choose the shape
        // of its answers; each method here answers in one fixed shape.
        record(method, p);
        // Tokens come only from the seed and never expire here, whereas VK tokens can expire or be
        // revoked.
        Integer caller = tokens.get(nz(p.get("access_token")));
        if (caller == null) return vkError(5, "User authorization failed: invalid access_token.");
        switch (method) {
            case "users.get": {
                JsonArray out = new JsonArray();
                String ids = nz(p.get("user_ids"));
                for (String id : (ids.isEmpty() ? String.valueOf(caller) : ids).split(",")) {
                    JsonObject u = users.get(toInt(id));
                    if (u != null) out.add(u.deepCopy());
                }
                return ok(out);
            }
            case "messages.getChat": {
                Integer chatId = toInt(p.get("chat_id"));
                for (JsonElement c : seed.getAsJsonArray("chats")) {
                    if (chatId != null && c.getAsJsonObject().get("id").getAsInt() == chatId) return ok(c.deepCopy());
                }
                return vkError(100, INVALID + "chat_id");
            }
            case "messages.send": {
                Integer peer = toInt(p.get("peer_id"));
                String text = nz(p.get("message"));
                String attachment = nz(p.get("attachment"));
                if (peer == null || (text.isEmpty() && attachment.isEmpty())) return vkError(100, INVALID + "peer_id or message");
                JsonObject m = obj("id", nextMessageId++, "from_id", caller, "peer_id", peer, "body", text);
                if (!attachment.isEmpty()) m.addProperty("attachment", attachment);
                m.addProperty("random_id", nz(p.get("random_id")));
                messages.add(m);
                return ok(m.get("id"));
            }
            case "messages.getById": {
                JsonArray items = new JsonArray();
                for (String id : nz(p.get("message_ids")).split(",")) {
                    for (JsonObject m : messages) {
                        if (m.get("id").getAsString().equals(id.trim())) {
                            JsonObject item = m.deepCopy();
                            item.remove("random_id");
                            items.add(item);
                        }
                    }
                }
                return ok(obj("count", items.size(), "items", items));
            }
            case "docs.getById": {
                JsonArray out = new JsonArray();
                for (String key : nz(p.get("docs")).split(",")) {
                    for (JsonObject d : docs) if (docKey(d).equals(key.trim())) out.add(d.deepCopy());
                }
                return ok(out);
            }
            case "groups.isMember": {
                Set<Integer> ids = members.get(toInt(p.get("group_id")));
                return ok(ids != null && ids.contains(caller) ? 1 : 0);
            }
            case "groups.join": {
                Integer group = toInt(p.get("group_id"));
                if (group == null) return vkError(100, INVALID + "group_id");
                if (!members.containsKey(group)) members.put(group, new LinkedHashSet<Integer>());
                members.get(group).add(caller);
                return ok(1);
            }
            case "utils.checkLink":
                // The status is always not_banned, while VK can also answer banned for a blocked
                // link.
                return ok(obj("status", "not_banned", "link", resolveLink(nz(p.get("url")))));
            case "account.registerDevice":
                if (nz(p.get("device_id")).isEmpty()) return vkError(100, INVALID + "device_id");
                devices.put(p.get("device_id"), new String[]{nz(p.get("token")), String.valueOf(caller)});
                return ok(1);
            case "account.unregisterDevice":
                devices.remove(nz(p.get("device_id")));
                return ok(1);
            case "docs.getUploadServer":
                // The upload address points at this server's own /upload path instead of a VK
                // upload host.
                return ok(obj("upload_url", base + "/upload"));
            case "docs.save": {
                Upload u = uploads.get(nz(p.get("file")));
                if (u == null) return vkError(100, INVALID + "file");
                int dot = u.name.lastIndexOf('.');
                JsonObject d = obj("id", nextDocId++, "owner_id", caller, "title", u.name,
                        "ext", dot < 0 ? "" : u.name.substring(dot + 1).toLowerCase(Locale.ROOT));
                d.addProperty("url", base + "/doc/" + docKey(d));
                docs.add(d);
                docBytes.put(docKey(d), u.bytes);
                JsonArray out = new JsonArray();
                out.add(d.deepCopy());
                return ok(out);
            }
            default:
                return vkError(3, "Unknown method passed");
        }
    }

    /** away.php?to=X gives X decoded, vk.cc/code gives the seed's short link, anything else stays as it is. */
    private String resolveLink(String url) {
        int q = url.indexOf('?');
        if (url.contains("away.php") && q >= 0) {
            String to = parseQuery(url.substring(q + 1)).get("to");
            if (to != null && !to.isEmpty()) return to;
        }
        int cc = url.indexOf("vk.cc/");
        if (cc >= 0) {
            String code = url.substring(cc + 6).replaceAll("[/?#].*$", "");
            // Only codes listed in the seed's short_links resolve; any other vk.cc link comes back
            // unchanged, whereas VK resolves any existing short code.
            JsonElement target = seed.getAsJsonObject("short_links").get(code);
            if (target != null) return target.getAsString();
        }
        return url;
    }

    private static String docKey(JsonObject doc) {
        return doc.get("owner_id").getAsInt() + "_" + doc.get("id").getAsInt();
    }

    /** A JSON object from key, value, key, value... */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static JsonObject ok(Object response) { return obj("response", response); }

    /**
     * VK error objects also carry a request_params list echoing the call; these carry only
     * error_code and error_msg.
     */
    private static JsonObject vkError(int code, String message) { return obj("error", obj("error_code", code, "error_msg", message)); }

    private static String nz(String s) { return s == null ? "" : s; }

    private static Integer toInt(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    // ---------------------------------------------------------------- the app's own server

    private synchronized JsonElement app(String path, Map<String, String> p) {
        record(path, p);
        switch (path) {
            case "recommended_proxy":
            case "own_ad":
            case "ads_config":
            case "questions":
                return seed.get(path).deepCopy();
            case "servers":
                return servers();
            case "ad_click":
                return obj("clicks", count(path));
            case "track_visitor":
                return obj("visits", count(path));
            case "current_version":
                return obj("current_version", seed.get("current_version").deepCopy());
            case "blocked":
                return obj("blocked", seed.getAsJsonArray("blocked").contains(new JsonPrimitive(nz(p.get("id")))));
            case "people": {
                JsonArray out = new JsonArray();
                for (JsonObject person : people) out.add(person.deepCopy());
                return out;
            }
            case "add_to_people": {
                String id = nz(p.get("id"));
                if (id.isEmpty()) throw new HttpError(400, "id is required");
                for (Iterator<JsonObject> it = people.iterator(); it.hasNext(); ) {
                    if (it.next().get("id").getAsString().equals(id)) it.remove();
                }
                people.add(0, obj("id", id, "name", nz(p.get("name")), "photo", nz(p.get("photo"))));
                return obj("ok", true);
            }
            default:
                throw new HttpError(404, "unknown path");
        }
    }

    private JsonArray servers() {
        // The client parses "date" in the JVM's default time zone, ADDS timezone_type hours and compares with now
        // (≤ 2 min OK, ≤ 7 min stuck, else dead), so date = now - updated_seconds_ago - timezone_type hours here.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000000", Locale.US);
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            long seconds = s.get("updated_seconds_ago").getAsLong() + TIMEZONE_TYPE * 3600L;
            JsonObject update = obj("date", format.format(new Date(now - seconds * 1000L)),
                    "timezone_type", TIMEZONE_TYPE, "timezone", "Europe/Moscow");
            out.add(obj("ip", s.get("ip"), "speed", s.get("speed"), "enabled", s.get("enabled"), "last_update", update));
        }
        return out;
    }
}
