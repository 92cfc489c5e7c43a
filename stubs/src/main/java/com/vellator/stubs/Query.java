/*
 * Part of the stand-in for the hosted back end (not the real service): the object query engine
 * (conditions, tags, drafts, sort, skip/limit, counts, schema, owners and delta buckets).
 */
package com.vellator.stubs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Query {
    private Query() {}

    /** Runs a query over a class; the caller holds the stand-in's lock. */
    static Map<String, Object> run(BackendStandIn.Cls c, Map<String, Object> p, BackendStandIn.Cls users) {
        Map<String, Object> cond = p.get("query") instanceof Map<?, ?> m ? cast(m) : Map.of();
        List<Map<String, Object>> live = new ArrayList<>();
        for (Map<String, Object> o : c.objects.values()) if (keep(o, p, cond)) live.add(o);
        String asc = str(p.get("asc")), desc = str(p.get("desc"));
        if (asc != null) live.sort(Comparator.comparing(o -> o.get(asc), Query::order));
        else if (desc != null) live.sort(Comparator.comparing((Map<String, Object> o) -> o.get(desc), Query::order).reversed());

        Map<String, Object> out = new LinkedHashMap<>();
        int total;
        if (p.get("delta") instanceof Map<?, ?> delta) {
            Map<String, Object> buckets = new LinkedHashMap<>();
            String all = date(delta.get("ALL"));
            total = 0;
            for (String key : new String[] {"created_at", "updated_at", "deleted_at"}) {
                String d = all != null ? all : date(delta.get(key));
                if (d == null) continue;
                List<Map<String, Object>> l = new ArrayList<>();
                if (key.equals("deleted_at")) {
                    for (Map<String, Object> t : c.tombstones.values()) if (cmp(t.get("deleted_at"), d) > 0) l.add(t);
                } else {
                    for (Map<String, Object> o : live) {
                        boolean createdAfter = cmp(o.get("created_at"), d) > 0;
                        if (key.equals("created_at") ? createdAfter : !createdAfter && cmp(o.get("updated_at"), d) > 0) l.add(o);
                    }
                }
                total += l.size();
                buckets.put(key, owners(page(l, p), p, users));
            }
            if (truthy(p.get("count"))) return Map.of("objects", total);
            out.put("objects", buckets);
        } else {
            total = live.size();
            if (truthy(p.get("count"))) return Map.of("objects", total);
            out.put("objects", owners(page(live, p), p, users));
        }
        if (truthy(p.get("include_count"))) out.put("count", total);
        if (truthy(p.get("include_schema"))) out.put("schema", Json.copy(c.schema));
        return out;
    }

    /** Applies skip/limit and copies the objects. */
    static List<Map<String, Object>> page(List<Map<String, Object>> l, Map<String, Object> p) {
        int skip = Math.max(0, num(p.get("skip"), 0));
        int limit = num(p.get("limit"), Integer.MAX_VALUE);
        List<Map<String, Object>> r = new ArrayList<>();
        for (int i = skip; i < l.size() && r.size() < limit; i++) r.add(Json.copy(l.get(i)));
        return r;
    }

    /** With include_owner, puts under "_owner" the user whose uid an object holds in app_user_object_uid. */
    private static List<Map<String, Object>> owners(List<Map<String, Object>> l, Map<String, Object> p, BackendStandIn.Cls users) {
        if (truthy(p.get("include_owner")) && users != null) {
            for (Map<String, Object> o : l) {
                Map<String, Object> u = users.objects.get(String.valueOf(o.get("app_user_object_uid")));
                if (u != null) o.put("_owner", Json.copy(u));
            }
        }
        return l;
    }

    private static boolean keep(Map<String, Object> o, Map<String, Object> p, Map<String, Object> cond) {
        if (!truthy(p.get("include_draft")) && Boolean.FALSE.equals(o.get("published"))) return false;
        Object tags = p.get("tags");
        if (tags != null) {
            List<Object> have = BackendStandIn.list(o.get("tags"));
            Collection<?> want = tags instanceof Collection<?> tc ? tc : List.of(String.valueOf(tags).split(","));
            for (Object t : want) if (!String.valueOf(t).trim().isEmpty() && !have.contains(String.valueOf(t).trim())) return false;
        }
        return matches(o, cond);
    }

    static boolean matches(Map<String, Object> o, Map<String, Object> cond) {
        for (Map.Entry<String, Object> e : cond.entrySet()) {
            String k = e.getKey();
            Object want = e.getValue();
            if (k.equals("$or") || k.equals("$and")) {
                boolean or = k.equals("$or"), any = false;
                for (Object sub : BackendStandIn.list(want)) {
                    boolean m = sub instanceof Map<?, ?> sm && matches(o, cast(sm));
                    if (or && m) any = true;
                    if (!or && !m) return false;
                }
                if (or && !any) return false;
                continue;
            }
            Object have = get(o, k);
            if (want instanceof Map<?, ?> ops && !ops.isEmpty() && ops.keySet().stream().allMatch(x -> String.valueOf(x).startsWith("$"))) {
                if (!operators(have, cast(ops))) return false;
            } else if (!eqOrContains(have, want)) return false;
        }
        return true;
    }

    private static boolean operators(Object have, Map<String, Object> ops) {
        for (Map.Entry<String, Object> e : ops.entrySet()) {
            Object v = e.getValue();
            boolean ok = switch (e.getKey()) {
                case "$lt" -> any(have, x -> cmp(x, v) < 0 && comparable(x, v));
                case "$lte" -> any(have, x -> cmp(x, v) <= 0 && comparable(x, v));
                case "$gt" -> any(have, x -> cmp(x, v) > 0 && comparable(x, v));
                case "$gte" -> any(have, x -> cmp(x, v) >= 0 && comparable(x, v));
                case "$ne" -> !eqOrContains(have, v);
                case "$in" -> in(have, v);
                case "$nin" -> !in(have, v);
                case "$exists" -> (have != null) == truthy(v);
                case "$regex" -> {
                    String opt = String.valueOf(ops.getOrDefault("$options", ""));
                    int f = (opt.contains("i") ? Pattern.CASE_INSENSITIVE : 0) | (opt.contains("m") ? Pattern.MULTILINE : 0)
                            | (opt.contains("x") ? Pattern.COMMENTS : 0);
                    Pattern pat = Pattern.compile(String.valueOf(v), f);
                    yield any(have, x -> x instanceof String s && pat.matcher(s).find());
                }
                case "$options" -> true;
                default -> false;
            };
            if (!ok) return false;
        }
        return true;
    }

    private static boolean in(Object have, Object list) {
        for (Object w : BackendStandIn.list(list)) if (eqOrContains(have, w)) return true;
        return false;
    }

    private static boolean any(Object have, java.util.function.Predicate<Object> t) {
        if (have instanceof Collection<?> c) {
            for (Object x : c) if (t.test(x)) return true;
            return false;
        }
        return have != null && t.test(have);
    }

    private static boolean eqOrContains(Object have, Object want) {
        if (eq(have, want)) return true;
        return have instanceof Collection<?> c && !(want instanceof Collection) && c.stream().anyMatch(x -> eq(x, want));
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    private static boolean comparable(Object a, Object b) {
        return (a instanceof Number && b instanceof Number) || (a instanceof String && b instanceof String);
    }

    /** Numbers as numbers; strings as ISO instants when both parse, else as strings. */
    static int cmp(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return Double.compare(x.doubleValue(), y.doubleValue());
        if (a instanceof String x && b instanceof String y) {
            Instant ix = instant(x), iy = instant(y);
            return ix != null && iy != null ? ix.compareTo(iy) : x.compareTo(y);
        }
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : 0);
    }

    private static int order(Object a, Object b) {
        if (comparable(a, b) || a == null || b == null) return cmp(a, b);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Instant instant(String s) {
        if (s.length() < 10 || !Character.isDigit(s.charAt(0))) return null;
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception e) {
            try {
                return s.length() == 10 ? LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC)
                        : OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]XX")).toInstant();
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static String date(Object o) { return o == null ? null : String.valueOf(o); }

    private static Object get(Map<String, Object> o, String path) {
        if (o.containsKey(path)) return o.get(path);
        Object cur = o;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(part);
        }
        return cur;
    }

    static boolean truthy(Object o) {
        return o instanceof Boolean b ? b : o instanceof Number n ? n.doubleValue() != 0 : o instanceof String s && s.equalsIgnoreCase("true");
    }

    static int num(Object o, int dflt) {
        if (o instanceof Number n) return n.intValue();
        try {
            return o == null ? dflt : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String str(Object o) { return o instanceof String s && !s.isEmpty() ? s : null; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Map<?, ?> m) { return (Map<String, Object>) m; }
}
