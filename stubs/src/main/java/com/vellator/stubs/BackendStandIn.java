/*
 * Part of the stand-in for the hosted back end (not the real service): a small in-memory server on
 * 127.0.0.1 that answers what the library sends, for tests and the example. REST lives in Rest,
 * the query engine in Query, socket.io in Realtime; this class holds the state and the Java API.
 */
package com.vellator.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class BackendStandIn {
    public static final String USERS = "built_io_application_user";
    public static final String ENTITY_ID = "standin-idp";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One class: its definition, live objects (in creation order) and tombstones. */
    static final class Cls {
        String uid, title, lastActivity;
        List<Map<String, Object>> schema = new ArrayList<>();
        final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> tombstones = new LinkedHashMap<>();
    }

    static final class Upload {
        Map<String, Object> meta;
        byte[] bytes;
    }

    final Map<String, Cls> classes = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // access token -> user uid
    private final Map<String, String> ssoTokens = new HashMap<>();  // one-time token -> email
    private final List<Map<String, Object>> analytics = new ArrayList<>();
    final Map<String, Map<String, Object>> presence = new HashMap<>(); // user uid -> presence
    private final Map<String, Function<Map<String, Object>, Object>> functions = new HashMap<>();
    private long lastMillis;
    private int restPort, realtimePort;
    private Rest rest;
    private Realtime realtime;

    public BackendStandIn(int restPort, int realtimePort) {
        this.restPort = restPort;
        this.realtimePort = realtimePort;
        List<Map<String, Object>> userSchema = new ArrayList<>();
        for (String f : new String[] {"email", "username", "first_name", "last_name"}) userSchema.add(field(f, "text"));
        putClass(USERS, "Application User", userSchema);
        putClass("built_io_application_user_role", "Application User Role", null);
        functions.put("echo", body -> body);
        functions.put("sum", body -> {
            double s = sum(body);
            return Map.of("sum", s == Math.rint(s) && Math.abs(s) < 1e15 ? (Object) (long) s : (Object) s);
        });
    }

    public synchronized void start() throws IOException {
        rest = new Rest(this);
        restPort = rest.start(restPort);
        realtime = new Realtime(this);
        realtimePort = realtime.start(realtimePort);
    }

    public void stop() {
        Rest r;
        Realtime rt;
        synchronized (this) {
            r = rest;
            rt = realtime;
            rest = null;
            realtime = null;
        }
        if (r != null) r.stop();
        if (rt != null) rt.stop();
    }

    public synchronized int restPort() { return restPort; }

    public synchronized int realtimePort() { return realtimePort; }

    public static void main(String[] args) throws Exception {
        int rp = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.rest.port", "8080"));
        int wp = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("standin.realtime.port", "8081"));
        String seed = args.length > 2 ? args[2] : System.getProperty("standin.seed");
        BackendStandIn s = new BackendStandIn(rp, wp);
        if (seed != null && !seed.isEmpty()) {
            s.loadSeed(Files.readString(Path.of(seed), StandardCharsets.UTF_8));
        } else {
            try (InputStream in = BackendStandIn.class.getResourceAsStream("/seed.json")) {
                if (in != null) s.loadSeed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in REST on 127.0.0.1:" + s.restPort() + ", realtime on 127.0.0.1:" + s.realtimePort());
        Thread.currentThread().join();
    }

    /** Loads {"classes":[{uid,title,schema,objects}],"users":[{email,username,first_name,last_name}]}. */
    @SuppressWarnings("unchecked")
    public synchronized void loadSeed(String json) {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(json);
        for (Object o : list(seed.get("classes"))) {
            Map<String, Object> c = (Map<String, Object>) o;
            String uid = (String) c.get("uid");
            putClass(uid, (String) Objects.requireNonNullElse(c.get("title"), uid), (List<Map<String, Object>>) (List<?>) list(c.get("schema")));
            for (Object obj : list(c.get("objects"))) create(uid, (Map<String, Object>) obj, true);
        }
        for (Object u : list(seed.get("users"))) create(USERS, (Map<String, Object>) u, true);
    }

    // ---------------------------------------------------------------- Java API for tests

    public synchronized void putClass(String uid, String title, List<Map<String, Object>> schema) {
        Cls c = classes.get(uid);
        if (c == null) {
            c = new Cls();
            c.uid = uid;
            c.lastActivity = now();
            classes.put(uid, c);
        }
        c.title = title;
        c.schema = schema == null ? new ArrayList<>() : Json.copy(schema);
    }

    public Map<String, Object> createObject(String classUid, Map<String, Object> fields) {
        return create(classUid, fields, false);
    }

    public synchronized Map<String, Object> updateObject(String classUid, String uid, Map<String, Object> fields) {
        Cls c = classes.get(classUid);
        Map<String, Object> o = c == null ? null : c.objects.get(uid);
        if (o == null) throw new IllegalArgumentException("Object not found: " + classUid + "/" + uid);
        Map<String, Object> old = Json.copy(o);
        fields.forEach((k, v) -> {
            if (!List.of("uid", "created_at", "updated_at", "_version").contains(k)) o.put(k, Json.copy(v));
        });
        long version = ((Number) o.get("_version")).longValue() + 1;
        o.put("_version", version);
        o.put("updated_at", c.lastActivity = now());
        Map<String, Object> ev = event(classUid, uid, patch(old, o));
        ev.put("version", version);
        emit(classUid, "update", ev);
        return Json.copy(o);
    }

    public synchronized void deleteObject(String classUid, String uid) {
        Cls c = classes.get(classUid);
        Map<String, Object> o = c == null ? null : c.objects.remove(uid);
        if (o == null) throw new IllegalArgumentException("Object not found: " + classUid + "/" + uid);
        Map<String, Object> tomb = Json.copy(o);
        tomb.put("deleted_at", c.lastActivity = now());
        c.tombstones.put(uid, tomb);
        emit(classUid, "delete", event(classUid, uid, Json.copy(o)));
    }

    public Map<String, Object> addUser(String email, String username, String firstName, String lastName) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("email", email);
        u.put("username", username);
        u.put("first_name", firstName);
        u.put("last_name", lastName);
        return createObject(USERS, u);
    }

    /** A one-time token as the fake identity provider would hand it to the app. */
    public synchronized String issueSsoToken(String email) {
        String t = randomHex(24);
        ssoTokens.put(t, email);
        return t;
    }

    /** Signs the user of this e-mail in, as single sign-on does; answers the user with its access_token. */
    public Map<String, Object> login(String email) { return ssoLogin(ENTITY_ID, issueSsoToken(email)); }

    public synchronized List<Map<String, Object>> analyticsBatches() { return Json.copy(analytics); }

    public synchronized List<Map<String, Object>> uploads() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Upload u : uploads.values()) l.add(Json.copy(u.meta));
        return l;
    }

    /** Registers (or replaces) a cloud function; the answer must be JSON-like (a Map for an object). */
    public synchronized void putFunction(String name, Function<Map<String, Object>, Object> fn) { functions.put(name, fn); }

    // ---------------------------------------------------------------- state used by Rest / Realtime

    synchronized Map<String, Object> create(String classUid, Map<String, Object> fields, boolean keepUid) {
        Cls c = classes.get(classUid);
        if (c == null) {
            putClass(classUid, classUid, null);
            c = classes.get(classUid);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        Object given = fields.get("uid");
        String uid = keepUid && given instanceof String g && !g.isEmpty() ? g : "blt" + randomHex(8);
        o.put("uid", uid);
        fields.forEach((k, v) -> o.put(k, Json.copy(v)));
        o.put("uid", uid);
        String t = now();
        o.put("created_at", t);
        o.put("updated_at", t);
        o.put("_version", 1L);
        o.putIfAbsent("published", true);
        o.putIfAbsent("tags", new ArrayList<>());
        o.putIfAbsent("ACL", new LinkedHashMap<>());
        c.objects.put(uid, o);
        c.lastActivity = t;
        emit(classUid, "create", event(classUid, uid, Json.copy(o)));
        return Json.copy(o);
    }

    synchronized Object callFunction(String name, Map<String, Object> body) {
        Function<Map<String, Object>, Object> f = functions.get(name);
        return f == null ? null : f.apply(body);
    }

    synchronized boolean isSession(String token) { return sessions.containsKey(token); }

    synchronized String userOf(String token) { return token == null ? null : sessions.get(token); }

    synchronized void addAnalytics(Map<String, Object> headers, Object body) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("headers", headers);
        b.put("body", body);
        analytics.add(b);
    }

    /** Exchanges a one-time SSO token for a logged-in user, or null when it is not valid. */
    synchronized Map<String, Object> ssoLogin(Object entityId, Object token) {
        if (!ENTITY_ID.equals(entityId) || !(token instanceof String) || !ssoTokens.containsKey(token)) return null;
        String email = ssoTokens.remove(token);
        Map<String, Object> user = null;
        for (Map<String, Object> u : classes.get(USERS).objects.values()) if (email.equals(u.get("email"))) user = u;
        if (user == null) {
            String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            user = addUser(email, name, name, "");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[] {"uid", "email", "username", "first_name", "last_name"}) r.put(k, user.get(k));
        r.put("tags", Json.copy(Objects.requireNonNullElse(user.get("tags"), new ArrayList<>())));
        String access = randomHex(24);
        sessions.put(access, (String) user.get("uid"));
        r.put("authtoken", access);
        r.put("access_token", access);
        r.put("refresh_token", randomHex(24));
        r.put("_version", user.get("_version"));
        r.put("created_at", user.get("created_at"));
        r.put("updated_at", user.get("updated_at"));
        r.put("app_user_object_uid", user.get("uid"));
        return r;
    }

    /** Stores a new upload (uid null) or replaces parts of an existing one; null if uid is unknown. */
    synchronized Map<String, Object> putUpload(String uid, String filename, String type, byte[] data, Object tags, Object acl) {
        Upload u;
        String t = now();
        if (uid == null) {
            u = new Upload();
            u.meta = new LinkedHashMap<>();
            u.meta.put("uid", uid = "blt" + randomHex(8));
            u.meta.put("created_at", t);
            u.meta.put("tags", new ArrayList<>());
            u.meta.put("ACL", new LinkedHashMap<>());
            uploads.put(uid, u);
        } else if ((u = uploads.get(uid)) == null) return null;
        if (data != null) {
            u.bytes = data;
            u.meta.put("filename", filename);
            u.meta.put("content_type", type);
            u.meta.put("file_size", String.valueOf(data.length));
            u.meta.put("url", "http://127.0.0.1:" + restPort + "/files/" + uid + "/" + filename);
        }
        if (tags != null) u.meta.put("tags", Json.copy(tags));
        if (acl != null) u.meta.put("ACL", Json.copy(acl));
        u.meta.put("updated_at", t);
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[] {"uid", "filename", "content_type", "file_size", "url", "tags", "ACL", "created_at", "updated_at"})
            m.put(k, Json.copy(u.meta.get(k)));
        u.meta = m;
        return Json.copy(m);
    }

    /** Strictly increasing ISO-8601 UTC time stamp. */
    synchronized String now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return ISO.format(Instant.ofEpochMilli(lastMillis));
    }

    // ---------------------------------------------------------------- helpers

    private void emit(String classUid, String name, Map<String, Object> payload) {
        if (realtime != null) realtime.emit("built." + classUid, name, payload);
    }

    private Map<String, Object> event(String classUid, String uid, Object resource) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("channel", "built." + classUid);
        e.put("classuid", classUid);
        e.put("objectuid", uid);
        e.put("ts", ISO.format(Instant.ofEpochMilli(lastMillis)));
        e.put("resource", resource);
        return e;
    }

    /** RFC 6902 patch over top-level fields that turns a into b. */
    static List<Map<String, Object>> patch(Map<String, Object> a, Map<String, Object> b) {
        List<Map<String, Object>> ops = new ArrayList<>();
        b.forEach((k, v) -> {
            if (!a.containsKey(k)) ops.add(op("add", k, v));
            else if (!Objects.equals(a.get(k), v)) ops.add(op("replace", k, v));
        });
        for (String k : a.keySet()) if (!b.containsKey(k)) ops.add(op("remove", k, null));
        return ops;
    }

    private static Map<String, Object> op(String op, String field, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("op", op);
        m.put("path", "/" + field.replace("~", "~0").replace("/", "~1"));
        if (!op.equals("remove")) m.put("value", Json.copy(value));
        return m;
    }

    static Map<String, Object> field(String uid, String type) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("uid", uid);
        f.put("display_name", Character.toUpperCase(uid.charAt(0)) + uid.substring(1).replace('_', ' '));
        f.put("data_type", type);
        f.put("mandatory", false);
        f.put("multiple", false);
        return f;
    }

    private static double sum(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        double s = 0;
        if (v instanceof Map<?, ?> m) for (Object x : m.values()) s += sum(x);
        if (v instanceof Collection<?> c) for (Object x : c) s += sum(x);
        return s;
    }

    static List<Object> list(Object o) {
        return o instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
