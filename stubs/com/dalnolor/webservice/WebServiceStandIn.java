/*
 * Serves the control-panel API from in-memory accounts on a loopback HTTP server that start()
 * opens on a free port. handle splits the raw query into decoded parameters and, holding the
 * object's lock, sends paths ending in ".php" to updateCheck and everything else to answer. answer
 * keys each call on the first two path segments. It gives any reply set with setAnswer, then the
 * public sign-in and register calls, then api/checkUrl (with or without a known account), then the
 * calls that need the account named by the "ak" parameter. Replies use status 200, and failures go
 * in the body as an "error" object with a message and a code.
 */
package com.dalnolor.webservice;

import com.dalnolor.kpsbcontrolpanel.WebHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own web service (the control-panel API that WebHelper and KPSBServerUtils
 * call, and the update check of CommunicationManager): a small HTTP server on the loopback
 * address. It keeps accounts (email, MD5 password, api key), devices, the filter rule, blocked
 * categories, white and black lists, keywords and favourites in memory and answers from them.
 * Licence requests are always refused. The README lists its paths.
 */
public class WebServiceStandIn {

    /** The category catalogue: id, name, description, blocked for a new account, words of its hosts. */
    private static final String[][] CATEGORIES = {
            {"1", "Adult", "Pornography and adult content", "1", "adult porn xxx"},
            {"2", "Gambling", "Betting, casinos and lotteries", "1", "casino bet poker lottery"},
            {"3", "Violence", "Weapons, violence and hate", "1", "weapon gun violence"},
            {"4", "Social networks", "Social networks and chat", "0", "social chat facebook twitter"},
            {"5", "Games", "Online games", "0", "game"},
    };
    private static final String[] RULES = {"bb", "aw", "amw", "bmb"};

    private static class Account {
        String id, email, md5, ak, rule = "bb";
        final Map<String, String> disallowed = new HashMap<>();
        final List<JSONObject> whitelist = new ArrayList<>(), blacklist = new ArrayList<>(),
                keywords = new ArrayList<>(), favorites = new ArrayList<>(), devices = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private int latestVersion;
    private final Map<String, JSONObject> answers = new HashMap<>();

    private WebServiceStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts a stand-in on a free loopback port. */
    public static WebServiceStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        WebServiceStandIn standIn = new WebServiceStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /** The base URL the app's server setting is pointed at. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The newest app version: the update check offers an update to older versions. */
    public synchronized void setLatestVersion(int version) {
        latestVersion = version;
    }

    /** Test code: answers the call (as "api/getRule") with this JSON object from now on. */
    public synchronized void setAnswer(String call, JSONObject answer) {
        answers.put(call, answer);
    }

    /** Creates an account as the register path does and returns its api key (null if the email is taken). */
    public synchronized String register(String email, String md5) {
        if (find(email) != null) {
            return null;
        }
        Account a = new Account();
        a.id = String.valueOf(accounts.size() + 1);
        a.email = email;
        a.md5 = md5;
        a.ak = UUID.randomUUID().toString().replace("-", "");
        for (String[] c : CATEGORIES) {
            a.disallowed.put(c[0], c[3]);
        }
        accounts.put(a.ak, a);
        return a.ak;
    }

