// Replacement for the app's backend (see StubServer): the data file's accounts, reference data and
// results, the state kept in memory, and the logic behind each endpoint.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer.Params;

/**
 * The data of stub-data.json and everything the server keeps in memory: tokens, sessions, SMS
 * codes, captchas and the changes made through the API. Callers hold the monitor of this object.
 */
final class Store {

    /** An API error: HTTP status plus the text of the body's "error" key. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonElement error;

        Fail(int status, String message) {
            this(status, new JsonPrimitive(message), message);
        }

        Fail(int status, JsonElement error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    static final String TOKEN_EXPIRED = "token expired";
    private static final List<String> COUNTRIES = Arrays.asList("RU", "KZ", "UA", "BY", "AM");
    private static final Set<String> CANCELABLE = new HashSet<>(Arrays.asList("PREORDER", "NEWORDER", "AWAITINGPAYMENT"));

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, JsonObject> pending2fa = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> captchas = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    String lastSms;
    final List<Map<String, String>> feedback = new ArrayList<>();
    final List<Map<String, String>> doctorRequests = new ArrayList<>();
    final List<Map<String, String>> pushTokens = new ArrayList<>();
    /** The rev last asked per collection ("city", "test", ..., "price/2"), as sent. */
    final Map<String, String> revsAsked = new HashMap<>();
    private int nextId = 5000;

