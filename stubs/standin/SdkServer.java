// Stand-in for the SDK's login, pay and data-collection servers.
// One small HTTP server on 127.0.0.1 that keeps accounts, tourists, tokens,
// orders and received events in memory, for runs and tests on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import javax.crypto.Cipher;

public class SdkServer {

    private static final long TOKEN_LIFE_MS = 30L * 24 * 60 * 60 * 1000;
    private static final long HASH_LIFE_MS = 10 * 60 * 1000;
    private static final String BAD_KEY = "access key is invalid, please login again";

    // One account or tourist (username and password are null for a tourist).
    record User(String uid, String username, String password, String nickname, Map<String, String> role) { }

    // An issued access key; logout and expireTokens remove it from the table.
    record Token(String uid, long expires) { }

    // Thrown by handlers to answer with a non-zero code.
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final String appKey;
    private final KeyPair rsa;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Map<String, String>, Map<String, Object>>> apis = new HashMap<>();

    private final Map<String, User> users = new HashMap<>();          // uid -> user
    private final Map<String, String> uidByName = new HashMap<>();    // username -> uid
    private final Map<String, Token> tokens = new HashMap<>();        // access key -> token
    private final Map<String, Long> hashes = new HashMap<>();         // rsa hash -> issued ms
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>(); // order_no -> fields
    private volatile boolean down;
    private volatile String configChangedFor;
    private final Set<String> paid = new HashSet<>();                 // fac_trade_seq values
    private final List<Map<String, String>> events = new ArrayList<>();
    private long nextUid = 100001;
    private long nextOrder = 1;

    private HttpServer server;
    private ExecutorService executor;
    private volatile String baseUrl;

