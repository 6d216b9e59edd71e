// Replacement for the app's backend, which can't be had (see README): the HTTP server, its routing and
// the test hooks; Store does the work behind each endpoint from stub-data.json.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every backend the app talks to (lk, collections, covid, vnd, feedback, Google
 * Places/Geocoding, reCAPTCHA), on one port of 127.0.0.1. Requests are dispatched on the path
 * alone; the state lives in {@link Store}.
 */
public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern LOCALE_PREFIX = Pattern.compile("^/[A-Za-z]{2}(?=/data/1/)");

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;

    private StubServer(HttpServer server, ExecutorService pool, Store store) {
        this.server = server;
        this.pool = pool;
        this.store = store;
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and starts serving a fresh copy of the data. */
    public static StubServer start(int port) {
        try {
            // Listens only on the loopback address and over plain HTTP, so every imitated host,
            // including Google's HTTPS endpoints, must be pointed at this one address and port.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService pool = Executors.newCachedThreadPool();
            StubServer stub = new StubServer(server, pool, new Store());
            server.createContext("/", stub::handle);
            server.setExecutor(pool);
            server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.baseUrl());
    }

    // Test hooks.

    /** Makes every token issued so far (and every pending 2FA token) stale: "token expired". */
    public void expireTokens() {
        synchronized (store) {
            store.expireTokens();
        }
    }

    /**
     * The last SMS code "sent" to this phone (any format; digits are compared), or to the phone of
     * the account with this e-mail; null if none.
     */
    public String lastSmsCode(String login) {
        synchronized (store) {
            return store.lastSmsCode(login);
        }
    }

    /** The last SMS code "sent" to anyone, or null. */
    public String lastSms() {
        synchronized (store) {
            return store.lastSms;
        }
    }

    /** A fresh single-use token for the g-recaptcha-response field. */
    public String issueCaptchaToken() {
        synchronized (store) {
            return store.issueCaptcha();
        }
    }

    /** The feedback forms received, field by field, in order. */
    public List<Map<String, String>> feedback() {
        synchronized (store) {
            return new ArrayList<>(store.feedback);
        }
    }

    /** The doctor requests received: body fields plus GALLEZA_RU_REGION and the issued "id". */
    public List<Map<String, String>> doctorRequests() {
        synchronized (store) {
            return new ArrayList<>(store.doctorRequests);
        }
    }

    /** The push tokens received: request parameters plus "account" (account number). */
    public List<Map<String, String>> pushTokens() {
        synchronized (store) {
            return new ArrayList<>(store.pushTokens);
        }
    }

    /** The rev last asked for a collection ("city", "test", ..., "price/2"), or null if none was. */
    public String lastRev(String collection) {
        synchronized (store) {
            return store.revsAsked.get(collection);
        }
    }

    // HTTP plumbing.

    /** Query parameters and form fields, several values per name. */
    static final class Params {
        final Map<String, List<String>> map = new LinkedHashMap<>();

        String get(String name) {
            List<String> v = map.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String name) {
            List<String> v = map.get(name);
            return v == null ? new ArrayList<String>() : v;
        }

        Map<String, String> flat() {
            Map<String, String> m = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : map.entrySet()) {
                m.put(e.getKey(), String.join(",", e.getValue()));
            }
            return m;
        }

        void parse(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }
    }

    static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        String location;

        static Reply of(int status, String type, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Reply json(JsonElement e) {
            return of(200, "application/json; charset=UTF-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String s) {
            return of(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String s) {
            return of(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        /** The error body the app reads: "error" first, "message" as a copy. */
        static Reply error(int status, JsonElement error, String message) {
            JsonObject o = new JsonObject();
            o.add("error", error);
            o.addProperty("message", message);
            Reply r = json(o);
            r.status = status;
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = path(ex.getRequestURI());
            Params p = new Params();
            p.parse(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !path.equals("/vnd/appoint")) {
                p.parse(body);
            }
            synchronized (store) {
                reply = route(path, p, body, ex.getRequestHeaders());
            }
        } catch (Store.Fail f) {
            reply = Reply.error(f.status, f.error, f.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.error(500, new JsonPrimitive(String.valueOf(e)), String.valueOf(e));
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", reply.type);
        if (reply.location != null) {
            h.set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * The decoded path with double slashes collapsed, no trailing slash and no locale prefix
     * before /data/1/. A target like "//lk2/x" parses as authority "lk2", so it is put back.
     */
    static String path(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getScheme() == null && uri.getAuthority() != null) {
            path = "/" + uri.getAuthority() + path;
        }
        path = path.replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return LOCALE_PREFIX.matcher(path).replaceFirst("");
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private Reply route(String path, Params p, String body, Headers headers) {
        Store s = store;
        // Dispatch looks at the path alone: the HTTP method and the Host header are never checked,
        // so a known path gets the same reply whichever imitated host or method the request uses.
        switch (path) {
            // lk: authentication and registration
            case "/sp/mobileApi/loginByPassword":
                return Reply.json(s.login(p));
            case "/sp/mobileApi/loginBy2faCode":
                return Reply.json(s.login2fa(p));
            case "/sp/mobileApi/loginByVKontakte":
                return Reply.json(s.social("vk", p));
            case "/sp/mobileApi/loginByOdnoklassniki":
                return Reply.json(s.social("ok", p));
            case "/sp/mobileApi/loginByFacebook":
                return Reply.json(s.social("fb", p));
            case "/sp/mobileApi/createUserByPassword":
                return Reply.json(s.register(p));
            case "/sp/mobileApi/restorePasswordRequest":
                return Reply.json(s.restorePassword(p));
            case "/sp/mobileApi/restorePasswordConfirmation":
                return Reply.json(s.confirmPassword(p));
            case "/p/sign-in.json":
                return Reply.json(s.signInBySession(p));
            case "/p/requisition.json":
                return Reply.json(s.sessionResult(p));
            // lk: profile, results, loyalty
            case "/lk2/mobileApi/profile":
                return Reply.json(s.profile(p));
            case "/lk2/mobileApi/getAvailableOwners":
                return Reply.json(s.availableOwners(p));
            case "/lk2/mobileApi/getPatientResults":
                return Reply.json(s.patientResults(p));
            case "/lk2/mobileApi/inzsIndex":
                return Reply.json(s.resultsIndex(p));
            case "/lk2/mobileApi/switchOwner":
                return Reply.text(s.switchOwner(p));
            case "/lk2/mobileApi/loyaltyProgram":
                return Reply.json(s.loyaltyProgram(p));
            case "/lk2/mobileApi/getConfiguration":
                return Reply.json(s.configuration(p));
            case "/lk2/mobileApi/emailConfirm":
                return Reply.text(s.emailConfirm(p));
            case "/lk2/mobileApi/phoneConfirm":
                return Reply.text(s.phoneConfirm(p));
            case "/lk2/mobileApi/setPostNotificationToken":
                return Reply.json(s.pushToken(p));
            // lk: orders
            case "/lk2/orderApi/orderPatients":
                return Reply.json(s.orderPatients(p));
            case "/lk2/orderApi/catalog":
                return Reply.json(s.catalog(p.get("officeId")));
            case "/lk2/orderApi/createOrder":
                return Reply.json(s.createOrder(p));
            case "/lk2/orderApi/validateOrder":
                return Reply.json(s.validateOrder(p));
            case "/lk2/orderApi/createContact":
                return Reply.json(s.createContact(p, new JsonParser().parse(body.isEmpty() ? "{}" : body).getAsJsonObject()));
            case "/lk2/orderApi/changeOffice":
                return Reply.json(s.changeOffice(p));
            case "/lk2/orderApi/addContact":
                return Reply.json(s.addContact(p));
            case "/lk2/orderApi/getOrder":
                return Reply.json(s.order(p));
            case "/lk2/orderApi/orders":
                return Reply.json(s.orders(p));
            case "/lk2/orderApi/cancelOrder":
                return Reply.json(s.cancelOrder(p));
            case "/lk2/orderApi/cancelDraft":
                return Reply.json(s.cancelDraft(p));
            // collections, covid, vnd, feedback
            case "/data/1/collections":
                return Reply.json(s.collections());
            case "/api/covidorder":
                return Reply.json(s.covid());
            case "/vnd/appoint":
                return Reply.json(s.doctorRequest(body, headers));
            case "/mobil_insert.php":
                return Reply.html(s.feedback(p));
            // Google
            case "/maps/api/place/autocomplete/json":
                return Reply.json(s.autocomplete(p));
            case "/maps/api/place/details/json":
                return Reply.json(s.placeDetails(p));
            case "/maps/api/geocode/json":
                return Reply.json(s.geocode(p));
            // reCAPTCHA
            case "/recaptcha/page":
                // Unlike the real reCAPTCHA widget, this page has no script and no challenge, just
                // a plain link to /recaptcha/verify, which always redirects with a newly issued
                // token.
                return Reply.html("<html><body><a href=\"/recaptcha/verify\">I'm not a robot</a></body></html>");
            case "/recaptcha/verify": {
                Reply r = Reply.html("");
                r.status = 302;
                r.location = "/recaptcha/done?recaptcha-token=" + s.issueCaptcha();
                return r;
            }
            case "/recaptcha/done":
                return Reply.html("<html><body>ok</body></html>");
            default:
                break;
        }
        Matcher m;
        if ((m = match("/data/1/collection/(city|office|officeservice|test|testgroup)", path)) != null) {
            return Reply.json(s.collection(m.group(1), p.get("rev")));
        }
        if ((m = match("/data/1/collection/price/(\\d+)", path)) != null) {
            return Reply.json(s.prices(Integer.parseInt(m.group(1)), p.get("rev")));
        }
        if ((m = match("/data/1/collection/vnd/(\\d+)", path)) != null) {
            return Reply.json(s.vnd(Integer.parseInt(m.group(1))));
        }
        if ((m = match("/lk2/mobileApi/inzs/([^/]+)/dynamics", path)) != null) {
            return Reply.json(s.dynamics(p, m.group(1)));
        }
        if ((m = match("/lk2/mobileApi/inzs/([^/]+)/(singleDocument|documents/\\d+)", path)) != null) {
            return Reply.of(200, "application/pdf", s.pdfByToken(p, m.group(1)));
        }
        if ((m = match("/lk2/mobileApi/inzs/([^/]+)", path)) != null) {
            return Reply.json(s.resultByUser(p, m.group(1)));
        }
        if ((m = match("/lk2/mobileApi/inzShowDynamic/([^/]+)", path)) != null) {
            return Reply.json(s.isShowDynamic(p, m.group(1)));
        }
        if ((m = match("/lk2/mobileApi/inzsShow/([^/]+)", path)) != null) {
            return Reply.json(s.resultShort(p, m.group(1)));
        }
        if ((m = match("/lk2/inzs/([^/]+)", path)) != null) {
            return Reply.json(s.addResult(p, m.group(1)));
        }
        if ((m = match("/p/file/([^/]+)/([^/]+)", path)) != null) {
            return Reply.of(200, "application/pdf", s.pdfBySession(p, m.group(1)));
        }
        throw new Store.Fail(404, "not found");
    }
}
