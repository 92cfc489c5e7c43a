/*
 * Part of the stand-in for the hosted back end (not the real service): the REST side on the JDK
 * HttpServer. Parses JSON / multipart bodies, applies the "_method" override, checks sessions and
 * routes to the in-memory state of BackendStandIn.
 */
package com.vellator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rest implements HttpHandler {
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private final BackendStandIn st;
    private HttpServer server;
    private ExecutorService pool;

    Rest(BackendStandIn st) { this.st = st; }

    int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** An error answer: status, message and the "errors" object. */
    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> errors;

        Fail(int status, String message, Map<String, Object> errors) {
            super(message);
            this.status = status;
            this.errors = errors == null ? new LinkedHashMap<>() : errors;
        }
    }

    static final class Part {
        String name, filename, contentType;
        byte[] data;

        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** One parsed request. */
    static final class Req {
        String verb, method;
        String[] seg;
        Map<String, Object> headers = new LinkedHashMap<>();
        Map<String, Object> query = new LinkedHashMap<>();
        Object body;
        Map<String, Part> parts = new LinkedHashMap<>();

        Map<String, Object> bodyMap() { return body instanceof Map<?, ?> m ? Query.cast(m) : new LinkedHashMap<>(); }

        /** Query-string parameters merged with the body's (the body wins). */
        Map<String, Object> params() {
            Map<String, Object> p = new LinkedHashMap<>(query);
            p.putAll(bodyMap());
            for (Part part : parts.values()) if (part.filename == null) p.put(part.name, decode(part.text()));
            return p;
        }
    }

    /** A non-JSON answer (file bytes). */
    private record Raw(byte[] bytes, String type, String filename) {}

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Req r = new Req();
        r.verb = r.method = ex.getRequestMethod().toUpperCase();
        int status = 200;
        Object answer;
        try {
            parse(ex, r);
            Object out = route(r);
            if (out instanceof Object[] pair) {
                status = (Integer) pair[0];
                out = pair[1];
            }
            answer = out;
        } catch (Fail f) {
            status = f.status;
            answer = error(f.status, f.getMessage(), f.errors);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error(500, "Internal error: " + e, null);
        }
        byte[] bytes;
        if (answer instanceof Raw raw) {
            bytes = raw.bytes;
            ex.getResponseHeaders().set("Content-Type", raw.type);
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + raw.filename + "\"");
        } else {
            bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        System.out.println("REST " + r.verb + (r.method.equals(r.verb) ? "" : "(" + r.method + ")") + " " + path + " " + status);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Map<String, Object> error(int status, String message, Map<String, Object> errors) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("error_message", message);
        e.put("error_code", status);
        e.put("errors", errors == null ? new LinkedHashMap<>() : errors);
        return e;
    }

    private static Fail notFound(String what) { return new Fail(404, what, null); }

    private void parse(HttpExchange ex, Req r) throws IOException {
        String[] raw = ex.getRequestURI().getRawPath().split("/");
        List<String> seg = new ArrayList<>();
        for (String s : raw) if (!s.isEmpty()) seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
        r.seg = seg.toArray(new String[0]);
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                r.query.put(k, decode(eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8)));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = (String) r.headers.getOrDefault("content-type", "");
        boolean multipart = ct.toLowerCase().startsWith("multipart/form-data") || (body.length > 2 && body[0] == '-' && body[1] == '-');
        if (multipart) {
            r.parts = multipart(body, ct);
            Part m = r.parts.get("_method");
            if (m != null) r.method = m.text().trim().toUpperCase();
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            if (!text.isBlank()) {
                try {
                    r.body = Json.parse(text);
                } catch (IllegalArgumentException e) {
                    throw new Fail(400, "Invalid JSON body.", new LinkedHashMap<>(Map.of("body", e.getMessage())));
                }
            }
            if (r.bodyMap().get("_method") instanceof String m && !m.isBlank()) r.method = m.trim().toUpperCase();
        }
    }

    /** A query-string or form value: decoded JSON when it parses as JSON, else the string. */
    static Object decode(String v) {
        try {
            return Json.parse(v);
        } catch (RuntimeException e) {
            return v;
        }
    }

    private Object route(Req r) {
        String[] s = r.seg;
        String m = r.method;
        if (s.length >= 2 && s[0].equals("files")) return file(s[1]);
        for (String h : new String[] {"access_token", "authtoken"}) {
            Object t = r.headers.get(h);
            if (t instanceof String tok && !tok.isEmpty() && !st.isSession(tok)) throw new Fail(401, "Invalid access token.", null);
        }
        if (s.length < 2) throw notFound("Route not found.");
        String[] p = Arrays.copyOfRange(s, 1, s.length);
        int n = p.length;
        switch (p[0]) {
            case "functions":
                if (n == 2 && m.equals("POST")) {
                    Object out = st.callFunction(p[1], r.bodyMap());
                    if (out == null) throw new Fail(404, "Function not found.", new LinkedHashMap<>(Map.of("function", p[1])));
                    return out;
                }
                break;
            case "extensions":
                if (n >= 3 && p[2].equals("functions")) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("method", m);
                    out.put("key", p[1]);
                    out.put("path", "/" + String.join("/", Arrays.copyOfRange(p, 3, n)));
                    out.put("parameters", r.query);
                    out.put("headers", r.headers);
                    out.put("body", r.body == null ? new LinkedHashMap<>() : r.body);
                    return out;
                }
                break;
            case "classes":
                if (m.equals("GET") || (n == 3 && m.equals("POST")) || (n == 4 && m.equals("PUT"))) return classes(p, r);
                break;
            case "uploads":
                return uploads(p, r);
            case "application":
                if (n == 3 && p[1].equals("users") && p[2].equals("sso") && m.equals("GET")) {
                    Map<String, Object> set = new LinkedHashMap<>();
                    set.put("entity_id", BackendStandIn.ENTITY_ID);
                    set.put("success_redirect", "http://127.0.0.1:" + st.restPort() + "/sso/success");
                    set.put("failure_redirect", "http://127.0.0.1:" + st.restPort() + "/sso/failure");
                    return Map.of("settings", set);
                }
                if (n == 4 && p[1].equals("users") && p[2].equals("sso") && p[3].equals("token") && m.equals("POST")) {
                    Map<String, Object> b = r.params();
                    Map<String, Object> user = st.ssoLogin(b.get("entity_id"), b.get("sso_token"));
                    if (user == null) throw new Fail(401, "Invalid SSO token.", null);
                    return Map.of("application_user", user);
                }
                break;
            case "events":
                if (n == 2 && p[1].equals("trigger") && m.equals("POST")) {
                    st.addAnalytics(r.headers, r.body == null ? new LinkedHashMap<>() : r.body);
                    return Map.of("notice", "Events received.");
                }
                break;
            default:
        }
        throw notFound("Route not found.");
    }

    private Object classes(String[] p, Req r) {
        int n = p.length;
        synchronized (st) {
            if (n == 1) {
                List<Object> list = new ArrayList<>();
                for (BackendStandIn.Cls c : st.classes.values()) {
                    Map<String, Object> m = describe(c);
                    m.put("last_activity", c.lastActivity);
                    list.add(m);
                }
                return Map.of("classes", list);
            }
            if (n > 4 || (n >= 3 && !p[2].equals("objects"))) throw notFound("Route not found.");
            BackendStandIn.Cls c = st.classes.get(p[1]);
            if (c == null) throw notFound("Class not found.");
            if (n == 2) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("class", describe(c));
                out.put("schema", Json.copy(c.schema));
                return out;
            }
            if (n == 3 && r.method.equals("POST")) return new Object[] {201, Map.of("notice", "Object created.", "object", st.create(c.uid, fields(r, Map.of()), false))};
            if (n == 3) {
                Map<String, Object> params = r.params();
                params.remove("_method");
                return Query.run(c, params, st.classes.get(BackendStandIn.USERS));
            }
            Map<String, Object> o = c.objects.get(p[3]);
            if (o == null) throw notFound("Object not found.");
            if (r.method.equals("PUT")) return Map.of("notice", "Object updated.", "object", st.updateObject(c.uid, p[3], fields(r, o)));
            return Map.of("object", Json.copy(o));
        }
    }

    /** A saved object's fields: the body's "object" (or the body), each {"PUSH","PULL"} change applied to the stored list. */
    private static Map<String, Object> fields(Req r, Map<String, Object> stored) {
        Map<String, Object> f = r.bodyMap().get("object") instanceof Map<?, ?> o ? Query.cast(o) : r.bodyMap();
        f.remove("_method");
        for (Map.Entry<String, Object> e : f.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> ch && (ch.containsKey("PUSH") || ch.containsKey("PULL"))) {
                List<Object> list = BackendStandIn.list(stored.get(e.getKey()));
                for (Object x : BackendStandIn.list(ch.get("PUSH"))) if (!list.contains(x)) list.add(x);
                list.removeAll(BackendStandIn.list(ch.get("PULL")));
                e.setValue(list);
            }
        }
        return f;
    }

    private static Map<String, Object> describe(BackendStandIn.Cls c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", c.uid);
        m.put("title", c.title);
        m.put("schema", Json.copy(c.schema));
        return m;
    }

    private Object uploads(String[] p, Req r) {
        int n = p.length;
        String m = r.method;
        if (n == 1 && m.equals("POST")) return new Object[] {201, storeUpload(null, r)};
        if (n == 1 || (n == 2 && (p[1].equals("images") || p[1].equals("videos")))) {
            if (!m.equals("GET")) throw notFound("Route not found.");
            String prefix = n == 1 ? "" : p[1].equals("images") ? "image/" : "video/";
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> u : st.uploads())
                if (String.valueOf(u.get("content_type")).startsWith(prefix)) all.add(u);
            Map<String, Object> params = r.params();
            if (Query.truthy(params.get("count"))) return Map.of("count", all.size());
            List<Map<String, Object>> page = Query.page(all, params);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("uploads", page);
            out.put("objects", Json.copy(page));
            if (Query.truthy(params.get("include_count"))) out.put("count", all.size());
            return out;
        }
        if (n == 2 && p[1].equals("tags") && m.equals("GET")) {
            TreeSet<String> tags = new TreeSet<>();
            for (Map<String, Object> u : st.uploads()) for (Object t : BackendStandIn.list(u.get("tags"))) tags.add(String.valueOf(t));
            return Map.of("tags", new ArrayList<>(tags));
        }
        if (n == 2) {
            switch (m) {
                case "GET":
                    synchronized (st) {
                        BackendStandIn.Upload u = st.uploads.get(p[1]);
                        if (u == null) throw notFound("Upload not found.");
                        return Map.of("upload", Json.copy(u.meta));
                    }
                case "DELETE":
                    synchronized (st) {
                        if (st.uploads.remove(p[1]) == null) throw notFound("Upload not found.");
                    }
                    return Map.of("notice", "Upload deleted successfully.");
                case "PUT":
                    return storeUpload(p[1], r);
                default:
            }
        }
        throw notFound("Route not found.");
    }

    private Map<String, Object> storeUpload(String uid, Req r) {
        Part f = r.parts.get("upload[upload]");
        Object tags = null, acl = null;
        Part tp = r.parts.get("upload[tags]"), ap = r.parts.get("upload[ACL]");
        if (tp != null) {
            Object t = decode(tp.text());
            tags = t instanceof List ? t : new ArrayList<>(Arrays.stream(String.valueOf(t).split(",")).map(String::trim).filter(x -> !x.isEmpty()).toList());
        }
        if (ap != null && decode(ap.text()) instanceof Map<?, ?> a) acl = a;
        if (r.parts.isEmpty() && r.bodyMap().get("upload") instanceof Map<?, ?> u) { // JSON update of tags / ACL
            tags = u.get("tags");
            acl = u.get("ACL");
        }
        if (f == null && (uid == null || (tags == null && acl == null)))
            throw new Fail(422, "Please select a file to upload.", new LinkedHashMap<>(Map.of("upload", List.of("is required"))));
        String name = f == null ? null : f.filename == null || f.filename.isEmpty() ? "file" : f.filename;
        String type = f == null ? null : f.contentType != null ? f.contentType : URLConnection.guessContentTypeFromName(name);
        if (f != null && type == null) type = "application/octet-stream";
        Map<String, Object> u = st.putUpload(uid, name, type, f == null ? null : f.data, tags, acl);
        if (u == null) throw notFound("Upload not found.");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("notice", "Uploaded successfully.");
        out.put("upload", u);
        return out;
    }

    private Object file(String uid) {
        synchronized (st) {
            BackendStandIn.Upload u = st.uploads.get(uid);
            if (u == null || u.bytes == null) throw notFound("File not found.");
            return new Raw(u.bytes, (String) u.meta.get("content_type"), (String) u.meta.get("filename"));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Splits a multipart/form-data body into its parts, keyed by field name. */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes are byte offsets
        String boundary = null;
        if (s.startsWith("--")) {
            int eol = s.indexOf('\n');
            boundary = s.substring(2, eol < 0 ? s.length() : eol).trim();
        } else {
            Matcher bm = BOUNDARY.matcher(contentType);
            if (bm.find()) boundary = bm.group(1);
        }
        if (boundary == null || boundary.isEmpty()) throw new Fail(400, "Bad multipart body.", null);
        String delim = "--" + boundary;
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            start += s.startsWith("\r\n", start) ? 2 : s.startsWith("\n", start) ? 1 : 0;
            int next = s.indexOf(delim, start);
            if (next < 0) break;
            int end = s.startsWith("\r\n", next - 2) ? next - 2 : s.startsWith("\n", next - 1) ? next - 1 : next;
            int h = s.indexOf("\r\n\r\n", start), bodyStart = h + 4;
            if (h < 0 || h > end) {
                h = s.indexOf("\n\n", start);
                bodyStart = h + 2;
            }
            if (h >= 0 && h <= end) {
                Part part = new Part();
                String headers = new String(s.substring(start, h).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                for (String line : headers.split("\r?\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        Matcher nm = NAME.matcher(line.substring(20));
                        if (nm.find()) part.name = nm.group(1);
                        Matcher fm = FILENAME.matcher(line);
                        if (fm.find()) part.filename = fm.group(1);
                    } else if (lower.startsWith("content-type:")) part.contentType = line.substring(13).trim();
                }
                part.data = Arrays.copyOfRange(body, Math.min(bodyStart, end), end);
                if (part.name != null) parts.put(part.name, part);
            }
            pos = next;
        }
        return parts;
    }
}