    public SdkServer(String appKey) {
        this.appKey = Objects.requireNonNull(appKey, "appKey");
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            rsa = gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("cannot make RSA key pair", e);
        }
        apis.put("config", p -> config());
        apis.put("payConfig", p -> payConfig());
        apis.put("rsa", p -> rsaKey());
        apis.put("login", this::login);
        apis.put("reg", this::register);
        apis.put("touristLogin", p -> touristLogin());
        apis.put("myinfo", this::myinfo);
        apis.put("logout", this::logout);
        apis.put("reportZone", this::reportZone);
        apis.put("setRole", this::setRole);
        apis.put("buildOrderMyCard", this::buildOrder);
        apis.put("notifyMyCard", this::notifyMyCard);
    }

    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", this::handle);
            executor = Executors.newFixedThreadPool(8);
            server.setExecutor(executor);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    public String url() {
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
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
        return newUser(username, password).uid();
    }

    // Revokes every access key issued so far to uid; a later login gets a working key.
    public synchronized void expireTokens(String uid) {
        tokens.values().removeIf(t -> t.uid().equals(uid));
    }

    public synchronized void markPaid(String facTradeSeq) {
        paid.add(facTradeSeq);
    }

    // While down, every request gets HTTP 503 with no answer, as during an outage.
    public void setDown(boolean down) {
        this.down = down;
    }

    // The next signed request to api is answered with code 600000 and the config, as after a
    // config change.
    public void changeConfig(String api) {
        configChangedFor = api;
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
        m.put("uid", u.uid());
        m.put("username", u.username() == null ? "" : u.username());
        m.put("nickname", u.nickname());
        m.putAll(u.role());
        return m;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        if (down) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        String json;
        try {
            json = toJson(answer(ex));
        } catch (Fail f) {
            json = toJson(map("code", f.code, "message", f.getMessage()));
        } catch (Throwable t) {
            json = toJson(map("code", -500, "message", t.getMessage() != null ? t.getMessage() : t.toString()));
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
        Function<Map<String, String>, Map<String, Object>> fn = apis.get(api);
        if (fn == null && path.startsWith(prefix) && api.startsWith("gameInfoc")) {
            fn = this::event;
        }
        if (fn == null || !path.startsWith(prefix)) {
            throw new Fail(-404, "unknown api " + api);
        }
        // query string first, then the body, so the body wins
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        String sign = p.get("sign");
        if (sign == null) {
            throw new Fail(-3, "sign missing");
        }
        if (!sign(p, appKey).equals(sign)) {
            throw new Fail(-3, "sign error");
        }
        if (api.equals(configChangedFor)) {
            configChangedFor = null;
            Map<String, Object> config = config();
            config.put("code", 600000);
            return config;
        }
        return fn.apply(p);
    }

    // application/x-www-form-urlencoded; a pair without '=' has the value "".
    static void parseForm(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    // MD5 hex of the values sorted by key (without sign, item_name, item_desc) + appKey.
    public static String sign(Map<String, String> params, String appKey) throws Exception {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (!k.equals("sign") && !k.equalsIgnoreCase("item_name") && !k.equalsIgnoreCase("item_desc")) {
                sb.append(params.get(k));
            }
        }
        sb.append(appKey);
        return hex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // ---- endpoints ----

    private Map<String, Object> config() {
        return map("code", 0, "timestamp", System.currentTimeMillis(), "http_list", baseUrl,
                "config_login_http", baseUrl, "config_gameinfoc", baseUrl,
                "config_tourist_register", 1, "config_namepwd_register", 1,
                "config_login_android_https", 0, "config_https", 0);
    }

    private Map<String, Object> payConfig() {
        return map("code", 0, "timestamp", System.currentTimeMillis(),
                "config_pay_http", baseUrl, "config_pay_android_https", 0);
    }

    private synchronized Map<String, Object> rsaKey() {
        long now = System.currentTimeMillis();
        hashes.values().removeIf(t -> now - t > HASH_LIFE_MS);
        String hash = randomHex(16);
        hashes.put(hash, now);
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        return map("code", 0, "rsa_key", pem, "hash", hash, "timestamp", (int) (now / 1000));
    }

    // Decrypts pwd, consumes the hash it starts with and returns the password after it.
    private String password(String pwd) {
        String text = "";
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            text = new String(c.doFinal(Base64.getMimeDecoder().decode(pwd)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // not ours: treated like an unknown hash
        }
        Long issued = text.length() >= 16 ? hashes.remove(text.substring(0, 16)) : null;
        if (issued == null || System.currentTimeMillis() - issued > HASH_LIFE_MS) {
            throw new Fail(-2, "password key expired, please retry");
        }
        return text.substring(16);
    }

    private synchronized Map<String, Object> login(Map<String, String> p) {
        String password = password(p.getOrDefault("pwd", ""));
        User u = users.get(uidByName.get(p.getOrDefault("user_id", "")));
        if (u == null || !u.password().equals(password)) {
            throw new Fail(-629, "account or password is wrong");
        }
        return session(u);
    }

    private synchronized Map<String, Object> register(Map<String, String> p) {
        String name = p.getOrDefault("user_id", "");
        String pwd = p.getOrDefault("pwd", "");
        String password = name.isEmpty() || pwd.isEmpty() ? "" : password(pwd);
        if (password.isEmpty()) {
            throw new Fail(-2002, "account and password are required");
        }
        if (uidByName.containsKey(name)) {
            throw new Fail(-2001, "account already exists");
        }
        return map("code", 0, "uid", newUser(name, password).uid());
    }

    private synchronized Map<String, Object> touristLogin() {
        return session(newUser(null, null));
    }

    private synchronized Map<String, Object> myinfo(Map<String, String> p) {
        String key = p.getOrDefault("access_key", "");
        User u = users.get(validToken(key).uid());
        return map("code", 0, "uid", u.uid(), "uname", u.nickname(), "face", "", "s_face", "",
                "access_key", key, "refresh_token", "", "is_bind", 1);
    }

    private synchronized Map<String, Object> logout(Map<String, String> p) {
        String key = p.getOrDefault("access_key", "");
        validToken(key);
        tokens.remove(key);
        return map("code", 0);
    }

    private synchronized Map<String, Object> reportZone(Map<String, String> p) {
        User u = ownedUser(p);
        for (String k : new String[] {"zone_id", "zone_name", "role_id", "role_name"}) {
            u.role().put(k, p.getOrDefault(k, ""));
        }
        return map("code", 0);
    }

    private synchronized Map<String, Object> setRole(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) {
            throw new Fail(-101, BAD_KEY);
        }
        u.role().put("role_id", p.getOrDefault("role_id", ""));
        u.role().put("role_name", p.getOrDefault("role_name", ""));
        return map("code", 0);
    }

    private synchronized Map<String, Object> buildOrder(Map<String, String> p) {
        User u = ownedUser(p);
        String fee = p.getOrDefault("total_fee", "");
        if (!fee.matches("[0-9]{1,18}") || Long.parseLong(fee) <= 0) {
            throw new Fail(-400, "invalid total_fee");
        }
        if (p.getOrDefault("out_trade_no", "").isEmpty()) {
            throw new Fail(-400, "out_trade_no is required");
        }
        String orderNo = String.format(Locale.ROOT, "MC%06d", nextOrder++);
        String authCode = randomHex(24);
        Map<String, String> order = new LinkedHashMap<>();
        order.put("order_no", orderNo);
        order.put("auth_code", authCode);
        order.put("uid", u.uid());
        for (String k : new String[] {"out_trade_no", "total_fee", "game_money", "subject", "body",
                "extension_info", "currency"}) {
            order.put(k, p.getOrDefault(k, ""));
        }
        orders.put(orderNo, order);
        return map("code", 0, "order_no", orderNo, "auth_code", authCode);
    }

    private synchronized Map<String, Object> notifyMyCard(Map<String, String> p) {
        if (!users.containsKey(p.getOrDefault("uid", ""))) {
            throw new Fail(-101, BAD_KEY);
        }
        String seq = p.getOrDefault("fac_trade_seq", "");
        if (seq.isEmpty()) {
            throw new Fail(-400, "fac_trade_seq is required");
        }
        return map("code", 0, "status", paid.contains(seq) ? 1 : 0);
    }

    private synchronized Map<String, Object> event(Map<String, String> p) {
        events.add(new LinkedHashMap<>(p));
        return map("code", 0);
    }

    // ---- state helpers (callers hold the lock) ----

    private User newUser(String username, String password) {
        String uid = String.valueOf(nextUid++);
        String nick = username != null ? username : "guest_" + uid;
        User u = new User(uid, username, password, nick, new LinkedHashMap<>()); // role: zone_*, role_*
        users.put(uid, u);
        if (username != null) {
            uidByName.put(username, uid);
        }
        return u;
    }

    // A fresh access key for u; uname is the nickname (the username for accounts).
    private Map<String, Object> session(User u) {
        String key = randomHex(32);
        long expires = System.currentTimeMillis() + TOKEN_LIFE_MS;
        tokens.put(key, new Token(u.uid(), expires));
        return map("code", 0, "uid", u.uid(), "access_key", key, "expires", expires, "uname", u.nickname());
    }

    private Token validToken(String key) {
        Token t = tokens.get(key);
        if (t == null || System.currentTimeMillis() > t.expires()) {
            throw new Fail(-101, BAD_KEY);
        }
        return t;
    }

    // The access key must be valid and belong to the uid parameter.
    private User ownedUser(Map<String, String> p) {
        Token t = validToken(p.getOrDefault("access_key", ""));
        if (!t.uid().equals(p.getOrDefault("uid", ""))) {
            throw new Fail(-101, BAD_KEY);
        }
        return users.get(t.uid());
    }

    private String randomHex(int chars) {
        byte[] b = new byte[(chars + 1) / 2];
        random.nextBytes(b);
        return hex(b).substring(0, chars);
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    // ---- JSON ----

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // Numbers as they are, everything else as an escaped string.
    static String toJson(Map<String, Object> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(sb, e.getKey()).append(':');
            if (e.getValue() instanceof Number) {
                sb.append(e.getValue());
            } else {
                quote(sb, String.valueOf(e.getValue()));
            }
        }
        return sb.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"');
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
