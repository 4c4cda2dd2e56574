// Stand-in for the SDK's server: a plain loopback HTTP server (com.sun.net.httpserver) on 127.0.0.1:18765 for the
// tests and the start command. It answers the client's paths from what each request carries: accounts kept in memory
// with MD5 passwords, access tokens, the information links, a payment list, its own pages; it decrypts `q` with the
// client's key, checks the otp/token signature and encrypts each answer as that client path expects.
package sdkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import vn.sdk.lib.SecurityUtils;
import vn.sdk.lib.TOTPUtils;

/**
 * Runs one HTTP server per JVM and answers the SDK client's requests from state held in memory.
 * handle turns each exchange into a Recorded (prefix, route, decoded query, lower-cased headers,
 * decrypted q) and passes it to answer. answer records it, applies the failing set and dispatches
 * on the prefix: graph and payment go through api (signature, forced replies, then user or
 * payment), ck goes through deviceCheck and pages through page. answer and every test control are
 * synchronized on the server, so the account, token, device-session and transaction maps only
 * change under that lock. start must be called first; reset puts the replies back to their
 * defaults between tests without restarting the server.
 */
public class SdkServer {
    private static final int PORT = 18765;
    /**
     * Every link the server hands out (domain list, information, payment rows, pages) is built on
     * this base, so the app is always pointed back at this same loopback server.
     */
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    /** The scheme of the pages' action links; the app's `event_id` string has the same value. */
    public static final String EVENT_ID = "sdkevent";
    /** System property holding the running server's stopper (shared by every Robolectric sandbox's class loader). */
    private static final String RUNNING = "sdkserver.running";
    /**
     * The server started by this class loader's copy of the class; start compares its stopper with
     * the system property to tell whether it is still the running one.
     */
    private static SdkServer instance;

    /** One request as it arrived. q is the decrypted `q` payload (empty when there is none or it did not decrypt). */
    public static final class Recorded {
        private final String method;
        /** The whole path, e.g. /graph/user/authorize/ */
        public final String path;
        /** graph, payment, tracking, ck, bk1, bk2 or pages */
        public final String prefix;
        /** The path after the prefix, e.g. user/authorize/ */
        public final String route;
        /**
         * Decoded query parameters; for a repeated name only the first value is kept, since
         * parseQuery uses putIfAbsent.
         */
        public final Map<String, String> query;
        /** Lower-case names, first values. */
        private final Map<String, String> headers;
        public final Map<String, String> q;

        Recorded(String method, String path, String prefix, String route, Map<String, String> query,
                 Map<String, String> headers, Map<String, String> q) {
            this.method = method;
            this.path = path;
            this.prefix = prefix;
            this.route = route;
            this.query = query;
            this.headers = headers;
            this.q = q;
        }

        @Override
        public String toString() {
            // Lists only the query names but the whole decrypted payload, e.g. GET
            // /graph/user/register/ query=[q] q={account=..., password=...}.
            return method + " " + path + " query=" + query.keySet() + " q=" + q;
        }
    }

    /**
     * A stored account: id is fixed once taken from nextId, while name, password, email and type
     * change when a device account is mapped to a named one.
     */
    private static final class Account {
        final String id;
        String name;
        String password;
        String email;
        String type;

