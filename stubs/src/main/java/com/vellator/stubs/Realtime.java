/*
 * Part of the stand-in for the hosted back end (not the real service): the realtime side, a
 * socket.io 1.x server (netty-socketio) for subscribe / unsubscribe / broadcast / presence and the
 * create / update / delete events of objects. Payloads are Maps/Lists, serialized to JSON by netty-socketio.
 */
package com.vellator.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Realtime {
    private final BackendStandIn st;
    private final Map<String, Set<UUID>> subs = new HashMap<>(); // channel -> session ids; guarded by st
    private SocketIOServer server;

    Realtime(BackendStandIn st) { this.st = st; }

    int start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
                port = s.getLocalPort();
            }
        }
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.getSocketConfig().setReuseAddress(true);
        // Polling only: a packet sent while the client upgrades to websocket can be lost.
        cfg.setTransports(Transport.POLLING);
        server = new SocketIOServer(cfg);
        server.addDisconnectListener(c -> {
            synchronized (st) {
                subs.values().forEach(set -> set.remove(c.getSessionId()));
            }
        });
        on("subscribe", (c, d) -> {
            synchronized (st) {
                subs.computeIfAbsent(String.valueOf(d.get("channel")), k -> new LinkedHashSet<>()).add(c.getSessionId());
            }
            return ok("Subscribed.");
        });
        on("unsubscribe", (c, d) -> {
            synchronized (st) {
                Set<UUID> set = subs.get(String.valueOf(d.get("channel")));
                if (set != null) set.remove(c.getSessionId());
            }
            return ok("Unsubscribed.");
        });
        on("broadcast", (c, d) -> {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("channel", d.get("channel"));
            msg.put("resource", d.get("data"));
            emit(String.valueOf(d.get("channel")), "broadcast", msg);
            return ok("Broadcasted.");
        });
        on("setPresence", (c, d) -> {
            synchronized (st) {
                String user = user(c);
                if (user == null) return loginFirst();
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("user_uid", user);
                p.put("enabled", d.getOrDefault("enabled", true));
                p.put("whitelist", d.getOrDefault("whitelist", List.of()));
                p.put("state", d.getOrDefault("state", new LinkedHashMap<>()));
                p.put("status", true);
                p.put("last_seen", st.now());
                Map<String, Object> old = st.presence.get(user);
                p.put("requests", old == null ? new java.util.ArrayList<>() : old.get("requests"));
                st.presence.put(user, p);
                List<Object> white = BackendStandIn.list(p.get("whitelist"));
                for (SocketIOClient other : server.getAllClients())
                    if (white.contains(user(other))) other.sendEvent("presence", Json.copy(p));
                return Json.copy(p);
            }
        });
        on("requestPresenceAccess", (c, d) -> {
            synchronized (st) {
                String user = user(c);
                if (user == null) return loginFirst();
                Map<String, Object> target = st.presence.get(String.valueOf(d.get("user_uid")));
                if (target != null) {
                    List<Object> req = BackendStandIn.list(target.get("requests"));
                    if (!req.contains(user)) req.add(user);
                    target.put("requests", req);
                }
                return new LinkedHashMap<>();
            }
        });
        server.start();
        return port;
    }

    void stop() { server.stop(); }

    /** Sends an event to every client subscribed to the channel. */
    void emit(String channel, String event, Map<String, Object> payload) {
        synchronized (st) {
            Set<UUID> set = subs.get(channel);
            if (set == null || server == null) return;
            for (UUID id : set) {
                SocketIOClient c = server.getClient(id);
                if (c != null) c.sendEvent(event, payload);
            }
            System.out.println("WS emit " + event + " on " + channel + " to " + set.size() + " client(s)");
        }
    }

    private interface Handler {
        Map<String, Object> handle(SocketIOClient client, Map<String, Object> data);
    }

    private void on(String event, Handler h) {
        server.addEventListener(event, Object.class, (SocketIOClient client, Object data, AckRequest ack) -> {
            Map<String, Object> d = data instanceof Map<?, ?> m ? Query.cast(m) : new LinkedHashMap<>();
            Map<String, Object> answer = h.handle(client, d);
            System.out.println("WS " + event + " " + Json.write(d) + " -> " + Json.write(answer));
            if (ack.isAckRequested()) ack.sendAckData(answer);
        });
    }

    private String user(SocketIOClient c) {
        String t = c.getHandshakeData().getSingleUrlParam("access_token");
        if (t == null || t.isEmpty()) t = c.getHandshakeData().getSingleUrlParam("authtoken");
        return st.userOf(t);
    }

    private static Map<String, Object> ok(String notice) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("statusCode", 200);
        m.put("body", Map.of("notice", notice));
        return m;
    }

    private static Map<String, Object> loginFirst() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_message", "Please login first.");
        m.put("errors", Map.of("_type", 401));
        return m;
    }
}