    private Account find(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String body;
        synchronized (this) {
            body = path.endsWith(".php") ? updateCheck(q) : answer(path.split("/"), q).toJSONString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".php") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String updateCheck(Map<String, String> q) {
        int current;
        try {
            current = Integer.parseInt(q.get("current_version"));
        } catch (Exception e) {
            current = 0;
        }
        return "displayUpgradePrompt=" + ("UpdateCheck".equals(q.get("operation")) && current < latestVersion);
    }

    private JSONObject answer(String[] path, Map<String, String> q) {
        String call = path.length > 1 ? path[0] + "/" + path[1] : path[0];
        if (answers.containsKey(call)) {
            return answers.get(call);
        }
        switch (call) {
            case "public_api/getKey": {
                Account a = find(value(q, "l"));
                if (a == null || a.md5.isEmpty() || !a.md5.equalsIgnoreCase(value(q, "p"))) {
                    return error("The email address or password is incorrect", "403");
                }
                return withLicence(result("ak", a.ak));
            }
            case "public_api/getToken": {
                // The sign-in service's ID token is not checked: that service is a stand-in too.
                String email = value(q, "l");
                if (!email.contains("@") || value(q, "token").isEmpty()) {
                    return error("Sign in again", "401");
                }
                register(email, "");
                return withLicence(result("ak", find(email).ak));
            }
            case "public_api/register": {
                String email = value(q, "l");
                if (!email.contains("@") || value(q, "p").length() < 6) {
                    return error("Enter a valid email address and a password of at least 6 characters", "400");
                }
                String ak = register(email, WebHelper.MD5(value(q, "p")));
                return ak == null ? error("An account with this email address already exists", "409")
                        : withLicence(result("ak", ak));
            }
            case "public_api/remind":
                return find(value(q, "email")) == null ? error("No account uses this email address", "404")
                        : result("message", "A password reminder has been sent to " + value(q, "email"));
            default:
                break;
        }
        Account a = accounts.get(value(q, "ak"));
        if (call.equals("api/checkUrl")) {
            return checkUrl(a, value(q, "url"));
        }
        if (a == null) {
            return error("Your session has expired, please log in again", "401");
        }
        switch (call) {
            case "api/connectDevice":
                removeByField(a.devices, "deviceID", value(q, "id"));
                a.devices.add(object("deviceID", value(q, "id"), "deviceName", value(q, "name"), "deviceOS", value(q, "os")));
                return result("success", "true");
            case "api/disconnectDevice":
                return removeByField(a.devices, "deviceID", value(q, "id")) ? result("success", "true")
                        : error("This device is not connected", "404");
            case "api/getDevices":
                return result("devices", array(a.devices));
            case "api/getRule":
                return result("rule", a.rule);
            case "api/setRule": {
                String rule = path.length > 2 ? path[2] : "";
                if (!java.util.Arrays.asList(RULES).contains(rule)) {
                    return error("Unknown filter rule", "400");
                }
                a.rule = rule;
                return result("success", "true");
            }
            case "api/getCategories": {
                JSONArray list = new JSONArray();
                for (String[] c : CATEGORIES) {
                    list.add(object("categoryID", c[0], "categoryName", c[1], "categoryDescription", c[2],
                            "accountID", a.id, "disallowed", a.disallowed.get(c[0])));
                }
                return result("categories", list);
            }
            case "api/setCategory":
                if (!a.disallowed.containsKey(value(q, "category"))) {
                    return error("Unknown category", "404");
                }
                a.disallowed.put(value(q, "category"), "block".equals(value(q, "action")) ? "1" : "0");
                return result("success", "true");
            case "api/getWhitelist":
                return result("whitelist", array(a.whitelist));
            case "api/getBlacklist":
                return result("blacklist", array(a.blacklist));
            case "api/addDomain": {
                boolean white = path.length > 2 && path[2].equals("whitelist");
                String url = value(q, "url").trim();
                String domain = domain(url);
                if (domain.isEmpty()) {
                    return error("Enter a valid address", "400");
                }
                removeByField(a.whitelist, "url", url);
                removeByField(a.blacklist, "url", url);
                removeByField(white ? a.blacklist : a.whitelist, "domain", domain);
                JSONObject item = object("accountID", a.id, "domain", domain, "url", url, "dateAdded", now(),
                        "allowed", white ? "1" : "0");
                (white ? a.whitelist : a.blacklist).add(item);
                return result(item);
            }
            case "api/removeDomain":
                return removeByField(a.whitelist, "url", value(q, "url")) | removeByField(a.blacklist, "url", value(q, "url"))
                        ? result("success", "true") : error("This address is not on your lists", "404");
            case "api/getKeywords":
                return result("keywords", array(a.keywords));
            case "api/addKeyword": {
                String keyword = value(q, "keyword").trim().toLowerCase();
                if (keyword.isEmpty()) {
                    return error("Enter a keyword", "400");
                }
                removeByField(a.keywords, "keyword", keyword);
                JSONObject item = object("keyword", keyword, "allowed", "0", "dateAdded", now());
                a.keywords.add(item);
                return result(item);
            }
            case "api/removeKeyword":
                return removeByField(a.keywords, "keyword", value(q, "keyword").toLowerCase())
                        ? result("success", "true") : error("This keyword is not blocked", "404");
            case "api/changePassword":
                if (!a.md5.equalsIgnoreCase(value(q, "old_hashed"))) {
                    return error("The old password is incorrect", "403");
                }
                a.md5 = value(q, "new_hashed");
                return result("message", "Your password has been changed");
            case "public_api/getFavorites":
                return result("favorites", array(a.favorites));
            case "public_api/addFavorite":
                removeByField(a.favorites, "favUrl", value(q, "url"));
                a.favorites.add(object("favUrl", value(q, "url"), "favName", value(q, "title"), "favDescription",
                        value(q, "title"), "favDateAdded", now(), "favSortIndex", value(q, "sortIndex")));
                return result("success", "true");
            case "public_api/removeFavorite":
                return removeByField(a.favorites, "favUrl", value(q, "url")) ? result("success", "true")
                        : error("This favourite does not exist", "404");
            case "api/getLicense":
            case "api/applyVoucher":
            case "api/updateLicense":
                return error("No licence is available for this account", "402");
            default:
                return error("Unknown request " + call, "404");
        }
    }

    /** The URL check: lists first, then keywords, then the rule and the blocked categories. */
    private JSONObject checkUrl(Account a, String url) {
        String host = domain(url);
        String lower = url.toLowerCase();
        String verdict = null;
        String rule = a == null ? "bb" : a.rule;
        if (a != null) {
            verdict = listed(a.whitelist, host) ? "allow" : listed(a.blacklist, host) ? "deny" : null;
            for (JSONObject k : a.keywords) {
                if (verdict == null && lower.contains(k.get("keyword").toString())) {
                    verdict = "deny";
                }
            }
        }
        if (verdict == null) {
            boolean blocked = false;
            for (String[] c : CATEGORIES) {
                String disallowed = a == null ? c[3] : a.disallowed.get(c[0]);
                for (String word : c[4].split(" ")) {
                    blocked |= "1".equals(disallowed) && host.contains(word);
                }
            }
            // aw allows the white list only; the other rules block the listed and categorised hosts.
            verdict = rule.equals("aw") || blocked ? "deny" : "allow";
        }
        return result(object("verdict", verdict, "license", -1));
    }

    private static boolean listed(List<JSONObject> list, String host) {
        for (JSONObject item : list) {
            String d = item.get("domain").toString();
            if (host.equals(d) || host.endsWith("." + d) || (d.startsWith("*.") && host.endsWith(d.substring(1)))) {
                return true;
            }
        }
        return false;
    }

    private static String domain(String url) {
        String d = url.toLowerCase().replaceFirst("^[a-z]+://", "");
        d = d.split("[/?#:]", 2)[0];
        return d.startsWith("www.") ? d.substring(4) : d;
    }

    private static boolean removeByField(List<JSONObject> list, String field, String value) {
        return list.removeIf(o -> value.equals(o.get(field)));
    }

    private static String value(Map<String, String> q, String key) {
        return q.containsKey(key) ? q.get(key) : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @SuppressWarnings("unchecked")
    private static JSONObject object(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray array(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        array.addAll(list);
        return array;
    }

    private static JSONObject result(String key, Object value) {
        return result(object(key, value));
    }

    private static JSONObject result(JSONObject value) {
        return object("result", value);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject withLicence(JSONObject answer) {
        answer.put("license", -1);
        return answer;
    }

    private static JSONObject error(String message, String code) {
        return object("error", object("message", message, "code", code));
    }
}
