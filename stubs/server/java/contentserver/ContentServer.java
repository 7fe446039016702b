// A replacement for the app's content server: answers the JSON API (POST api/<name>), the web pages
// and the content files from the catalogue in stubs/server/data. Accounts made by signup or social
// sign-in live in memory only; the committed data is never written.
// Start: mvn -q test-compile exec:java@content-server (127.0.0.1:18080); tests: ContentServer.start(port, dataDir).
package contentserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ContentServer {
    public static final int PORT = 18080;
    public static final Path DATA = Paths.get("stubs/server/data");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] PROVIDERS = {"facebook", "twitter", "googleplus", "yahoo"};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dir;
    private final JsonObject cat;
    /** accounts by e-mail (social accounts made here by "uid:" + UID) */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /** download id -> {file name, crypt key or null} */
    private final Map<String, String[]> downloads = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ContentServer(int port, Path dataDir) throws IOException {
        dir = dataDir;
        try (Reader r = Files.newBufferedReader(dir.resolve("catalogue.json"), UTF_8)) {
            cat = JsonParser.parseReader(r).getAsJsonObject();
        }
        cat.getAsJsonObject("accounts").entrySet().forEach(e -> accounts.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the catalogue in dataDir. */
    public static ContentServer start(int port, Path dataDir) throws IOException {
        return new ContentServer(port, dataDir);
    }

    public static ContentServer start(int port) throws IOException {
        return start(port, DATA);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** args: [port [dataDir]] */
    public static void main(String[] args) throws IOException {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? Paths.get(args[1]) : DATA);
        System.out.println("content server: http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            String head = slash < 0 ? path : path.substring(0, slash), rest = slash < 0 ? "" : path.substring(slash + 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
            Map<String, String> p = params(ex);
            JsonObject account = account(ex);
            JsonObject pages = cat.getAsJsonObject("pages");
            switch (head) {
                case "api" -> api(ex, rest, p, account, base);
                case "signin" -> {
                    JsonObject a = accounts.get(p.getOrDefault("email", ""));
                    if (!"POST".equals(ex.getRequestMethod())) signinForm(ex, "", "");
                    else if (a != null && a.has("password") && a.get("password").getAsString().equals(p.get("password"))) signedIn(ex, a);
                    else signinForm(ex, p.getOrDefault("email", ""), "メールアドレスまたはパスワードが正しくありません。");
                }
                case "do-signin" -> {
                    String uid = p.get("UID");
                    if (blank(uid) || blank(p.get("UIDSignature")) || blank(p.get("signatureTimestamp"))) {
                        signinForm(ex, "", "ソーシャルログインに失敗しました。");
                        return;
                    }
                    JsonObject a = accounts.values().stream().filter(x -> x.has("uid") && uid.equals(x.get("uid").getAsString())).findFirst()
                            .orElseGet(() -> accounts.computeIfAbsent("uid:" + uid, k -> newAccount(null, uid)));
                    signedIn(ex, a);
                }
                case "account" -> {
                    if (account == null) page(ex, 401, "アカウント情報", "<p>ログインしてください。</p>");
                    else page(ex, 200, "アカウント情報", "<p>メールアドレス: " + esc(email(account)) + "</p><p>購入コンテンツ: "
                            + account.getAsJsonArray("content").size() + "件</p>");
                }
                case "info" -> {
                    JsonObject n = notice(rest);
                    if (n == null) page(ex, 404, "お知らせ", "<p>お知らせが見つかりません。</p>");
                    else page(ex, 200, n.get("title").getAsString(), n.get("body").getAsString());
                }
                case "thumb" -> file(ex, dir.resolve("thumb"), rest, null);
                case "marker_thumb" -> {
                    JsonObject m = cat.getAsJsonObject("markers").getAsJsonObject(rest);
                    file(ex, dir.resolve("thumb"), m == null ? "" : m.get("thumb").getAsString(), null);
                }
                case "files" -> file(ex, dir.resolve("files"), rest, null);
                case "dl" -> {
                    String[] d = downloads.getOrDefault(rest, new String[]{"", null});
                    file(ex, dir.resolve("files"), d[0], d[1]);
                }
                default -> {
                    JsonObject pg = slash < 0 ? pages.getAsJsonObject(head) : null;
                    if (pg == null) page(ex, 404, "Not Found", "<p>ページが見つかりません。</p>");
                    else page(ex, 200, pg.get("title").getAsString(), pg.get("body").getAsString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, Map<String, String> p, JsonObject account, String base) throws Exception {
        String[] n = name.split("/", 2);
        String arg = n.length > 1 ? n[1] : "";
        switch (n[0]) {
            case "udid" -> {
                if (blank(p.get("dataset[device]"))) fail(ex, 200, "device", "端末情報がありません。");
                else ok(ex, prop(new JsonObject(), "udid", UUID.randomUUID().toString()));
            }
            case "signup" -> signup(ex, p);
            case "marker" -> {
                JsonObject m = cat.getAsJsonObject("markers").getAsJsonObject(arg);
                if (m == null) {
                    fail(ex, 404, "marker", "マーカーが見つかりません。");
                    return;
                }
                JsonObject d = resolve(m.deepCopy(), base);
                d.remove("thumb");
                ok(ex, prop(prop(d, "target_id", arg), "marker", arg));
            }
            case "info" -> {
                JsonArray a = new JsonArray();
                for (JsonElement e : cat.getAsJsonArray("notices")) {
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"id", "level", "target"}) o.add(k, e.getAsJsonObject().get(k));
                    a.add(o);
                }
                ok(ex, a);
            }
            case "review" -> ok(ex, cat.getAsJsonObject("review"));
            case "auth", "history3", "token" -> {
                if (account == null) fail(ex, 401, "auth", "認証に失敗しました。");
                else if (n[0].equals("auth")) ok(ex, prop(new JsonObject(), "email", email(account)));
                else if (n[0].equals("token")) token(ex, account, arg, p, base);
                else {
                    JsonArray a = new JsonArray();
                    for (JsonElement id : account.getAsJsonArray("content")) {
                        JsonObject c = resolve(content(id.getAsString()).deepCopy(), base);
                        c.remove("file");
                        a.add(prop(c, "target_id", id.getAsString()));
                    }
                    ok(ex, a);
                }
            }
            default -> fail(ex, 404, "api", "不明なAPIです。");
        }
    }

    private void signup(HttpExchange ex, Map<String, String> p) throws IOException {
        String email = p.getOrDefault("dataset[email]", ""), pw = p.getOrDefault("dataset[password]", "");
        JsonObject err = new JsonObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) add(err, "email", "メールアドレスの形式が正しくありません。");
        else if (accounts.containsKey(email)) add(err, "email", "このメールアドレスは既に登録されています。");
        if (pw.length() < 8) add(err, "password", "パスワードは8文字以上で入力してください。");
        if (!pw.equals(p.get("dataset[password_confirm]"))) add(err, "password_confirm", "確認用パスワードが一致しません。");
        if (err.size() == 0 && accounts.putIfAbsent(email, newAccount(pw, null)) != null) add(err, "email", "このメールアドレスは既に登録されています。");
        if (err.size() > 0) json(ex, 200, null, err);
        else ok(ex, prop(new JsonObject(), "email", email));
    }

    private void token(HttpExchange ex, JsonObject account, String id, Map<String, String> p, String base) throws Exception {
        JsonObject c = content(id);
        boolean held = false;
        for (JsonElement e : account.getAsJsonArray("content")) held |= e.getAsString().equals(id);
        if (c == null || !held) {
            fail(ex, 200, "target_id", "このコンテンツは購入されていません。");
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime from = date(c, "play_from_date"), to = date(c, "play_to_date");
        if ((from != null && now.isBefore(from)) || (to != null && now.isAfter(to))) {
            fail(ex, 200, "play_date", "再生期間外のコンテンツです。");
            return;
        }
        boolean crypt = "1".equals(p.get("crypt"));
        String file = c.get("file").getAsString(), key = account.get("crypt_key").getAsString();
        JsonObject d = new JsonObject();
        if ("1".equals(p.get("dl"))) {
            String dl = hex(16);
            downloads.put(dl, new String[]{file, crypt ? key : null});
            prop(d, "token", base + "dl/" + dl);
        } else {
            prop(d, "token", base + "files/" + file);
        }
        if (crypt) prop(d, "crypt", key);
        ok(ex, d);
    }

    // ---- catalogue helpers

    private JsonObject content(String id) {
        return cat.getAsJsonObject("contents").getAsJsonObject(id);
    }

    private JsonObject notice(String id) {
        for (JsonElement e : cat.getAsJsonArray("notices")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Relative urls in the catalogue (thumbs, auto_link, item urls) are made absolute against this server. */
    private static JsonObject resolve(JsonObject o, String base) {
        for (String k : new String[]{"thumb", "thumb_vertical", "auto_link", "url"}) {
            if (o.has(k) && !o.get(k).getAsString().contains("://")) o.addProperty(k, base + o.get(k).getAsString());
        }
        if (o.has("items")) o.getAsJsonArray("items").forEach(i -> resolve(i.getAsJsonObject(), base));
        return o;
    }

    private static LocalDateTime date(JsonObject c, String k) {
        String s = c.get(k).getAsString();
        return s.equalsIgnoreCase("null") ? null : LocalDateTime.parse(s, DATE);
    }

    private JsonObject newAccount(String password, String uid) {
        JsonObject a = new JsonObject();
        prop(a, "password", password);
        prop(a, "uid", uid);
        prop(a, "access_key", hex(10));
        prop(a, "secret_key", hex(20));
        prop(a, "crypt_key", hex(16));
        a.add("content", new JsonArray());
        return a;
    }

    private String email(JsonObject account) {
        return accounts.entrySet().stream().filter(e -> e.getValue() == account).map(Map.Entry::getKey).findFirst().orElse("");
    }

    /** The account named by "Authorization: API2.0 <access_key>:<secret_key>", or null. */
    private JsonObject account(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("API2.0 ") || !h.contains(":")) return null;
        String[] ks = h.substring(7).split(":", 2);
        return accounts.values().stream().filter(a -> a.get("access_key").getAsString().equals(ks[0])
                && a.get("secret_key").getAsString().equals(ks[1])).findFirst().orElse(null);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- request / response helpers

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8), q = ex.getRequestURI().getRawQuery();
        for (String s : ((q == null ? "" : q) + "&" + body).split("&")) {
            if (s.isEmpty()) continue;
            String[] kv = s.split("=", 2);
            m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return m;
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject prop(JsonObject o, String k, String v) {
        if (v != null) o.addProperty(k, v);
        return o;
    }

    private static void add(JsonObject err, String field, String msg) {
        if (!err.has(field)) err.add(field, new JsonArray());
        err.getAsJsonArray(field).add(msg);
    }

    private static void ok(HttpExchange ex, JsonElement data) throws IOException {
        json(ex, 200, data, null);
    }

    private static void fail(HttpExchange ex, int status, String field, String msg) throws IOException {
        JsonObject err = new JsonObject();
        add(err, field, msg);
        json(ex, status, null, err);
    }

    private static void json(HttpExchange ex, int status, JsonElement data, JsonObject error) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", error == null);
        if (data != null) o.add("data", data);
        if (error != null) o.add("error", error);
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static void signinForm(HttpExchange ex, String email, String error) throws IOException {
        StringBuilder b = new StringBuilder(error.isEmpty() ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                .append("<form method=\"post\" action=\"signin\"><p><input type=\"email\" name=\"email\" placeholder=\"メールアドレス\" value=\"")
                .append(esc(email)).append("\"></p><p><input type=\"password\" name=\"password\" placeholder=\"パスワード\"></p>")
                .append("<p><button type=\"submit\">ログイン</button></p></form><ul>");
        for (String pr : PROVIDERS) {
            b.append("<li><a href=\"https://login-gigya.app-host.example/?x_provider=").append(pr).append("\">").append(pr).append("でログイン</a></li>");
        }
        page(ex, 200, "ログイン", b.append("</ul>").toString());
    }

    private static void signedIn(HttpExchange ex, JsonObject a) throws IOException {
        ex.getResponseHeaders().set("Location", "spmovie://login?access-key=" + URLEncoder.encode(a.get("access_key").getAsString(), UTF_8)
                + "&secret-key=" + URLEncoder.encode(a.get("secret_key").getAsString(), UTF_8));
        ex.sendResponseHeaders(302, -1);
    }

    /** Serves dir/name, encrypted with AES/CTR/NoPadding (key = hex crypt key, zero IV) when key is set. */
    private static void file(HttpExchange ex, Path dir, String name, String key) throws Exception {
        Path f = dir.resolve(name).normalize();
        if (name.isEmpty() || !f.startsWith(dir) || !Files.isRegularFile(f)) {
            page(ex, 404, "Not Found", "<p>ファイルが見つかりません。</p>");
            return;
        }
        byte[] bytes = Files.readAllBytes(f);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        if (key != null) {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"), new IvParameterSpec(new byte[16]));
            bytes = c.doFinal(bytes);
            type = "application/octet-stream";
        }
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