    Store() {
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("stub-data.json"), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stub-data.json", e);
        }
    }

    // ---- small JSON helpers

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static boolean b(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : o.has(key) ? o.getAsJsonArray(key) : new JsonArray()) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[k], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[k], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[k], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) kv[k], v.toString());
            }
        }
        return o;
    }

    private static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    // ---- dates: data holds "yyyy-MM-dd" or "yyyy-MM-dd HH:mm", read as UTC

    private static LocalDateTime time(String v) {
        return v.length() > 10 ? LocalDateTime.parse(v.replace(' ', 'T')) : LocalDate.parse(v).atStartOfDay();
    }

    private static long ms(String v) {
        return time(v).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static String fmt(String v, String pattern) {
        return empty(v) ? "" : DateTimeFormatter.ofPattern(pattern).format(time(v));
    }

    private static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.now(ZoneOffset.UTC));
    }

    // ---- logins, tokens, SMS, captcha

    private String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String norm(String login) {
        if (login == null) {
            return "";
        }
        return login.contains("@") ? login.trim().toLowerCase() : login.replaceAll("\\D", "");
    }

    private JsonObject findAccount(String login) {
        String n = norm(login);
        if (n.isEmpty()) {
            return null;
        }
        for (JsonObject a : list("accounts")) {
            if (n.equals(norm(s(a, "email"))) || n.equals(norm(s(a, "phone")))) {
                return a;
            }
        }
        return null;
    }

    private String issueToken(JsonObject account) {
        String t = newId();
        tokens.put(t, account);
        return t;
    }

    private JsonObject account(Params p) {
        JsonObject a = tokens.get(p.get("token"));
        if (a == null) {
            throw new Fail(403, TOKEN_EXPIRED);
        }
        return a;
    }

    void expireTokens() {
        tokens.clear();
        pending2fa.clear();
    }

    private void sendSms(String phone, String code) {
        smsCodes.put(norm(phone), code);
        lastSms = code;
    }

    private String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    /** By phone number, or by an account's e-mail (then that account's phone). */
    String lastSmsCode(String login) {
        JsonObject a = login != null && login.contains("@") ? findAccount(login) : null;
        return smsCodes.get(norm(a != null ? s(a, "phone") : login));
    }

    String issueCaptcha() {
        String t = "captcha-" + newId();
        captchas.add(t);
        return t;
    }

    private void checkCaptcha(Params p) {
        if (!captchas.remove(String.valueOf(p.get("g-recaptcha-response")))) {
            throw new Fail(403, "captcha is incorrect");
        }
    }

    JsonObject login(Params p) {
        JsonObject a = findAccount(p.get("login"));
        if (a == null) {
            throw new Fail(403, "login not found");
        }
        if (!s(a, "password").equals(p.get("password"))) {
            throw new Fail(403, "bad credentials");
        }
        String device = p.get("deviceId");
        if (b(a, "twoFactor") && (device == null || !arr(a, "trustedDevices").contains(new JsonPrimitive(device)))) {
            String t2 = newId();
            String code = newCode();
            pending2fa.put(t2, obj("account", i(a, "id"), "code", code));
            sendSms(s(a, "phone"), code);
            return obj("token2fa", t2);
        }
        return obj("token", issueToken(a));
    }

    JsonObject login2fa(Params p) {
        JsonObject pending = pending2fa.get(p.get("token2fa"));
        if (pending == null) {
            throw new Fail(403, TOKEN_EXPIRED);
        }
        if (!s(pending, "code").equals(p.get("code2fa"))) {
            throw new Fail(403, "code is incorrect");
        }
        pending2fa.remove(p.get("token2fa"));
        JsonObject a = accountById(i(pending, "account"));
        if ("true".equals(p.get("saveDevice")) && p.get("deviceId") != null) {
            arr(a, "trustedDevices").add(p.get("deviceId"));
        }
        return obj("token", issueToken(a));
    }

    private JsonObject accountById(int id) {
        for (JsonObject a : list("accounts")) {
            if (i(a, "id") == id) {
                return a;
            }
        }
        return null;
    }

    /** Social SDK stand-ins hand out "<kind>-token-<account number>". */
    JsonObject social(String kind, Params p) {
        String access = p.get("accessToken") != null ? p.get("accessToken") : p.get("token");
        Matcher m = Pattern.compile(kind + "-token-(\\d+)").matcher(String.valueOf(access));
        JsonObject a = m.matches() ? accountById(Integer.parseInt(m.group(1))) : null;
        if (a == null) {
            throw new Fail(403, "bad credentials");
        }
        if (s(a, "email") == null) {
            String login = p.get("login");
            if (empty(login)) {
                return obj("emailToCheck", "", "checkLogin", true);
            }
            JsonObject other = findAccount(login);
            if (other != null && other != a) {
                throw new Fail(403, "login is already in use");
            }
            a.addProperty("email", login.trim());
        }
        return obj("token", issueToken(a));
    }

    JsonObject register(Params p) {
        checkCaptcha(p);
        String login = p.get("login");
        if (empty(login) || empty(p.get("password"))) {
            throw new Fail(403, "login or password is empty");
        }
        if (findAccount(login) != null) {
            throw new Fail(403, "login is already in use");
        }
        boolean email = login.contains("@");
        if (!email) {
            String code = p.get("code");
            if (empty(code)) {
                sendSms(login, newCode());
                return obj("sendByEmail", false, "sendBySms", true, "result", "code sent");
            }
            if (!code.equals(smsCodes.get(norm(login)))) {
                throw new Fail(403, "code is incorrect");
            }
            smsCodes.remove(norm(login));
        }
        JsonObject a = obj("id", list("accounts").size() + 1, email ? "email" : "phone", email ? login.trim() : norm(login),
                "password", p.get("password"), "twoFactor", false, "loyaltyEnabled", false);
        data.getAsJsonArray("accounts").add(a);
        return obj("sendByEmail", email, "sendBySms", false, "result", "success");
    }

    JsonObject restorePassword(Params p) {
        checkCaptcha(p);
        JsonObject a = findAccount(p.get("login"));
        if (a == null) {
            throw new Fail(403, "login not found");
        }
        if (p.get("login").contains("@")) {
            return obj("sendByEmail", true, "sendBySms", false);
        }
        String code = newCode();
        a.addProperty("restoreCode", code);
        sendSms(s(a, "phone"), code);
        return obj("sendByEmail", false, "sendBySms", true);
    }

    /** Takes (login, password, code) as named: the dialog's callback hands them in that order. */
    JsonObject confirmPassword(Params p) {
        JsonObject a = findAccount(p.get("login"));
        if (a != null && p.get("code") != null && p.get("code").equals(s(a, "restoreCode"))) {
            a.addProperty("password", p.get("password"));
            a.remove("restoreCode");
            return obj("result", "success");
        }
        throw new Fail(403, "code is incorrect");
    }

    // ---- people

    private static JsonObject contact(JsonObject a, String contactId) {
        for (JsonObject c : list(a, "contacts")) {
            if (s(c, "contactId").equals(contactId)) {
                return c;
            }
        }
        throw new Fail(403, "contact not found");
    }

    private static JsonObject selectedOwner(JsonObject a) {
        String sel = s(a, "selectedOwner");
        for (JsonObject c : list(a, "contacts")) {
            if (b(c, "owner") && s(c, "contactId").equals(sel)) {
                return c;
            }
        }
        return null;
    }

    private static JsonObject ownerData(JsonObject c, boolean selected) {
        JsonArray contacts = new JsonArray();
        contacts.add(obj("email", s(c, "email"), "phone", s(c, "phone")));
        return obj("owner", selected, "firstname", s(c, "firstname"), "middlename", s(c, "middlename"),
                "surnamename", s(c, "surname"), "birthdate", s(c, "birthdate") == null ? null : ms(s(c, "birthdate")),
                "gender", i(c, "gender"), "email", s(c, "email"), "phone", s(c, "phone"), "contacts", contacts);
    }

    JsonObject availableOwners(Params p) {
        JsonObject a = account(p);
        JsonObject sel = selectedOwner(a);
        JsonObject o = new JsonObject();
        for (JsonObject c : list(a, "contacts")) {
            if (b(c, "owner")) {
                o.add(s(c, "contactId"), ownerData(c, c == sel));
            }
        }
        return o;
    }

    JsonObject orderPatients(Params p) {
        JsonObject a = account(p);
        JsonObject sel = selectedOwner(a);
        JsonObject o = new JsonObject();
        for (JsonObject c : list(a, "contacts")) {
            o.add(s(c, "contactId"), ownerData(c, c == sel));
        }
        return o;
    }

    String switchOwner(Params p) {
        JsonObject a = account(p);
        JsonObject c = contact(a, p.get("contactId"));
        if (!b(c, "owner")) {
            throw new Fail(403, "contact not found");
        }
        a.addProperty("selectedOwner", s(c, "contactId"));
        return "success";
    }

    private static JsonObject patient(JsonObject pt) {
        String name = s(pt, "surname") + " " + s(pt, "firstname") + (empty(s(pt, "middlename")) ? "" : " " + s(pt, "middlename"));
        return obj("patientId", s(pt, "patientId"), "fullname", name, "mine", b(pt, "mine"), "isMine", b(pt, "mine"),
                "birthDate", ms(s(pt, "birthdate")));
    }

    JsonObject profile(Params p) {
        JsonObject a = account(p);
        JsonObject owner = selectedOwner(a);
        JsonArray items = new JsonArray();
        for (JsonObject pt : list(a, "patients")) {
            items.add(patient(pt));
        }
        return obj("firstName", owner == null ? "" : s(owner, "firstname"), "lastName", owner == null ? "" : s(owner, "surname"),
                "birthDate", owner == null ? null : ms(s(owner, "birthdate")), "hasOwner", owner != null,
                "patients", obj("items", items));
    }

    JsonObject configuration(Params p) {
        return obj("loyaltyEnabled", b(account(p), "loyaltyEnabled"));
    }

    JsonObject loyaltyProgram(Params p) {
        JsonObject a = account(p);
        JsonObject owner = selectedOwner(a);
        boolean available = b(a, "loyaltyEnabled") && data.getAsJsonArray("loyaltyCountries").contains(new JsonPrimitive(String.valueOf(p.get("country"))));
        JsonArray bonuses = new JsonArray();
        JsonArray expirations = new JsonArray();
        JsonObject model = obj("requestError", false, "confirmCurrentContact", true, "connectToLoyalty", false);
        if (owner != null) {
            boolean confirmed = b(owner, "confirmed");
            model = obj("requestError", false, "confirmCurrentContact", confirmed, "confirmEmail", s(owner, "email"),
                    "confirmPhone", s(owner, "phone"), "contactId", s(owner, "contactId"), "connectToLoyalty", owner.has("loyalty"));
            if (confirmed && owner.has("loyalty")) {
                JsonObject loyalty = owner.getAsJsonObject("loyalty");
                model.add("loyaltyCard", loyalty.get("card"));
                for (JsonObject bonus : list(loyalty, "bonuses")) {
                    JsonObject copy = bonus.deepCopy();
                    copy.addProperty("chargeDate", ms(s(bonus, "chargeDate")));
                    bonuses.add(copy);
                }
                for (JsonObject e : list(loyalty, "expirations")) {
                    JsonObject copy = e.deepCopy();
                    copy.addProperty("decrementDate", ms(s(e, "decrementDate")));
                    expirations.add(copy);
                }
            }
        }
        return obj("loyaltyAvailability", available, "bonuses", bonuses, "loyaltyBonusExpirations", expirations, "loyaltyCardModel", model);
    }

    String emailConfirm(Params p) {
        JsonObject c = contact(account(p), p.get("contactId"));
        if (s(c, "email") == null) {
            return "no email";
        }
        c.addProperty("confirmed", true);
        return "success";
    }

    String phoneConfirm(Params p) {
        JsonObject c = contact(account(p), p.get("contactId"));
        String phone = s(c, "phone");
        if (phone == null) {
            return "no phone";
        }
        if (empty(p.get("code"))) {
            sendSms(phone, newCode());
            return "enter code";
        }
        if (!p.get("code").equals(smsCodes.get(norm(phone)))) {
            return "code is incorrect";
        }
        smsCodes.remove(norm(phone));
        c.addProperty("confirmed", true);
        return "success";
    }

    JsonObject pushToken(Params p) {
        JsonObject a = account(p);
        Map<String, String> m = p.flat();
        m.put("account", String.valueOf(i(a, "id")));
        pushTokens.add(m);
        return new JsonObject();
    }

    // ---- results

    private JsonObject result(String inz) {
        for (JsonObject r : list("results")) {
            if (s(r, "inz").equals(inz)) {
                return r;
            }
        }
        return null;
    }

    private JsonObject accountResult(JsonObject a, String inz, String reqId) {
        JsonObject r = result(inz);
        if (r == null || !arr(a, "inzs").contains(new JsonPrimitive(inz)) || (reqId != null && !reqId.equals(s(r, "reqId")))) {
            throw new Fail(403, "resultnotfound");
        }
        return r;
    }

    private static boolean samePerson(JsonObject r, JsonObject person) {
        return s(r, "surname").equalsIgnoreCase(s(person, "surname")) && s(r, "firstname").equalsIgnoreCase(s(person, "firstname"))
                && s(r, "birthdate").equals(s(person, "birthdate"));
    }

    private static boolean ready(JsonObject analysis) {
        return analysis.has("value") || analysis.has("culture");
    }

    private static String status(JsonObject r) {
        int n = 0;
        List<JsonObject> analyses = list(r, "analyses");
        for (JsonObject an : analyses) {
            n += ready(an) ? 1 : 0;
        }
        return n == 0 ? "none" : n == analyses.size() ? "complete" : "partial";
    }

    private static JsonObject listItem(JsonObject r) {
        return obj("inz", s(r, "inz"), "reqId", s(r, "reqId"), "status", status(r), "orderDate", ms(s(r, "ordered")));
    }

    private List<JsonObject> accountResults(JsonObject a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement inz : arr(a, "inzs")) {
            l.add(result(inz.getAsString()));
        }
        l.sort((x, y) -> s(y, "ordered").compareTo(s(x, "ordered")));
        return l;
    }

    JsonObject patientResults(Params p) {
        JsonObject a = account(p);
        JsonArray result = new JsonArray();
        for (JsonObject pt : list(a, "patients")) {
            JsonArray inzs = new JsonArray();
            for (JsonObject r : accountResults(a)) {
                if (samePerson(r, pt)) {
                    inzs.add(listItem(r));
                }
            }
            result.add(obj("patient", patient(pt), "inzs", inzs));
        }
        return obj("result", result);
    }

    JsonArray resultsIndex(Params p) {
        JsonArray l = new JsonArray();
        for (JsonObject r : accountResults(account(p))) {
            l.add(listItem(r));
        }
        return l;
    }

    /** The requisition document of §7.6; not-ready analyses get an empty value and no unit. */
    private static JsonObject doc(JsonObject r) {
        JsonArray analyses = new JsonArray();
        for (JsonObject an : list(r, "analyses")) {
            JsonObject o = obj("ananame", s(an, "ananame"), "value", an.has("value") ? s(an, "value") : "",
                    "unit", an.has("value") ? s(an, "unit") : null, "refmin", s(an, "refmin"), "refmax", s(an, "refmax"), "reftext", s(an, "reftext"));
            if (an.has("comment")) {
                JsonArray comments = new JsonArray();
                comments.add(obj("text", s(an, "comment")));
                o.add("anacomments", comments);
            }
            if (an.has("culture")) {
                JsonArray cultures = new JsonArray();
                cultures.add(obj("finding", s(an, "culture")));
                o.add("cultures", cultures);
            }
            analyses.add(o);
        }
        JsonArray samples = new JsonArray();
        samples.add(obj("analyses", analyses));
        JsonObject patient = obj("surname", s(r, "surname"), "firstname", s(r, "firstname"),
                "birthdate", fmt(s(r, "birthdate"), "yyyyMMdd"), "sex", s(r, "sex"));
        return obj("sent_datetime", fmt(s(r, "sent"), "yyyyMMddHHmmss"), "requisition", obj("tsent", fmt(s(r, "sent"), "yyyy-MM-dd HH:mm:ss"),
                "patient", patient, "requnit", obj("address", s(r, "address")), "reply", obj("samples", samples)));
    }

    /** Both the logged-in form (requisitions[0].doc) and the session form (data.message). */
    private static JsonObject resultShow(JsonObject r) {
        JsonObject doc = doc(r);
        JsonArray reqs = new JsonArray();
        reqs.add(obj("doc", doc));
        return obj("requisitions", reqs, "data", obj("message", doc), "radiologyUrl", s(r, "radiologyUrl"));
    }

    JsonObject resultByUser(Params p, String inz) {
        return resultShow(accountResult(account(p), inz, p.get("reqId")));
    }

    JsonObject resultShort(Params p, String reqId) {
        JsonObject a = account(p);
        for (JsonObject r : accountResults(a)) {
            if (s(r, "reqId").equals(reqId)) {
                JsonArray reqs = new JsonArray();
                reqs.add(obj("doc", doc(r)));
                return obj("requisitions", reqs);
            }
        }
        throw new Fail(403, "resultnotfound");
    }

    /** Per analysis code of this result: its values across the person's results, oldest first. */
    JsonObject dynamics(Params p, String inz) {
        JsonObject a = account(p);
        JsonObject r = accountResult(a, inz, p.get("reqId"));
        List<JsonObject> history = new ArrayList<>();
        for (JsonObject other : accountResults(a)) {
            if (samePerson(other, r)) {
                history.add(0, other);
            }
        }
        JsonObject o = new JsonObject();
        for (JsonObject an : list(r, "analyses")) {
            JsonArray points = new JsonArray();
            for (JsonObject h : history) {
                for (JsonObject x : list(h, "analyses")) {
                    if (s(x, "code").equals(s(an, "code")) && x.has("value")) {
                        JsonObject point = obj("ananame", s(x, "ananame"), "date", fmt(s(h, "sent"), "yyyy-MM-dd"), "value", s(x, "value"),
                                "refmin", s(x, "refmin"), "refmax", s(x, "refmax"), "unit", s(x, "unit"), "commentText", s(x, "comment"));
                        if (x.has("comment")) {
                            JsonArray comments = new JsonArray();
                            comments.add(obj("text", s(x, "comment")));
                            point.add("anacomments", comments);
                        }
                        points.add(point);
                    }
                }
            }
            if (points.size() > 0) {
                o.add(s(an, "code"), points);
            }
        }
        return o;
    }

    JsonObject isShowDynamic(Params p, String inz) {
        boolean show = false;
        for (Map.Entry<String, JsonElement> e : dynamics(p, inz).entrySet()) {
            show |= e.getValue().getAsJsonArray().size() > 1;
        }
        return obj("isShowDynamic", show);
    }

    JsonObject addResult(Params p, String inz) {
        JsonObject a = account(p);
        String birth = p.get("birthdate");
        String last = p.get("lastname") == null ? "" : p.get("lastname").trim();
        String first = p.get("firstname") == null ? "" : p.get("firstname").trim();
        boolean own = "true".equals(p.get("isownorder"));
        LocalDate date;
        try {
            date = LocalDate.parse(birth.substring(0, 10));
        } catch (RuntimeException e) {
            throw new Fail(403, "bad date format");
        }
        if (last.length() < 2 || last.length() > 50) {
            throw new Fail(403, "lastname length is incorrect");
        }
        if (first.isEmpty() && !own) {
            throw new Fail(403, "firstname can`t be empty");
        }
        if (first.length() > 50 || first.length() == 1) {
            throw new Fail(403, "firstname length is incorrect");
        }
        JsonObject r = result(inz);
        if (r == null || !s(r, "surname").equalsIgnoreCase(last) || !s(r, "birthdate").equals(date.toString())
                || (!first.isEmpty() && !s(r, "firstname").equalsIgnoreCase(first))) {
            throw new Fail(403, "resultnotfound");
        }
        if (arr(a, "inzs").contains(new JsonPrimitive(inz))) {
            throw new Fail(403, "resultwasalreadyadded");
        }
        arr(a, "inzs").add(inz);
        boolean known = false;
        boolean hasMine = false;
        for (JsonObject pt : list(a, "patients")) {
            known |= samePerson(r, pt);
            hasMine |= b(pt, "mine");
        }
        if (!known) {
            arr(a, "patients").add(obj("patientId", "p-" + (nextId++), "surname", s(r, "surname"), "firstname", s(r, "firstname"),
                    "birthdate", s(r, "birthdate"), "mine", own && !hasMine));
        }
        return obj("result", "added");
    }

    /** BirthDate is d.M.yyyy, the surname is compared ignoring case. */
    JsonObject signInBySession(Params p) {
        JsonObject r = result(String.valueOf(p.get("ID")).trim());
        String surname = p.get("Surname") == null ? "" : p.get("Surname").trim();
        String birth = null;
        try {
            String[] d = p.get("BirthDate").trim().split("\\.");
            birth = LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0])).toString();
        } catch (RuntimeException ignored) {
            // no match below
        }
        if (r == null || !s(r, "surname").equalsIgnoreCase(surname) || !s(r, "birthdate").equals(birth)) {
            throw new Fail(403, "resultnotfound");
        }
        String sid = newId();
        sessions.put(sid, s(r, "inz"));
        return obj("sessionid", sid);
    }

    private JsonObject sessionResult(String sessionId, String inz) {
        if (!inz.equals(sessions.get(sessionId))) {
            throw new Fail(403, "session expired");
        }
        return result(inz);
    }

    JsonObject sessionResult(Params p) {
        return resultShow(sessionResult(p.get("sessionid"), String.valueOf(p.get("ID"))));
    }

    byte[] pdfBySession(Params p, String inz) {
        return Pdf.of(sessionResult(p.get("sessionid"), inz));
    }

    byte[] pdfByToken(Params p, String inz) {
        return Pdf.of(accountResult(account(p), inz, p.get("reqId")));
    }

    // ---- reference data and collections

    private JsonObject test(int id) {
        for (JsonObject t : list("tests")) {
            if (i(t, "id") == id) {
                return t;
            }
        }
        return null;
    }

    private JsonObject office(String guid) {
        for (JsonObject o : list("offices")) {
            if (!b(o, "deleted") && s(o, "lk_guid").equalsIgnoreCase(String.valueOf(guid))) {
                return o;
            }
        }
        throw new Fail(403, "office not found");
    }

    private JsonObject city(int id) {
        for (JsonObject c : list("cities")) {
            if (i(c, "id") == id) {
                return c;
            }
        }
        return null;
    }

    private JsonObject price(int cityId, int testId) {
        for (JsonObject p : list("prices")) {
            if (i(p, "city_id") == cityId && i(p, "test_id") == testId && !b(p, "deleted")) {
                return p;
            }
        }
        return null;
    }

    private static int rev(String rev) {
        try {
            return rev == null ? 0 : Integer.parseInt(rev.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int maxRev(List<JsonObject> items) {
        int max = 0;
        for (JsonObject o : items) {
            max = Math.max(max, i(o, "rev"));
        }
        return max;
    }

    /** Items newer than rev, with the collection's current revision. */
    private static JsonObject newer(List<JsonObject> items, int rev, String... hidden) {
        JsonArray l = new JsonArray();
        for (JsonObject o : items) {
            if (i(o, "rev") > rev) {
                JsonObject copy = o.deepCopy();
                for (String h : hidden) {
                    copy.remove(h);
                }
                l.add(copy);
            }
        }
        return obj("data", l, "rev", maxRev(items), "revision", maxRev(items));
    }

    private List<JsonObject> cityPrices(int cityId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : list("prices")) {
            if (i(p, "city_id") == cityId) {
                l.add(p);
            }
        }
        return l;
    }

    JsonObject collections() {
        JsonArray forCities = new JsonArray();
        for (JsonObject c : list("cities")) {
            forCities.add(obj("city_id", i(c, "id"), "rev", maxRev(cityPrices(i(c, "id")))));
        }
        JsonObject d = new JsonObject();
        for (String name : new String[]{"city", "testgroup", "office", "officeservice", "test"}) {
            d.add(name, obj("rev", maxRev(list(name.equals("city") ? "cities" : name + "s"))));
        }
        d.add("price", obj("forCities", forCities, "for_cities", forCities));
        d.add("vnd", obj("rev", 1));
        return obj("data", d);
    }

    JsonObject collection(String name, String rev) {
        revsAsked.put(name, rev);
        return newer(list(name.equals("city") ? "cities" : name + "s"), rev(rev), "preorder", "requires");
    }

    JsonObject prices(int cityId, String rev) {
        revsAsked.put("price/" + cityId, rev);
        return newer(cityPrices(cityId), rev(rev));
    }

    JsonObject vnd(int cityId) {
        JsonArray l = new JsonArray();
        for (JsonObject v : list("vnd")) {
            if (i(v, "city_id") == cityId) {
                l.add(v);
            }
        }
        return obj("response", l);
    }

    JsonObject covid() {
        return data.getAsJsonObject("covid");
    }

    // ---- orders

    private static String productId(int testId) {
        return "prod-" + testId;
    }

    private static int testId(String productId) {
        return Integer.parseInt(productId.substring("prod-".length()));
    }

    private JsonObject product(int testId, int cityId, String reason) {
        JsonObject t = test(testId);
        JsonObject price = price(cityId, testId);
        return obj("productId", productId(testId), "productName", t == null ? null : s(t, "title"), "article", t == null ? null : s(t, "pricecode"),
                "price", price == null ? null : price.get("price").getAsNumber(), "reason", reason);
    }

    /** productId → {priceCode, productId, price} for the tests priced in the office's city. */
    JsonObject catalog(String officeGuid) {
        JsonObject office = office(officeGuid);
        JsonObject o = new JsonObject();
        if (b(office, "preorder")) {
            for (JsonObject t : list("tests")) {
                JsonObject price = price(i(office, "city_id"), i(t, "id"));
                if (!b(t, "deleted") && price != null) {
                    o.add(productId(i(t, "id")), obj("priceCode", s(t, "pricecode"), "productId", productId(i(t, "id")), "price", price.get("price").getAsNumber()));
                }
            }
        }
        return o;
    }

    private static JsonObject order(JsonObject a, String orderId) {
        for (JsonObject o : list(a, "orders")) {
            if (s(o, "orderId").equals(orderId)) {
                return o;
            }
        }
        throw new Fail(403, "order not found");
    }

    /** The user's tests plus what they require (services, dependencies), priced in the office's city. */
    private JsonArray products(JsonObject order) {
        int city = i(office(s(order, "officeId")), "city_id");
        Map<Integer, String> items = new LinkedHashMap<>();
        for (JsonElement e : arr(order, "selected")) {
            items.put(e.getAsInt(), "USER_SELECTED");
        }
        for (JsonElement e : arr(order, "selected")) {
            JsonObject t = test(e.getAsInt());
            for (JsonObject req : list(t, "requires")) {
                items.putIfAbsent(i(req, "test"), s(req, "reason"));
            }
        }
        JsonArray l = new JsonArray();
        for (Map.Entry<Integer, String> e : items.entrySet()) {
            if (price(city, e.getKey()) != null) {
                l.add(product(e.getKey(), city, e.getValue()));
            }
        }
        return l;
    }

    /** The sum of the prices, as a whole number when it is one (OrderItem.price is an int). */
    private static Number total(JsonArray products) {
        double sum = 0;
        for (JsonElement e : products) {
            sum += e.getAsJsonObject().get("price").getAsDouble();
        }
        return sum == Math.rint(sum) ? (Number) (long) sum : (Number) sum;
    }

    private static boolean draft(JsonObject order) {
        return s(order, "status").startsWith("DRAFT");
    }

    private static JsonObject status(String status) {
        return obj("status", status);
    }

    JsonObject createOrder(Params p) {
        JsonObject a = account(p);
        JsonObject office = office(p.get("officeId"));
        if (!b(office, "preorder")) {
            throw new Fail(403, "preorder is not available in this office");
        }
        String contactId = p.get("contactId") != null ? p.get("contactId") : s(a, "selectedOwner");
        if (contactId != null) {
            contact(a, contactId);
        }
        int n = nextId++;
        String country = String.valueOf(COUNTRIES.indexOf(s(city(i(office, "city_id")), "country")) + 1);
        arr(a, "orders").add(obj("orderId", "ORD-" + n, "orderNumber", String.valueOf(n), "contactId", contactId, "officeId", s(office, "lk_guid"),
                "selected", new JsonArray(), "status", "DRAFT", "date", now(), "deadline", "", "visitId", "", "country", country));
        return obj("orderId", "ORD-" + n);
    }

    /**
     * Sets the order's tests to productIds (repeated and/or comma-joined, quotes ignored). Ids not
     * sold in the office and services no longer needed come back as deletedWithProduct, newly
     * required ones as addedWithProduct. confirmOrder=true turns the draft into a NEWORDER.
     */
    JsonObject validateOrder(Params p) {
        JsonObject a = account(p);
        JsonObject order = order(a, p.get("orderId"));
        if (!draft(order)) {
            throw new Fail(403, "order can't be changed");
        }
        JsonObject catalog = catalog(s(order, "officeId"));
        int city = i(office(s(order, "officeId")), "city_id");
        Map<String, String> before = new HashMap<>();
        for (JsonElement e : products(order)) {
            before.put(s(e.getAsJsonObject(), "productId"), s(e.getAsJsonObject(), "reason"));
        }
        Set<String> ids = new LinkedHashSet<>();
        for (String value : p.all("productIds")) {
            for (String id : value.split(",")) {
                ids.add(id.replace("'", "").trim());
            }
        }
        ids.remove("");
        JsonArray selected = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (String id : ids) {
            if (catalog.has(id)) {
                selected.add(testId(id));
            } else {
                deleted.add(obj("productId", id, "reason", "USER_SELECTED"));
            }
        }
        order.add("selected", selected);
        JsonArray products = products(order);
        JsonArray added = new JsonArray();
        Set<String> now = new HashSet<>();
        for (JsonElement e : products) {
            JsonObject pr = e.getAsJsonObject();
            now.add(s(pr, "productId"));
            if (!"USER_SELECTED".equals(s(pr, "reason")) && !before.containsKey(s(pr, "productId"))) {
                added.add(pr);
            }
        }
        for (String id : before.keySet()) {
            if (!now.contains(id) && !ids.contains(id) && !"USER_SELECTED".equals(before.get(id))) {
                deleted.add(product(testId(id), city, "SERVICE"));
            }
        }
        if ("true".equals(p.get("confirmOrder"))) {
            if (selected.size() == 0) {
                throw new Fail(403, "order is empty");
            }
            int days = 0;
            for (JsonElement e : selected) {
                days = Math.max(days, i(price(city, e.getAsInt()), "period"));
            }
            order.addProperty("status", "NEWORDER");
            order.addProperty("date", now());
            order.addProperty("deadline", LocalDate.now(ZoneOffset.UTC).plusDays(days).toString());
            order.addProperty("visitId", "V-" + s(order, "orderNumber"));
        }
        return obj("status", s(order, "status"), "products", products, "addedWithProduct", added, "deletedWithProduct", deleted,
                "price", total(products));
    }

    JsonObject changeOffice(Params p) {
        JsonObject a = account(p);
        JsonObject order = order(a, p.get("orderId"));
        JsonObject office = office(p.get("officeId"));
        if (!draft(order) || !b(office, "preorder")) {
            return status("error");
        }
        order.addProperty("officeId", s(office, "lk_guid"));
        return status("ok");
    }

    JsonObject addContact(Params p) {
        JsonObject a = account(p);
        JsonObject order = order(a, p.get("orderId"));
        order.addProperty("contactId", s(contact(a, p.get("contactId")), "contactId"));
        return status("ok");
    }

    /** The body of CreatePatientBody; errors are a string array under "error". */
    JsonObject createContact(Params p, JsonObject body) {
        JsonObject a = account(p);
        for (String key : new String[]{"lastname", "name", "birthdate"}) {
            if (empty(s(body, key))) {
                JsonArray error = new JsonArray();
                error.add(key + " can`t be empty");
                throw new Fail(422, error, key + " can`t be empty");
            }
        }
        String login = s(body, "login");
        boolean email = login != null && login.contains("@");
        String id = "c-" + (nextId++);
        arr(a, "contacts").add(obj("contactId", id, "owner", false, "firstname", s(body, "name"), "middlename", s(body, "middlename"),
                "surname", s(body, "lastname"), "birthdate", LocalDate.parse(s(body, "birthdate")).toString(),
                "gender", "FEMALE".equals(s(body, "gender")) ? 2 : 1, "email", email ? login : null,
                "phone", !email && !empty(login) ? norm(login) : null, "confirmed", true, "cityId", s(body, "cityId")));
        return obj("success", id);
    }

    JsonObject order(Params p) {
        JsonObject a = account(p);
        JsonObject order = order(a, p.get("orderId"));
        JsonObject c = orderContact(a, order);
        JsonArray products = products(order);
        return obj("orderId", s(order, "orderId"), "orderNumber", s(order, "orderNumber"), "officeId", s(order, "officeId"),
                "officeName", s(office(s(order, "officeId")), "name"), "price", total(products), "products", products,
                "statusOrderType", s(order, "status"), "shortContactInfo", obj("firstName", s(c, "firstname"), "lastName", s(c, "surname"),
                        "birthDate", fmt(s(c, "birthdate"), "dd.MM.yyyy"), "contactId", s(c, "contactId")));
    }

    /** The order's contact; an order created with no contact at all gets an empty one. */
    private static JsonObject orderContact(JsonObject a, JsonObject order) {
        return s(order, "contactId") == null ? new JsonObject() : contact(a, s(order, "contactId"));
    }

    /** OrderHistoryItems of the country asked (all when none), newest first. */
    JsonArray orders(Params p) {
        JsonObject a = account(p);
        List<JsonObject> l = list(a, "orders");
        l.sort((x, y) -> s(y, "date").compareTo(s(x, "date")));
        JsonArray out = new JsonArray();
        for (JsonObject o : l) {
            if (p.get("country") != null && !p.get("country").equals(s(o, "country"))) {
                continue;
            }
            JsonObject c = orderContact(a, o);
            out.add(obj("orderId", s(o, "orderId"), "userSurname", s(c, "surname"), "userFirstName", s(c, "firstname"),
                    "userMiddleName", s(c, "middlename"), "userBirthDate", fmt(s(c, "birthdate"), "dd.MM.yyyy"),
                    "orderDate", fmt(s(o, "date"), "dd.MM.yyyy HH:mm"), "deadline", fmt(s(o, "deadline"), "dd.MM.yyyy"),
                    "status", s(o, "status"), "price", total(products(o)), "country", s(o, "country"), "visitId", s(o, "visitId")));
        }
        return out;
    }

    JsonObject cancelOrder(Params p) {
        JsonObject order = order(account(p), p.get("orderId"));
        if (!CANCELABLE.contains(s(order, "status"))) {
            return status("error");
        }
        order.addProperty("status", "CANCELED");
        return status("ok");
    }

    JsonObject cancelDraft(Params p) {
        JsonObject a = account(p);
        JsonObject order = order(a, p.get("orderId"));
        if (!draft(order)) {
            return status("error");
        }
        arr(a, "orders").remove(order);
        return status("ok");
    }

    // ---- doctor visit requests and feedback

    /**
     * The body is key=value pairs joined by '&', values URL-encoded. The region comes in the Cookie
     * request header: GALLEZA_RU_REGION=<vnd id>.
     */
    JsonObject doctorRequest(String body, Headers headers) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String k = pair.substring(0, eq);
                String v = pair.substring(eq + 1);
                f.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        String cookie = String.valueOf(headers.getFirst("Cookie"));
        Matcher m = Pattern.compile("GALLEZA_RU_REGION=(\\d+)").matcher(cookie);
        JsonObject vnd = null;
        if (m.find()) {
            for (JsonObject v : list("vnd")) {
                if (String.valueOf(i(v, "id")).equals(m.group(1))) {
                    vnd = v;
                }
            }
        }
        if (vnd == null) {
            throw new Fail(403, "region not found");
        }
        Set<Integer> allowed = new HashSet<>();
        boolean hasTest = false;
        for (JsonElement e : vnd.getAsJsonArray("tests")) {
            allowed.add(e.getAsInt());
            JsonObject t = test(e.getAsInt());
            for (JsonElement adding : t.has("adding_services") ? t.getAsJsonArray("adding_services") : new JsonArray()) {
                allowed.add(adding.getAsInt());
            }
        }
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (e.getKey().startsWith("ORDER_ITEMS")) {
                int id = rev(e.getValue());
                if (!allowed.contains(id)) {
                    throw new Fail(403, "test " + e.getValue() + " is not available");
                }
                hasTest |= vnd.getAsJsonArray("tests").contains(new JsonPrimitive(id));
            }
        }
        if (!hasTest || empty(f.get("ORDER_PROP_7")) || empty(f.get("ORDER_PROP_22"))) {
            throw new Fail(403, "required fields are empty");
        }
        String id = String.valueOf(nextId++);
        f.put("GALLEZA_RU_REGION", m.group(1));
        f.put("id", id);
        doctorRequests.add(f);
        return obj("id", id, "status", "accepted");
    }

    String feedback(Params p) {
        feedback.add(p.flat());
        return "<h1>Спасибо! Ваш вопрос отправлен.</h1>";
    }

    // ---- Google Places / Geocoding over the address list

    private static String description(JsonObject ad) {
        return s(ad, "route") + ", " + s(ad, "house") + ", " + s(ad, "city") + ", " + s(ad, "country");
    }

    private static double[] latLng(String v) {
        try {
            String[] parts = v.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double distance(JsonObject ad, double[] to) {
        double dLat = ad.get("lat").getAsDouble() - to[0];
        double dLng = (ad.get("lng").getAsDouble() - to[1]) * Math.cos(Math.toRadians(to[0]));
        return dLat * dLat + dLng * dLng;
    }

    /** Addresses holding every word of the text (any case), nearest to "lat,lng" first. */
    private List<JsonObject> search(String text, String near) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject ad : list("addresses")) {
            boolean all = true;
            for (String word : String.valueOf(text == null ? "" : text).toLowerCase().split("[\\s,]+")) {
                all &= description(ad).toLowerCase().contains(word);
            }
            if (all) {
                l.add(ad);
            }
        }
        double[] to = near == null ? null : latLng(near);
        if (to != null) {
            l.sort((x, y) -> Double.compare(distance(x, to), distance(y, to)));
        }
        return l;
    }

    private static JsonObject component(String name, String... types) {
        JsonArray t = new JsonArray();
        for (String type : types) {
            t.add(type);
        }
        return obj("long_name", name, "short_name", name, "types", t);
    }

    private static JsonObject place(JsonObject ad, boolean details) {
        JsonArray terms = new JsonArray();
        for (String k : new String[]{"route", "house", "city", "country"}) {
            terms.add(obj("value", s(ad, k)));
        }
        JsonArray types = new JsonArray();
        types.add("street_address");
        types.add("geocode");
        JsonObject o = obj("description", description(ad), "place_id", s(ad, "id"), "terms", terms, "types", types);
        if (details) {
            JsonArray components = new JsonArray();
            components.add(component(s(ad, "house"), "street_number"));
            components.add(component(s(ad, "route"), "route"));
            components.add(component(s(ad, "city"), "locality", "political"));
            components.add(component(s(ad, "country"), "country", "political"));
            o.addProperty("name", s(ad, "route") + ", " + s(ad, "house"));
            o.addProperty("formatted_address", description(ad));
            o.addProperty("vicinity", s(ad, "route") + ", " + s(ad, "house") + ", " + s(ad, "city"));
            o.add("geometry", obj("location", obj("lat", ad.get("lat"), "lng", ad.get("lng")), "location_type", "ROOFTOP"));
            o.add("address_components", components);
        }
        return o;
    }

    private static String found(int n) {
        return n == 0 ? "ZERO_RESULTS" : "OK";
    }

    /**
     * The key parameter is never read here, whereas the Places web service answers REQUEST_DENIED
     * to a request without a valid key.
     */
    JsonObject autocomplete(Params p) {
        JsonArray l = new JsonArray();
        for (JsonObject ad : search(p.get("input"), p.get("location"))) {
            l.add(place(ad, false));
        }
        return obj("predictions", l, "status", found(l.size()));
    }

    JsonObject placeDetails(Params p) {
        for (JsonObject ad : list("addresses")) {
            if (s(ad, "id").equals(p.get("placeid"))) {
                return obj("result", place(ad, true), "status", "OK");
            }
        }
        return obj("status", "NOT_FOUND");
    }

    /** By "latlng": the five nearest addresses; by "address": the matching ones. */
    JsonObject geocode(Params p) {
        // No key is checked here either, unlike the Geocoding service, which refuses requests
        // without a valid key.
        List<JsonObject> l = p.get("latlng") != null ? search("", p.get("latlng")) : search(p.get("address"), null);
        JsonArray results = new JsonArray();
        for (JsonObject ad : l.subList(0, Math.min(5, l.size()))) {
            JsonObject o = place(ad, true);
            results.add(obj("formatted_address", s(o, "formatted_address"), "geometry", o.get("geometry"), "types", o.get("types"),
                    "address_components", o.get("address_components"), "place_id", s(ad, "id")));
        }
        return obj("results", results, "status", found(results.size()));
    }
}
