/*
 * Stand-in for the CRM's web server, which can't be had here: a small working replacement on the
 * JDK's HTTPS server, bound to port 443 of this machine (127.0.0.1, or the
 * loopback address that the property stub.ip names). It keeps accounts, users, contacts, companies, leads,
 * tasks, notes and links in memory, seeded from stubs/server/seed.json (in each seeded account the
 * records get ids in the order contacts, leads, tasks, notes, counting on from the account before),
 * and answers the calls that the app makes: the domains look-up, the account list for a login,
 * the account session with its cookie, the registration of a new account, accounts/current, the
 * list and set of contacts, companies, leads, tasks and notes, and contacts/links. Like a web
 * server's access log, it keeps the URL of each request.
 *
 * The app keeps its own URLs: the JVM that runs it is started with -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore (see pom.xml). This class writes that hosts file from the domains in
 * Constants and the accounts' subdomains, and makes that trust store, holding its self-signed
 * certificate, with keytool.
 */
package com.pelvetra.stubserver;

import com.pelvetra.amocrm.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrmServer {
    private static final String PASS = "changeit";
    private static final String[] STORES = {"contacts", "leads", "tasks", "notes"};
    private static final String[] NUMBERS = {"id", "element_id", "element_type", "status_id", "note_type", "status",
            "responsible_user_id", "linked_company_id", "date_create", "last_modified", "complete_till",
            "created_user_id", "deleted"};
    private static final String IP = System.getProperty("stub.ip", "127.0.0.1");
    private static CrmServer sInstance;

    private final HttpsServer mServer;
    private final File mSeed;
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<String, JSONObject> mAccounts = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<Long, JSONObject>>> mData = new LinkedHashMap<>();
    private final Map<String, String> mSessions = new LinkedHashMap<>();
    private final Map<String, Object> mAnswers = new LinkedHashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private JSONObject mTemplate;
    private long mNextId;

    /** Starts the server once in this JVM (and makes its trust store and hosts file), or returns it. */
    public static synchronized CrmServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new CrmServer(new File("stubs/server/seed.json"));
        }
        return sInstance;
    }

    private CrmServer(File seed) throws Exception {
        mSeed = seed;
        String storePath = System.getProperty("javax.net.ssl.trustStore", "target/stub/stub.jks");
        File store = new File(storePath);
        if (!store.exists()) {
            makeKeyStore(store);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        reset();
        mServer = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ctx));
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Forgets every change and loads the seed again. */
    public synchronized void reset() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(mSeed.toPath()), StandardCharsets.UTF_8));
        mUsers.clear();
        mAccounts.clear();
        mData.clear();
        mSessions.clear();
        mAnswers.clear();
        mRequests.clear();
        mTemplate = seed.getJSONObject("template");
        mNextId = 1;
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            u.put("id", i + 1);
            mUsers.put(u.getString("login").toLowerCase(Locale.US), u);
        }
        long now = now();
        JSONArray accounts = seed.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            Map<String, Map<Long, JSONObject>> data = newAccount(a);
            for (String store : STORES) {
                JSONArray rows = a.optJSONArray(store);
                for (int j = 0; rows != null && j < rows.length(); j++) {
                    JSONObject row = rows.getJSONObject(j);
                    row.put("id", mNextId++);
                    row.put("date_create", now - 3600);
                    row.put("last_modified", now - 3600);
                    if (store.equals("tasks")) {
                        row.put("complete_till", now + 86400);
                    }
                    data.get(store).put(row.getLong("id"), row);
                }
                a.remove(store);
            }
        }
        writeHosts();
    }

    /** The records of one store ("contacts" holds companies too) of the account with this subdomain. */
    public synchronized List<JSONObject> records(String subdomain, String store) {
        return new ArrayList<>(mData.get(accountBySubdomain(subdomain).optString("id")).get(store).values());
    }

    /** The URLs (path and query) of the requests since the seed was loaded, as a web server's access log keeps them. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Adds or replaces a record on the server's side, as another user of the account would. */
    public synchronized JSONObject put(String subdomain, String store, JSONObject row) throws JSONException {
        if (!row.has("id")) {
            row.put("id", mNextId++);
            row.put("date_create", now());
        }
        row.put("last_modified", now());
        mData.get(accountBySubdomain(subdomain).optString("id")).get(store).put(row.getLong("id"), row);
        return row;
    }

    /**
     * Makes one call, named by its path without "/private/api/v2/json/" (e.g. "leads/set",
     * "api/accounts/domains/"), answer this status code (an Integer) or this JSON body in place of
     * its own answer, or its own answer after this many milliseconds (a Long); null ends it. Until
     * the next reset.
     */
    public synchronized void answer(String call, Object answer) {
        mAnswers.put(call, answer);
    }

    private synchronized Object answer(HttpExchange ex) {
        return mAnswers.get(ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/(private/api/v2/json/)?", ""));
    }

    private Map<String, Map<Long, JSONObject>> newAccount(JSONObject a) throws JSONException {
        mAccounts.put(a.getString("id"), a);
        Map<String, Map<Long, JSONObject>> data = new LinkedHashMap<>();
        for (String store : STORES) {
            data.put(store, new LinkedHashMap<Long, JSONObject>());
        }
        mData.put(a.getString("id"), data);
        return data;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static List<String> baseDomains() {
        List<String> bases = new ArrayList<>();
        for (String url : new String[]{Constants.COM_BASE_URL, Constants.RU_BASE_URL}) {
            bases.add(URI.create(url).getHost().replaceFirst("^www\\.", ""));
        }
        return bases;
    }

    private static void makeKeyStore(File store) throws Exception {
        store.getAbsoluteFile().getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String base : baseDomains()) {
            san.append(san.length() > 4 ? "," : "").append("dns:*.").append(base).append(",dns:").append(base);
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-keystore", store.getPath(), "-storetype", "JKS", "-storepass", PASS, "-keypass", PASS,
                "-dname", "CN=stub", "-ext", san.toString()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    /** Maps the web hosts and each account's hosts to this machine. */
    private void writeHosts() throws IOException {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null) {
            return;
        }
        StringBuilder hosts = new StringBuilder();
        for (String base : baseDomains()) {
            hosts.append(IP).append(" www.").append(base).append('\n');
            for (JSONObject a : mAccounts.values()) {
                hosts.append(IP).append(' ').append(a.optString("subdomain")).append('.').append(base).append('\n');
            }
        }
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject accountBySubdomain(String subdomain) {
        for (JSONObject a : mAccounts.values()) {
            if (a.optString("subdomain").equals(subdomain)) {
                return a;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        Object canned = answer(ex);
        try {
            if (canned instanceof Long) {
                Thread.sleep((Long) canned);
            }
            synchronized (this) {
                Object answer = canned == null || canned instanceof Long ? route(ex) : canned;
                if (answer instanceof Integer) {
                    code = (Integer) answer;
                    body = "";
                } else {
                    body = answer.toString();
                }
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"response\":{\"error\":\"" + e + "\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex) throws Exception {
        mRequests.add(ex.getRequestURI().toString());
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String sub = host.substring(0, host.indexOf('.'));
        switch (path) {
            case "/api/accounts/domains/":
                return new JSONArray().put(new JSONObject().put("base_domain", host.substring(host.indexOf('.') + 1)));
            case "/account/api_auth.php":
                return login(params);
            case "/account/api_account_registration.php":
                return register(params);
            case "/private/api/auth.php":
                return session(ex, sub, params);
        }
        JSONObject account = accountBySubdomain(sub);
        if (account == null || !account.getString("id").equals(mSessions.get(cookie(ex)))) {
            return 401;
        }
        String prefix = "/private/api/v2/json/";
        if (!path.startsWith(prefix)) {
            return 404;
        }
        String call = path.substring(prefix.length());
        if (call.equals("accounts/current")) {
            return answer(new JSONObject().put("account", current(account)));
        }
        Map<String, Map<Long, JSONObject>> data = mData.get(account.getString("id"));
        long since = since(ex, account);
        switch (call) {
            case "contacts/list":
                return list(data.get("contacts"), "contacts", "contact", "type", params, since);
            case "company/list":
                return list(data.get("contacts"), "contacts", "company", "type", params, since);
            case "leads/list":
                return list(data.get("leads"), "leads", null, null, params, since);
            case "tasks/list":
                return list(data.get("tasks"), "tasks", null, null, params, since);
            case "notes/list":
                String type = params.get("type");
                String elementType = type == null ? null
                        : String.valueOf(1 + java.util.Arrays.asList("contact", "lead", "company", "task").indexOf(type));
                return list(data.get("notes"), "notes", elementType, "element_type", params, since);
            case "contacts/links":
                return list(links(data), "links", null, null, params, since);
            case "contacts/set":
                return set(data.get("contacts"), "contacts", "contact", params, account);
            case "company/set":
                return set(data.get("contacts"), "contacts", "company", params, account);
            case "leads/set":
                return set(data.get("leads"), "leads", null, params, account);
            case "tasks/set":
                return set(data.get("tasks"), "tasks", null, params, account);
            case "notes/set":
                return set(data.get("notes"), "notes", null, params, account);
        }
        return 404;
    }

    private static JSONObject answer(JSONObject response) throws JSONException {
        return new JSONObject().put("response", response.put("server_time", now()));
    }

    private JSONObject summary(JSONObject account) throws JSONException {
        JSONObject s = new JSONObject();
        for (String key : new String[]{"id", "name", "subdomain", "language", "timezone", "timezoneoffset", "currency",
                "date_pattern"}) {
            s.put(key, account.get(key));
        }
        return s;
    }

    private JSONObject user(String login, String password) {
        JSONObject u = login == null ? null : mUsers.get(login.toLowerCase(Locale.US));
        return u != null && u.optString("password").equals(password) ? u : null;
    }

    private Object login(Map<String, String> params) throws JSONException {
        JSONObject u = user(params.get("USER_LOGIN"), params.get("USER_PASSWORD"));
        if (u == null) {
            return answer(new JSONObject().put("error", "Wrong login or password"));
        }
        JSONArray accounts = new JSONArray();
        JSONArray ids = u.getJSONArray("accounts");
        for (int i = 0; i < ids.length(); i++) {
            accounts.put(summary(mAccounts.get(ids.getString(i))));
        }
        return answer(new JSONObject().put("accounts", accounts).put("user_api_key", UUID.randomUUID().toString()));
    }

    private Object session(HttpExchange ex, String sub, Map<String, String> params) throws JSONException {
        JSONObject u = user(params.get("USER_LOGIN"), params.get("USER_PASSWORD"));
        JSONObject account = accountBySubdomain(sub);
        if (u == null || account == null || !u.getJSONArray("accounts").toString().contains("\"" + account.getString("id") + "\"")) {
            return 401;
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, account.getString("id"));
        ex.getResponseHeaders().add("Set-Cookie", "session_id=" + token + "; path=/");
        return answer(new JSONObject().put("auth", true).put("accounts", new JSONArray().put(summary(account))));
    }

    private Object register(Map<String, String> params) throws Exception {
        String email = params.get("signup[data][user_name]");
        String name = params.get("signup[data][first_name]");
        JSONObject error = new JSONObject().put("user_name", JSONObject.NULL).put("password", JSONObject.NULL);
        if (email == null || !email.contains("@")) {
            return answer(new JSONObject().put("error", error.put("user_name", "Enter a valid e-mail")));
        }
        if (mUsers.containsKey(email.toLowerCase(Locale.US))) {
            return answer(new JSONObject().put("error", error.put("user_name", "This e-mail is already registered")));
        }
        String password = params.get("signup[data][password]");
        if (password == null) {
            password = UUID.randomUUID().toString().substring(0, 8);
        }
        String base = email.substring(0, email.indexOf('@')).toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        String sub = base.isEmpty() ? "account" : base;
        for (int i = 2; accountBySubdomain(sub) != null; i++) {
            sub = base + i;
        }
        String id = String.valueOf(1000 + mAccounts.size() + 1);
        JSONObject account = new JSONObject().put("id", id).put("name", name).put("subdomain", sub)
                .put("currency", "USD").put("date_pattern", "d.m.Y H:i").put("language", "en")
                .put("timezone", "UTC").put("timezoneoffset", "+00:00");
        newAccount(account);
        mUsers.put(email.toLowerCase(Locale.US), new JSONObject().put("login", email).put("password", password)
                .put("name", name).put("last_name", "").put("id", mUsers.size() + 1)
                .put("accounts", new JSONArray().put(id)));
        writeHosts();
        return answer(new JSONObject().put("accounts", new JSONArray().put(summary(account))));
    }

    private JSONObject current(JSONObject account) throws JSONException {
        JSONObject a = summary(account);
        JSONArray users = new JSONArray();
        for (JSONObject u : mUsers.values()) {
            if (u.getJSONArray("accounts").toString().contains("\"" + account.getString("id") + "\"")) {
                JSONObject out = new JSONObject().put("id", u.getInt("id")).put("login", u.getString("login").toLowerCase(Locale.US))
                        .put("name", u.getString("name")).put("last_name", u.optString("last_name")).put("group_id", 0);
                for (String right : new String[]{"contact", "company", "lead"}) {
                    for (String act : new String[]{"view", "add", "edit"}) {
                        out.put("rights_" + right + "_" + act, "A");
                    }
                }
                users.put(out);
            }
        }
        a.put("users", users);
        a.put("leads_statuses", mTemplate.get("leads_statuses"));
        a.put("task_types", mTemplate.get("task_types"));
        a.put("custom_fields", mTemplate.get("custom_fields"));
        return a;
    }

    private static Object list(Map<Long, JSONObject> rows, String key, String value, String field,
                               Map<String, String> params, long since) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        String id = params.get("id");
        for (JSONObject row : rows.values()) {
            if ((value == null || value.equals(row.optString(field)))
                    && (id == null || id.equals(row.optString("id")))
                    && row.optLong("last_modified") >= since) {
                out.add(row);
            }
        }
        out.sort((a, b) -> Long.compare(a.optLong("last_modified"), b.optLong("last_modified")));
        int offset = parseInt(params.get("limit_offset"), 0);
        int limit = parseInt(params.get("limit_rows"), 500);
        if (offset >= out.size()) {
            return 204;
        }
        return answer(new JSONObject().put(key, new JSONArray(out.subList(offset, Math.min(out.size(), offset + limit)))));
    }

    private static int parseInt(String s, int dflt) {
        return s == null || s.isEmpty() ? dflt : Integer.parseInt(s);
    }

    private static Map<Long, JSONObject> links(Map<String, Map<Long, JSONObject>> data) throws JSONException {
        Map<Long, JSONObject> links = new LinkedHashMap<>();
        long n = 0;
        for (JSONObject c : data.get("contacts").values()) {
            JSONArray leads = c.optJSONArray("linked_leads_id");
            for (int i = 0; leads != null && c.optInt("deleted") == 0 && i < leads.length(); i++) {
                links.put(n++, new JSONObject().put("contact_id", c.getLong("id")).put("lead_id", leads.getLong(i))
                        .put("last_modified", c.optLong("last_modified")));
            }
        }
        return links;
    }

    private Object set(Map<Long, JSONObject> rows, String key, String type, Map<String, String> params,
                       JSONObject account) throws JSONException {
        Map<String, Object> request = nest(params);
        Object entity = request.get("request") instanceof Map ? ((Map<?, ?>) request.get("request")).get(key) : null;
        JSONArray added = new JSONArray();
        if (!(entity instanceof Map)) {
            return answer(new JSONObject().put("error", "Empty request"));
        }
        for (Map.Entry<?, ?> action : ((Map<?, ?>) entity).entrySet()) {
            for (Map.Entry<?, ?> item : ((Map<?, ?>) action.getValue()).entrySet()) {
                JSONObject fields = record((Map<?, ?>) item.getValue(), account);
                JSONObject row = "update".equals(action.getKey()) ? rows.get(fields.optLong("id")) : null;
                if (row == null) {
                    row = new JSONObject();
                    fields.put("id", mNextId++);
                    if (!fields.has("date_create")) {
                        fields.put("date_create", now());
                    }
                    added.put(new JSONObject().put("id", fields.getLong("id")).put("request_id", Long.parseLong(item.getKey().toString())));
                }
                for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                    String k = it.next();
                    row.put(k, fields.get(k));
                }
                if (type != null) {
                    row.put("type", type);
                }
                row.put("last_modified", now());
                rows.put(row.getLong("id"), row);
            }
        }
        return answer(new JSONObject().put(key, new JSONObject().put("add", added).put("update", new JSONArray())));
    }

    /** Turns one record of a set request into the shape that the list calls return. */
    private JSONObject record(Map<?, ?> form, JSONObject account) throws JSONException {
        JSONObject row = new JSONObject();
        for (Map.Entry<?, ?> e : form.entrySet()) {
            String k = e.getKey().toString();
            Object v = e.getValue();
            if (k.equals("tags")) {
                JSONArray tags = new JSONArray();
                for (String name : v.toString().split(",")) {
                    if (!name.trim().isEmpty()) {
                        tags.put(new JSONObject().put("id", Math.abs(name.trim().hashCode())).put("name", name.trim()));
                    }
                }
                row.put(k, tags);
            } else if (k.equals("linked_leads_id")) {
                JSONArray ids = new JSONArray();
                if (v instanceof Map) {
                    for (Object id : ((Map<?, ?>) v).values()) {
                        ids.put(Long.parseLong(id.toString()));
                    }
                }
                row.put(k, ids);
            } else if (k.equals("custom_fields") && v instanceof Map) {
                JSONArray fields = new JSONArray();
                for (Object f : ((Map<?, ?>) v).values()) {
                    Map<?, ?> field = (Map<?, ?>) f;
                    JSONArray values = new JSONArray();
                    Object vals = field.get("values");
                    for (Object val : vals instanceof Map ? ((Map<?, ?>) vals).values() : new ArrayList<>()) {
                        values.put(val instanceof Map ? new JSONObject((Map<?, ?>) val) : new JSONObject().put("enum", val).put("value", val));
                    }
                    fields.put(new JSONObject().put("id", Long.parseLong(field.get("id").toString()))
                            .put("code", field.get("code") == null ? "" : field.get("code")).put("values", values));
                }
                row.put(k, fields);
            } else if (java.util.Arrays.asList(NUMBERS).contains(k) && v.toString().matches("-?\\d+")) {
                row.put(k, Long.parseLong(v.toString()));
            } else {
                row.put(k, v);
            }
        }
        return row;
    }

    /** request[a][b][0]=x pairs as nested maps. */
    private static Map<String, Object> nest(Map<String, String> params) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String[] parts = e.getKey().replace("]", "").split("\\[");
            Map<String, Object> node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(parts[i], next);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) next;
                node = child;
            }
            node.put(parts[parts.length - 1], e.getValue());
        }
        return root;
    }

    private long since(HttpExchange ex, JSONObject account) {
        String header = ex.getRequestHeaders().getFirst("if-modified-since");
        if (header == null || header.isEmpty()) {
            return 0;
        }
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT" + account.optString("timezoneoffset", "+00:00")));
        try {
            return f.parse(header).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv[0].equals("session_id") && kv.length == 2) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
