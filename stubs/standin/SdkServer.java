// Stand-in for the SDK's login, pay and data-collection servers.
// One small HTTP server on 127.0.0.1 that keeps accounts, tourists, tokens,
// orders and events in memory, for runs and tests on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;

public class SdkServer {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long TOKEN_LIFE_MS = 30 * DAY_MS;
    private static final long HASH_LIFE_MS = 10 * 60 * 1000;
    private static final String BAD_KEY = "access key is invalid, please login again";

    // One account or tourist (password == null for a tourist).
    static class User {
        final String uid;
        final String username;
        final String password;
        final String nickname;
        final Map<String, String> role = new LinkedHashMap<>();

        User(String uid, String username, String password, String nickname) {
            this.uid = uid;
            this.username = username;
            this.password = password;
            this.nickname = nickname;
        }
    }

    static class Token {
        final String uid;
        final long expires;
        boolean revoked;

        Token(String uid, long expires) {
            this.uid = uid;
            this.expires = expires;
        }
    }

    // Thrown by handlers to answer with a non-zero code.
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final String appKey;
    private final KeyPair rsa;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new HashMap<>();          // uid -> user
    private final Map<String, String> uidByName = new HashMap<>();    // username -> uid
    private final Map<String, Token> tokens = new HashMap<>();        // access key -> token
    private final Map<String, Long> hashes = new HashMap<>();         // rsa hash -> issued ms
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private long nextUid = 100001;
    private long nextOrder = 1;

    private HttpServer server;
    private ExecutorService executor;
    private volatile String baseUrl;