        Account(String id, String name, String password, String email, String type) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.email = email;
            this.type = type;
        }
    }

    /** An in-app row's transaction: the item it was handed out for and the account it was handed to. */
    private static final class Transaction {
        final String itemId;
        final Account account;

        Transaction(String itemId, Account account) {
            this.itemId = itemId;
            this.account = account;
        }
    }

    /** A reply: HTTP status, content type, body. */
    private static final class Out {
        final int status;
        final String type;
        final byte[] body;

        Out(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Both keys are kept in the form the client holds them: SecurityUtils.decrypt turns each into
     * the key that encrypts payloads, while the signature check uses them as given.
     */
    private final String secretKey;
    /**
     * Used instead of secretKey for every /payment/ request, to decrypt q, to check the signature
     * and to encrypt the reply.
     */
    private final String paymentKey;
    private final HttpServer server;
    /**
     * Stops this server; it is also the value of the RUNNING property, so a copy of this class
     * from another class loader can stop it through Runnable alone.
     */
    private final Runnable stopper;
    /**
     * Account name -> account; a rename through mapping_account moves the entry to the new name.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Access token -> account; several live tokens may point at one account, and logout drops only
     * the token sent.
     */
    private final Map<String, Account> tokens = new HashMap<>();
    /** device_id -> the access token of the last login on that device (for user/sso/). */
    private final Map<String, String> deviceSessions = new HashMap<>();
    /** transaction_id -> the payment list's in-app row not yet verified. */
    private final Map<String, Transaction> transactions = new HashMap<>();
    /**
     * Each request that reaches answer, failing ones included; cleared only by reset.
     */
    private final List<Recorded> requests = new ArrayList<>();
    /**
     * Trimmed prefixes and routes; answer checks both the request's prefix and its trimmed route
     * against it.
     */
    private final Set<String> failing = new HashSet<>();
    private int informationCode;
    private boolean informationLinks;
    private boolean floatButton;
    private String deviceCheckCode;
    /**
     * Non-null means the next signed graph, payment or ck reply is replaced; the first such reply
     * clears it, and ntp/time never touches it.
     */
    private Integer forcedCode;
    private String forcedMessage;
    /** route -> the text its next graph / payment reply carries (encrypted as usual). */
    private final Map<String, String> forcedReplies = new HashMap<>();
    /**
     * Shared counter for account ids and guest names; reset leaves it as is, so ids keep growing
     * across tests.
     */
    private int nextId = 100001;
    /**
     * Counter behind the transaction ids tx1, tx2 and so on; reset leaves it as is.
     */
    private int nextTransaction = 1;
    /**
     * PNG bytes built on the first icon request and reused afterwards.
     */
    private byte[] icon;

    /**
     * Starts the server once per JVM and returns it; later calls return the running one. Robolectric may load this
     * class once per sandbox: a start from another class loader stops the older server and takes the port.
     */
    public static synchronized SdkServer start(String secretKey, String paymentKey) {
        // The stopper in the system property marks which class loader's server is running;
        // instance alone can't tell, since each loader has its own static field.
        Properties props = System.getProperties();
        // The running server comes back with its first keys; keys passed to later calls are
        // ignored.
        if (instance != null && props.get(RUNNING) == instance.stopper) {
            return instance;
        }
        // A server from another class loader still holds the port, so its stopper is run before
        // this one binds.
        Object other = props.get(RUNNING);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        instance = new SdkServer(secretKey, paymentKey);
        props.put(RUNNING, instance.stopper);
        return instance;
    }

    private SdkServer(String secretKey, String paymentKey) {
        this.secretKey = secretKey;
        this.paymentKey = paymentKey;
        // reset runs first, so every setting holds its default before the first request can
        // arrive.
        reset();
        try {
            // Bound to loopback only; a backlog of 0 asks for the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("SdkServer: port " + PORT + " is busy", e);
        }
        // One context for every path; handle splits the prefix and route itself.
        server.createContext("/", this::handle);
        stopper = () -> server.stop(0);
        // Started from a daemon thread: the dispatcher thread inherits it, so the server never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            // join waits until HttpServer.start has returned, so the server is serving when the
            // constructor ends.
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // region Test controls

    /** Forgets accounts, sessions and recorded requests, and puts every setting back to its default. */
    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        deviceSessions.clear();
        transactions.clear();
        requests.clear();
        failing.clear();
        // Defaults: code 400000 with the links and the float button, a ck check that passes with
        // "0", and no forced reply.
        informationCode = 400000;
        informationLinks = true;
        floatButton = true;
        deviceCheckCode = "0";
        forcedCode = null;
        forcedMessage = null;
        forcedReplies.clear();
    }

    /** Makes a prefix ("bk1", "graph" ...) or a route ("ntp/time", "user/sso") answer HTTP 500 while on. */
    public synchronized void setFailing(String prefixOrRoute, boolean on) {
        if (on) {
            // Stored trimmed, so "user/sso/" and "user/sso" switch the same entry.
            failing.add(trim(prefixOrRoute));
        } else {
            failing.remove(trim(prefixOrRoute));
        }
    }

    /**
     * What init/information/ answers: 400000 (the four links when links, and float_button), 400001 / 400002 (a
     * message and an update link when links), any other code (a message only).
     */
    public synchronized void setInformation(int code, boolean links, boolean floatButton) {
        this.informationCode = code;
        this.informationLinks = links;
        this.floatButton = floatButton;
    }

    /** The code the `ck` activity check answers: "1" ends the app, "2" a message then logout, others pass ("0"). */
    public synchronized void setDeviceCheckCode(String code) {
        this.deviceCheckCode = code;
    }

    /** The next graph / payment / ck reply is {"code":code,"message":message} whatever was asked (e.g. 100, 102, 106). */
    public synchronized void forceNextCode(int code, String message) {
        this.forcedCode = code;
        this.forcedMessage = message;
    }

    /** The next reply on this graph / payment route (e.g. "user/verify_access_token") carries text, JSON or not. */
    public synchronized void forceNextReply(String route, String text) {
        forcedReplies.put(trim(route), text);
    }

    /**
     * Keeps an account (password in plain text, kept as MD5) and returns a live access token for it; with a
     * deviceId, user/sso/ from that device logs in with it.
     */
    public synchronized String addAccount(String account, String password, String email, String type, String deviceId) {
        // The password is hashed here, while authorize compares the client's text as sent, so the
        // client must send the MD5 for these accounts to log in.
        Account a = newAccount(account, SecurityUtils.getMD5(password), email, type);
        String token = newToken(a);
        if (deviceId != null) {
            deviceSessions.put(deviceId, token);
        }
        return token;
    }

    /** Every request so far, in arrival order. */
    public synchronized List<Recorded> requests() {
        // A copy, so a test can read it while further requests arrive.
        return new ArrayList<>(requests);
    }

    /** The requests to /tracking/, in arrival order. */
    public synchronized List<Recorded> tracked() {
        return requests.stream().filter(r -> "tracking".equals(r.prefix)).collect(Collectors.toList());
    }

    // endregion

    private void handle(HttpExchange ex) throws IOException {
        Out out;
        try {
            // Splits /prefix/route: /graph/user/authorize/ gives prefix graph and route
            // user/authorize/, while /pages gives prefix pages and an empty route.
            String path = ex.getRequestURI().getPath();
            String rest = path.startsWith("/") ? path.substring(1) : path;
            int slash = rest.indexOf('/');
            String prefix = slash < 0 ? rest : rest.substring(0, slash);
            String route = slash < 0 ? "" : rest.substring(slash + 1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            // Names are lower-cased so otp and token are found whatever case the client used; only
            // the first value of each header is kept.
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().isEmpty() ? "" : h.getValue().get(0));
            }
            // The payment prefix has its own key; every other prefix, including bk1, bk2, ck and
            // pages, uses the secret key.
            String key = "payment".equals(prefix) ? paymentKey : secretKey;
            // The stored key is first decrypted into the payload key and q is then decrypted with
            // it; a q that parses to no JSON object leaves an empty map, which the signed paths
            // reject.
            Map<String, String> q = query.containsKey("q")
                    ? parseFlat(SecurityUtils.decrypt(SecurityUtils.decrypt(key), query.get("q")))
                    : Collections.emptyMap();
            out = answer(new Recorded(ex.getRequestMethod(), path, prefix, route, query, headers, q));
        } catch (Exception e) {
            // Anything thrown while parsing or answering becomes a 500 text reply carrying the
            // exception.
            out = text(500, "SdkServer error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        // A length of -1 tells HttpExchange there is no body; passing 0 would mean a chunked body
        // instead.
        ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.body);
        }
    }

    /**
     * The request is recorded before the failing check, so requests answered with 500 still show
     * in requests().
     */
    private synchronized Out answer(Recorded r) {
        requests.add(r);
        String route = trim(r.route);
        // A whole prefix or a single trimmed route can fail, e.g. "graph" or "ntp/time".
        if (failing.contains(r.prefix) || failing.contains(route)) {
            return text(500, "failing on purpose");
        }
        switch (r.prefix) {
            case "bk1":
            case "bk2":
                // The domain list is the only bk1/bk2 route and needs a q that decrypted to a JSON
                // object; it points graph, plist, tk and ck at this same server, encrypted with
                // the secret payload key.
                if (!route.equals("app/v1.0/domain/list") || r.q.isEmpty()) {
                    return text(404, "not found");
                }
                JsonObject domain = new JsonObject();
                domain.addProperty("graph", BASE + "graph/");
                domain.addProperty("plist", BASE + "payment/");
                domain.addProperty("tk", BASE + "tracking/");
                domain.addProperty("ck", BASE + "ck/");
                return encrypted(SecurityUtils.decrypt(secretKey), reply(100000, "OK", domain));
            case "graph":
                // Server time in seconds, answered as plain JSON without a signature check or
                // encryption.
                if (route.equals("ntp/time")) {
                    JsonObject time = new JsonObject();
                    time.addProperty("timestamps", System.currentTimeMillis() / 1000);
                    return text(200, reply(100000, "OK", time).toString());
                }
                return api(r, secretKey, route);
            case "payment":
                return api(r, paymentKey, route);
            case "ck":
                return deviceCheck(r);
            case "tracking":
                // Tracking events are only recorded; tracked() reads them back.
                return text(200, "{\"code\":200}");
            case "pages":
                return page(r, route);
            default:
                return text(404, "not found");
        }
    }

    /** graph/ and payment/ paths: signed by the otp/token headers, answered encrypted with the payload key. */
    private Out api(Recorded r, String key, String route) {
        // The signature is checked on the raw q from the query string; a payload that didn't
        // decrypt is refused with the same 403.
        if (r.q.isEmpty() || !signed(key, r.query.get("q"), r.headers.get("otp"), r.headers.get("token"))) {
            return text(403, "bad signature");
        }
        String cryptKey = SecurityUtils.decrypt(key);
        // A forced text for this route wins over forceNextCode and is removed once used, while
        // forcedCode stays for a later reply.
        String forcedText = forcedReplies.remove(route);
        if (forcedText != null) {
            return text(200, SecurityUtils.encrypt(cryptKey, forcedText));
        }
        if (forcedCode != null) {
            JsonObject forced = reply(forcedCode, forcedMessage, null);
            forcedCode = null;
            return encrypted(cryptKey, forced);
        }
        // A null from user or payment means an unknown route, answered 404 in plain text.
        JsonObject o = "payment".equals(r.prefix) ? payment(route, r.q) : user(route, r.q);
        return o == null ? text(404, "not found") : encrypted(cryptKey, o);
    }

    private JsonObject user(String route, Map<String, String> q) {
        // Looked up once for every route; the routes before the session check work without a live
        // token.
        Account a = tokens.get(q.get("access_token"));
        switch (route) {
            case "init/information":
                return information();
            case "user/sso": {
                // SSO answers with the token last stored for this device, which may come from
                // addAccount; once logout drops that token the device has no session.
                String token = deviceSessions.get(q.get("device_id"));
                Account known = token == null ? null : tokens.get(token);
                return known != null ? reply(500051, "OK", accountJson(known, token))
                        : reply(500052, "No session on this device", null);
            }
            case "user/verify_access_token":
                return a != null ? reply(500010, "OK", userJson(a)) : reply(500011, "Invalid access token", null);
            case "user/authorize": {
                Account known = accounts.get(q.get("account"));
                // The password is compared as the client sent it against the stored text.
                if (known == null || !known.password.equals(q.get("password"))) {
                    return reply(500001, "Wrong account or password", null);
                }
                return login(500000, known, q);
            }
            case "user/register": {
                String name = q.get("account");
                // blank also treats the client's "empty" placeholder as missing.
                if (blank(name) || blank(q.get("password"))) {
                    return reply(500004, "Missing account or password", null);
                }
                if (accounts.containsKey(name)) {
                    return reply(500003, "The account " + name + " already exists", null);
                }
                // The password and email are stored as sent, and the new account logs in at once.
                return login(500002, newAccount(name, q.get("password"), q.get("email"), "default"), q);
            }
            case "user/register_quickly": {
                // Named guest plus the next id, e.g. guest100001 with id 100001, because
                // newAccount increments nextId only after the name is built; the random password
                // is never returned, so only the token or this device's SSO reaches the account.
                String name = "guest" + nextId;
                return login(500034, newAccount(name, SecurityUtils.getMD5(UUID.randomUUID().toString()), "", "device"), q);
            }
            case "user/authorize_facebook":
                // Social accounts are keyed by prefix plus the sign-in token, so the same token
                // logs in to the same account and a new token makes a new account.
                return social(q.get("fb_access_token"), "fb_", "facebook", 500030, 500031, q);
            case "user/authorize_google":
                return social(q.get("gg_access_token"), "gg_", "google", 500032, 500033, q);
            case "user/logout": {
                // Logout needs no live token: the token sent is dropped from the sessions and from
                // every device whose last login used it.
                String token = q.get("access_token");
                tokens.remove(token);
                deviceSessions.values().removeIf(t -> t.equals(token));
                return reply(500025, "Logged out", null);
            }
            case "user/update_device_info":
                // Device info is accepted for a live token with a non-blank sd, and nothing is
                // stored.
                if (a == null || blank(q.get("sd"))) {
                    return reply(500070, "Device info not updated", null);
                }
                return reply(500069, "Device info updated", null);
            default:
                break;
        }
        // Every route below needs a live token; an unknown or logged-out one gives 102, even on a
        // route that doesn't exist.
        if (a == null) {
            return reply(102, "Session expired", null);
        }
        switch (route) {
            case "user/get_info":
                return reply(500020, "OK", userJson(a));
            case "user/mapping_account": {
                String name = q.get("account");
                // Only a device (quick-register) account can be mapped; any other type, social
                // ones included, gives 500062.
                if (!"device".equals(a.type)) {
                    return reply(500062, "The account is already activated", null);
                }
                if (blank(name) || blank(q.get("password"))) {
                    return reply(500004, "Missing account or password", null);
                }
                if (accounts.containsKey(name)) {
                    return reply(500061, "The account " + name + " already exists", null);
                }
                // The account keeps its id and its tokens, and its entry moves from the guest name
                // to the new name.
                accounts.remove(a.name);
                a.name = name;
                a.password = q.get("password");
                a.email = q.get("email");
                a.type = "default";
                accounts.put(name, a);
                JsonObject data = userJson(a);
                // The token sent is echoed back, since mapping issues no new one.
                data.addProperty("access_token", q.get("access_token"));
                return reply(500060, "Account activated", data);
            }
            case "user/change_password":
                // Both passwords are compared and stored exactly as the client sent them.
                if (!a.password.equals(q.get("old_password"))) {
                    return reply(500023, "The old password is wrong", null);
                }
                a.password = q.get("new_password");
                return reply(500022, "Password changed", null);
            case "user/update_channel":
                // Accepted without any change.
                return reply(500027, "Channel updated", null);
            default:
                return null;
        }
    }

    private JsonObject information() {
        JsonObject data = new JsonObject();
        // With 400000 the four links appear only when links are on, and float_button is always
        // present.
        if (informationCode == 400000) {
            if (informationLinks) {
                data.addProperty("event", BASE + "pages/event.html");
                data.addProperty("forgot", BASE + "pages/forgot.html");
                data.addProperty("privacypolicy", BASE + "pages/policy.html");
                data.addProperty("support", BASE + "pages/support.html");
            }
            data.addProperty("float_button", floatButton);
            return reply(400000, "OK", data);
        }
        // 400001 or 400002 with links off falls through to the maintenance message, like any other
        // code.
        if ((informationCode == 400001 || informationCode == 400002) && informationLinks) {
            data.addProperty("message", "A new version of the game is available");
            data.addProperty("link", BASE + "pages/update.html");
            return reply(informationCode, "Update", data);
        }
        return reply(informationCode, "The server is under maintenance", null);
    }

    private JsonObject payment(String route, Map<String, String> q) {
        // Every payment route needs a live token.
        Account a = tokens.get(q.get("access_token"));
        if (a == null) {
            return reply(102, "Session expired", null);
        }
        switch (route) {
            case "v1.0/paymentlist": {
                // Each list call hands out a new transaction for gem_100 tied to this account;
                // earlier ones stay open until verified, so several can be pending.
                String tx = "tx" + nextTransaction++;
                transactions.put(tx, new Transaction("gem_100", a));
                JsonObject inApp = new JsonObject();
                inApp.addProperty("item_id", "gem_100");
                inApp.addProperty("transaction_id", tx);
                inApp.addProperty("description", "Buy 100 gems for account " + a.name);
                // Three rows: the in-app purchase carrying item and transaction, and two card rows
                // that open the pay page with browser set to browser or inside.
                JsonArray rows = new JsonArray();
                rows.add(row("100 gems", "22,000 VND", "pay_inapp", inApp));
                rows.add(row("Card (browser)", "From 10,000 VND", "pay_wap", link("browser", BASE + "pages/pay.html")));
                rows.add(row("Card (in game)", "From 10,000 VND", "pay_wap", link("inside", BASE + "pages/pay_inside.html")));
                JsonObject section = new JsonObject();
                section.addProperty("title", "Payment");
                section.add("data", rows);
                return reply(500040, "OK", section);
            }
            case "v1.0/verify_google": {
                // The receipt must be Base64 text (line breaks allowed) of the billing side's JSON, for the item and
                // transaction that this list handed out to this account.
                String tx = q.get("transaction_id");
                // A receipt that isn't Base64 or whose text isn't a JSON object leaves an empty
                // map, which fails the checks below.
                Transaction t = transactions.get(tx);
                Map<String, String> receipt = Collections.emptyMap();
                try {
                    receipt = parseFlat(new String(Base64.getMimeDecoder().decode(q.getOrDefault("receipt_data", "")), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // not Base64
                }
                // Example: a list gave tx1 for gem_100 to this account, so the receipt must hold
                // productId gem_100, developerPayload tx1 and a non-blank purchaseToken, sent with
                // a token of the same account.
                if (t == null || t.account != a || !t.itemId.equals(receipt.get("productId"))
                        || !tx.equals(receipt.get("developerPayload")) || blank(receipt.get("purchaseToken"))) {
                    return reply(500042, "The receipt is not valid", null);
                }
                // Removing the transaction makes a second verify of the same receipt give 500042.
                transactions.remove(tx);
                return reply(500041, "Payment verified", null);
            }
            default:
                return null;
        }
    }

    /** The `ck` activity request: otp/token in the query string, the reply encrypted with the otp code. */
    private Out deviceCheck(Recorded r) {
        // Unlike api, otp and token come from the query string, and the reply is encrypted with
        // the otp text itself.
        String otp = r.query.get("otp");
        if (r.q.isEmpty() || !signed(secretKey, r.query.get("q"), otp, r.query.get("token"))) {
            return text(403, "bad signature");
        }
        // The route is not checked here: the query's control=ck and func=activity select the call.
        if (!"ck".equals(r.query.get("control")) || !"activity".equals(r.query.get("func"))) {
            return text(404, "not found");
        }
        JsonObject o;
        // A forced code wins over the session check, and the token checked is the query's
        // access_token rather than one in q.
        if (forcedCode != null) {
            o = reply(forcedCode, forcedMessage, null);
            forcedCode = null;
        } else if (!tokens.containsKey(r.query.get("access_token"))) {
            o = reply(102, "Session expired", null);
        } else {
            // code stays a string here ("0", "1", "2" or whatever was set), unlike the numeric
            // codes elsewhere; msg and message carry the same text.
            String msg = "2".equals(deviceCheckCode) ? "This account is locked on this device"
                    : "1".equals(deviceCheckCode) ? "This device is blocked" : "OK";
            o = new JsonObject();
            o.addProperty("code", deviceCheckCode);
            o.addProperty("msg", msg);
            o.addProperty("message", msg);
        }
        return encrypted(otp, o);
    }

    /** /pages/<name>.html (a signed q must check out) and /pages/icon.png. */
    private Out page(Recorded r, String name) {
        // The icon is served without any signature.
        if (name.equals("icon.png")) {
            return new Out(200, "image/png", icon());
        }
        if (!name.endsWith(".html")) {
            return text(404, "not found");
        }
        String signedQ = r.query.get("q");
        // A page without q is served as a guest page; with q, the payload must decrypt and the
        // otp/token must check out as for the API.
        if (signedQ != null && (r.q.isEmpty() || !signed(secretKey, signedQ, r.query.get("otp"), r.query.get("token")))) {
            return text(403, "bad signature");
        }
        // Drops ".html": support.html gives the title support.
        String title = name.substring(0, name.length() - 5);
        String self = BASE + "pages/" + name;
        // The account paragraph appears only for a live access token inside q.
        Account a = tokens.get(r.q.get("access_token"));
        // Each action link uses the sdkevent scheme with its value URL-encoded, e.g. copy on
        // support.html for account 100001 carries msg=support-100001, and guest in place of the id
        // without an account.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h1>" + title + "</h1>"
                + (a != null ? "<p id=\"account\">" + a.name + "</p>" : "")
                + "<p><a id=\"open_browser\" href=\"" + EVENT_ID + "://action=open_browser&url=" + enc(self) + "\">Open in the browser</a></p>"
                + "<p><a id=\"copy\" href=\"" + EVENT_ID + "://action=copy&msg=" + enc(title + "-" + (a != null ? a.id : "guest")) + "\">Copy the code</a></p>"
                + "<p><a id=\"open_fullscreen\" href=\"" + EVENT_ID + "://action=open_fullscreen&url=" + enc(self) + "&rotatory=1\">Full screen</a></p>"
                + "</body></html>";
        return new Out(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // region Helpers

    /** token == getToken(key, q + otp), with otp the code of now or the step before / after. */
    private boolean signed(String key, String q, String otp, String token) {
        // The token must match first; then otp must equal the TOTP code for now, 30 seconds before
        // or 30 seconds after, so a client clock off by up to one step still passes.
        if (q == null || otp == null || token == null || !token.equals(TOTPUtils.getToken(key, q + otp))) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        for (int step = -1; step <= 1; step++) {
            if (otp.equals(TOTPUtils.getCode(key, now + step * 30L))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each login issues a new token and older tokens of the account stay valid; a non-blank
     * device_id makes this token the one user/sso answers for that device.
     */
    private JsonObject login(int code, Account a, Map<String, String> q) {
        String token = newToken(a);
        if (!blank(q.get("device_id"))) {
            deviceSessions.put(q.get("device_id"), token);
        }
        return reply(code, "OK", accountJson(a, token));
    }

    private JsonObject social(String signInToken, String namePrefix, String type, int okCode, int failCode, Map<String, String> q) {
        if (blank(signInToken)) {
            return reply(failCode, "The sign-in token is missing", null);
        }
        Account a = accounts.get(namePrefix + signInToken);
        if (a == null) {
            a = newAccount(namePrefix + signInToken, "", "", type);
        }
        return login(okCode, a, q);
    }

    private Account newAccount(String name, String md5Password, String email, String type) {
        // Guest and social accounts are kept under their names too, so register refuses a name
        // they already hold.
        Account a = new Account(String.valueOf(nextId++), name, md5Password, email, type);
        accounts.put(name, a);
        return a;
    }

    private String newToken(Account a) {
        // 32 hex characters: a random UUID without its dashes.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    private static JsonObject accountJson(Account a, String token) {
        JsonObject o = userJson(a);
        o.addProperty("access_token", token);
        return o;
    }

    private static JsonObject userJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("account_id", a.id);
        o.addProperty("account", a.name);
        o.addProperty("email", a.email);
        o.addProperty("type", a.type);
        return o;
    }

    private static JsonObject row(String title, String rightTitle, String action, JsonObject options) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("right_title", rightTitle);
        // Every row shows the same generated icon.
        o.addProperty("icon", BASE + "pages/icon.png");
        o.addProperty("action", action);
        o.add("options", options);
        return o;
    }

    private static JsonObject link(String browser, String url) {
        JsonObject o = new JsonObject();
        o.addProperty("browser", browser);
        o.addProperty("link", url);
        return o;
    }

    /**
     * Every JSON reply has this shape; data is left out when null.
     */
    private static JsonObject reply(int code, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static Out encrypted(String key, JsonObject o) {
        // key must already be the payload key, or the otp text for ck.
        return text(200, SecurityUtils.encrypt(key, o.toString()));
    }

    private static Out text(int status, String s) {
        return new Out(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] icon() {
        if (icon == null) {
            // A 48 by 48 PNG of one colour, built on first use and cached for the server's life.
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xE0A020));
            g.fillRect(0, 0, 48, 48);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            icon = png.toByteArray();
        }
        return icon;
    }

    /** The client sends blank values as "empty". */
    private static boolean blank(String s) {
        return s == null || s.isEmpty() || "empty".equals(s);
    }

    private static String trim(String route) {
        // Removes one trailing slash only: "user/sso/" gives "user/sso", and "user/sso//" keeps
        // one slash.
        return route.endsWith("/") ? route.substring(0, route.length() - 1) : route;
    }

    private static String enc(String s) {
        // Form encoding: a space becomes + and characters such as : and / become %3A and %2F.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        // A name without = maps to an empty value; names and values are URL-decoded, so + becomes
        // a space, and a repeated name keeps its first value.
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A JSON object's members as text; empty when json is null or no object. */
    private static Map<String, String> parseFlat(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            try {
                JsonElement e = JsonParser.parseString(json);
                if (e.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                        JsonElement v = m.getValue();
                        // Strings and numbers keep their text, while nested objects, arrays and
                        // null become JSON text, e.g. {"a":1,"b":{"c":2}} gives a=1 and b={"c":2}.
                        map.put(m.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            } catch (RuntimeException ignored) {
                // not JSON: no payload
            }
        }
        return map;
    }

    // endregion
}