    public SdkServer(String appKey) {
        if (appKey == null) {
            throw new IllegalArgumentException("appKey is required");
        }
        this.appKey = appKey;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            this.rsa = gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("cannot make RSA key pair", e);
        }
    }

    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl;
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(lo, port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized String url() {
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    // ---- API for tests ----

    public synchronized String addAccount(String username, String password) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("account and password are required");
        }
        if (uidByName.containsKey(username)) {
            throw new IllegalArgumentException("account already exists");
        }
        return newUser(username, password).uid;
    }

    public synchronized void expireTokens(String uid) {
        for (Token t : tokens.values()) {
            if (t.uid.equals(uid)) {
                t.revoked = true;
            }
        }
    }

    public synchronized void markPaid(String facTradeSeq) {
        paid.add(facTradeSeq);
    }

    public synchronized List<Map<String, String>> events() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> e : events) {
            copy.add(new LinkedHashMap<>(e));
        }
        return copy;
    }

    public synchronized Map<String, String> user(String uid) {
        User u = users.get(uid);
        if (u == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("uid", u.uid);
        m.put("username", u.username == null ? "" : u.username);
        m.put("nickname", u.nickname);
        m.putAll(u.role);
        return m;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String json;
        try {
            json = toJson(answer(ex));
        } catch (Fail f) {
            json = error(f.code, f.getMessage());
        } catch (Throwable t) {
            json = error(-500, String.valueOf(t.getMessage() != null ? t.getMessage() : t));
        }
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String prefix = "/api/client/";
        String api = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        if (!path.startsWith(prefix) || !known(api)) {
            throw new Fail(-404, "unknown api " + api);
        }
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        checkSign(p);
        switch (api) {
            case "config": return config();
            case "payConfig": return payConfig();
            case "rsa": return rsaKey();
            case "login": return login(p);
            case "reg": return register(p);
            case "touristLogin": return touristLogin();
            case "myinfo": return myinfo(p);
            case "logout": return logout(p);
            case "reportZone": return reportZone(p);
            case "setRole": return setRole(p);
            case "buildOrderMyCard": return buildOrder(p);
            case "notifyMyCard": return notifyMyCard(p);
            default: return event(p);
        }
    }

    private static boolean known(String api) {
        switch (api) {
            case "config": case "payConfig": case "rsa": case "login": case "reg":
            case "touristLogin": case "myinfo": case "logout": case "reportZone":
            case "setRole": case "buildOrderMyCard": case "notifyMyCard":
                return true;
            default:
                return api.startsWith("gameInfoc");
        }
    }

    // application/x-www-form-urlencoded; later pairs overwrite earlier ones.
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void checkSign(Map<String, String> p) throws Exception {
        String sign = p.get("sign");
        if (sign == null) {
            throw new Fail(-3, "sign missing");
        }
        if (!sign(p, appKey).equals(sign)) {
            throw new Fail(-3, "sign error");
        }
    }

    // MD5 hex of the values sorted by key (no sign, item_name, item_desc) + appKey.
    public static String sign(Map<String, String> params, String appKey) throws Exception {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (k.equals("sign") || k.equalsIgnoreCase("item_name") || k.equalsIgnoreCase("item_desc")) {
                continue;
            }
            sb.append(params.get(k));
        }
        sb.append(appKey);
        byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        return hex(d);
    }

    // ---- endpoints ----

    private Map<String, Object> config() {
        Map<String, Object> m = ok();
        m.put("timestamp", System.currentTimeMillis());
        m.put("http_list", baseUrl);
        m.put("config_login_http", baseUrl);
        m.put("config_gameinfoc", baseUrl);
        m.put("config_tourist_register", 1);
        m.put("config_namepwd_register", 1);
        m.put("config_login_android_https", 0);
        m.put("config_https", 0);
        return m;
    }

    private Map<String, Object> payConfig() {
        Map<String, Object> m = ok();
        m.put("timestamp", System.currentTimeMillis());
        m.put("config_pay_http", baseUrl);
        m.put("config_pay_android_https", 0);
        return m;
    }

    private synchronized Map<String, Object> rsaKey() {
        long now = System.currentTimeMillis();
        hashes.values().removeIf(t -> now - t > HASH_LIFE_MS);
        String hash = randomHex(16);
        hashes.put(hash, now);
        Map<String, Object> m = ok();
        m.put("rsa_key", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----");
        m.put("hash", hash);
        m.put("timestamp", (int) (now / 1000));
        return m;
    }

    // Decrypts pwd, consumes its hash and returns the password after it.
    private String password(String pwd) {
        String text;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            // a raw '+' in a form body arrives as ' '; Base64 has no spaces
            byte[] raw = Base64.getMimeDecoder().decode(pwd.replace(' ', '+'));
            text = new String(c.doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            text = "";
        }
        long now = System.currentTimeMillis();
        String hash = text.length() >= 16 ? text.substring(0, 16) : "";
        Long issued = hashes.remove(hash);
        if (issued == null || now - issued > HASH_LIFE_MS) {
            throw new Fail(-2, "password key expired, please retry");
        }
        return text.substring(16);
    }

    private synchronized Map<String, Object> login(Map<String, String> p) {
        String name = p.getOrDefault("user_id", "");
        String password = password(p.getOrDefault("pwd", ""));
        String uid = uidByName.get(name);
        User u = uid == null ? null : users.get(uid);
        if (u == null || !u.password.equals(password)) {
            throw new Fail(-629, "account or password is wrong");
        }
        return session(u, u.username);
    }

    private synchronized Map<String, Object> register(Map<String, String> p) {
        String name = p.getOrDefault("user_id", "");
        String pwd = p.getOrDefault("pwd", "");
        if (name.isEmpty() || pwd.isEmpty()) {
            throw new Fail(-2002, "account and password are required");
        }
        String password = password(pwd);
        if (password.isEmpty()) {
            throw new Fail(-2002, "account and password are required");
        }
        if (uidByName.containsKey(name)) {
            throw new Fail(-2001, "account already exists");
        }
        Map<String, Object> m = ok();
        m.put("uid", newUser(name, password).uid);
        return m;
    }

    private synchronized Map<String, Object> touristLogin() {
        User u = newUser(null, null);
        return session(u, u.nickname);
    }

    private synchronized Map<String, Object> myinfo(Map<String, String> p) {
        String key = p.getOrDefault("access_key", "");
        User u = users.get(validToken(key).uid);
        Map<String, Object> m = ok();
        m.put("uid", u.uid);
        m.put("uname", u.nickname);
        m.put("face", "");
        m.put("s_face", "");
        m.put("access_key", key);
        m.put("refresh_token", "");
        m.put("is_bind", 1);
        return m;
    }

    private synchronized Map<String, Object> logout(Map<String, String> p) {
        validToken(p.getOrDefault("access_key", "")).revoked = true;
        return ok();
    }

    private synchronized Map<String, Object> reportZone(Map<String, String> p) {
        User u = ownedUser(p);
        for (String k : new String[] {"zone_id", "zone_name", "role_id", "role_name"}) {
            u.role.put(k, p.getOrDefault(k, ""));
        }
        return ok();
    }

    private synchronized Map<String, Object> setRole(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) {
            throw new Fail(-101, BAD_KEY);
        }
        u.role.put("role_id", p.getOrDefault("role_id", ""));
        u.role.put("role_name", p.getOrDefault("role_name", ""));
        return ok();
    }

    private synchronized Map<String, Object> buildOrder(Map<String, String> p) {
        User u = ownedUser(p);
        String fee = p.getOrDefault("total_fee", "");
        long amount = 0;
        if (fee.matches("[0-9]{1,18}")) {
            amount = Long.parseLong(fee);
        }
        if (amount <= 0) {
            throw new Fail(-400, "invalid total_fee");
        }
        if (p.getOrDefault("out_trade_no", "").isEmpty()) {
            throw new Fail(-400, "out_trade_no is required");
        }
        String orderNo = String.format("MC%06d", nextOrder++);
        String authCode = randomHex(24);
        Map<String, String> order = new LinkedHashMap<>();
        order.put("order_no", orderNo);
        order.put("auth_code", authCode);
        order.put("uid", u.uid);
        for (String k : new String[] {"out_trade_no", "total_fee", "game_money", "subject", "body",
                "extension_info", "currency"}) {
            order.put(k, p.getOrDefault(k, ""));
        }
        orders.put(orderNo, order);
        Map<String, Object> m = ok();
        m.put("order_no", orderNo);
        m.put("auth_code", authCode);
        return m;
    }

    private synchronized Map<String, Object> notifyMyCard(Map<String, String> p) {
        if (!users.containsKey(p.getOrDefault("uid", ""))) {
            throw new Fail(-101, BAD_KEY);
        }
        String seq = p.getOrDefault("fac_trade_seq", "");
        if (seq.isEmpty()) {
            throw new Fail(-400, "fac_trade_seq is required");
        }
        Map<String, Object> m = ok();
        m.put("status", paid.contains(seq) ? 1 : 0);
        return m;
    }

    private synchronized Map<String, Object> event(Map<String, String> p) {
        events.add(new LinkedHashMap<>(p));
        return ok();
    }

    // ---- state helpers (callers hold the lock) ----

    private User newUser(String username, String password) {
        String uid = String.valueOf(nextUid++);
        User u = new User(uid, username, password, username != null ? username : "guest_" + uid);
        users.put(uid, u);
        if (username != null) {
            uidByName.put(username, uid);
        }
        return u;
    }

    private Map<String, Object> session(User u, String uname) {
        String key = randomHex(32);
        long expires = System.currentTimeMillis() + TOKEN_LIFE_MS;
        tokens.put(key, new Token(u.uid, expires));
        Map<String, Object> m = ok();
        m.put("uid", u.uid);
        m.put("access_key", key);
        m.put("expires", expires);
        m.put("uname", uname);
        return m;
    }

    private Token validToken(String key) {
        Token t = tokens.get(key);
        if (t == null || t.revoked || System.currentTimeMillis() > t.expires) {
            throw new Fail(-101, BAD_KEY);
        }
        return t;
    }

    // The access key must be valid and belong to the uid parameter.
    private User ownedUser(Map<String, String> p) {
        Token t = validToken(p.getOrDefault("access_key", ""));
        if (!t.uid.equals(p.getOrDefault("uid", ""))) {
            throw new Fail(-101, BAD_KEY);
        }
        return users.get(t.uid);
    }

    private String randomHex(int chars) {
        byte[] b = new byte[(chars + 1) / 2];
        random.nextBytes(b);
        return hex(b).substring(0, chars);
    }

    // ---- JSON ----

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        return m;
    }

    private static String error(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return toJson(m);
    }

    static String toJson(Map<String, Object> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> e = it.next();
            quote(sb, e.getKey()).append(':');
            Object v = e.getValue();
            if (v instanceof Number) {
                sb.append(v);
            } else {
                quote(sb, String.valueOf(v));
            }
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"');
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SdkServer <appKey> [port]");
            System.exit(2);
        }
        SdkServer s = new SdkServer(args[0]);
        String url = s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("SdkServer listening on " + url);
    }
}
