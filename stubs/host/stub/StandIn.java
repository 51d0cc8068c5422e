// Stands in for the app's web server (https://app.example) and call server (socket.io on https://calls.example).
package stub;

import com.corundumstudio.socketio.*;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import javax.net.ssl.*;

/** All state is guarded by this object's lock; timers and both servers' threads take it. */
public final class StandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    /** "event user json" lines for socket events (pcm as its size), "METHOD path user" for HTTP. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** Invitation lifetime in ms; tests may shorten it. */
    public volatile long ring = 60_000;
    final Map<String, Map<String, Object>> sessions = new HashMap<>(), rooms = new LinkedHashMap<>();
    final Map<UUID, Sock> socks = new LinkedHashMap<>();
    final Map<String, Inv> invs = new LinkedHashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    Map<String, Object> data;
    long revision;
    HttpsServer web;
    SocketIOServer io;
    /** 1x1 placeholder avatar. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4XmPQyu8HAAHvASkuxf0BAAAAAElFTkSuQmCC");

    final class Sock {
        final SocketIOClient c; final Map<String, Object> user;
        String room = "", call = "", mode = "off", source = "es", target = "en", voice = "female", session = "", activity = "idle";
        boolean audio = true, video, ready, captions;
        long activityAt, audioAt;
        final ByteArrayOutputStream heard = new ByteArrayOutputStream(), captioned = new ByteArrayOutputStream();
        Sock(SocketIOClient c, Map<String, Object> user) { this.c = c; this.user = user; }
        String id() { return c.getSessionId().toString(); }
        String uid() { return (String) user.get("id"); }
        Map<String, Object> info() { return m("id", id(), "user_id", uid(), "name", user.get("name"), "avatar_url", user.get("avatar_url"), "audio", audio, "video", video); }
    }
    /** shape is the invitation as clients get it. */
    static final class Inv { String id, room, to, status = "pending"; Sock from; Instant expires; Map<String, Object> shape; boolean pending() { return status.equals("pending"); } }

    static Map<String, Object> m(Object... kv) { Map<String, Object> o = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); return o; }
    static String str(Map<?, ?> d, String k) { Object v = d == null ? null : d.get(k); return v instanceof String ? (String) v : ""; }
    static boolean bool(Map<?, ?> d, String k, boolean fallback) { Object v = d == null ? null : d.get(k); return v instanceof Boolean ? (Boolean) v : fallback; }
    static IllegalArgumentException no(String text) { return new IllegalArgumentException(text); }
    static String json(Object o) { try { return JSON.writeValueAsString(o); } catch (Exception e) { return String.valueOf(o); } }

    @SuppressWarnings("unchecked")
    public static StandIn start(Path dataFile) throws Exception {
        StandIn s = new StandIn();
        s.data = JSON.readValue(dataFile.toFile(), Map.class);
        for (Object u : (List<?>) s.data.get("users")) s.sessions.put(str((Map<?, ?>) u, "session"), (Map<String, Object>) u);
        for (Object r : (List<?>) s.data.get("rooms")) s.rooms.put(str((Map<?, ?>) r, "id"), (Map<String, Object>) r);
        File p12 = dataFile.resolveSibling("tls.p12").toFile(); char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX"); keys.init(KeyStore.getInstance(p12, password), password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        s.web = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.example"), 443), 0);
        s.web.setHttpsConfigurator(new HttpsConfigurator(tls)); s.web.createContext("/", s::http); s.web.start();
        Configuration c = new Configuration();
        c.setHostname(InetAddress.getByName("calls.example").getHostAddress()); c.setPort(443); c.setKeyStore(new FileInputStream(p12)); c.setKeyStoreFormat("PKCS12"); c.setKeyStorePassword("changeit");
        // Rebinds at once while an earlier run's connections linger in TIME_WAIT.
        c.getSocketConfig().setReuseAddress(true);
        c.setAuthorizationListener(h -> s.user(h.getHttpHeaders().get("Cookie")) != null ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION);
        s.io = new SocketIOServer(c);
        s.io.addConnectListener(k -> { synchronized (s) { s.socks.put(k.getSessionId(), s.new Sock(k, s.user(k.getHandshakeData().getHttpHeaders().get("Cookie")))); } });
        s.io.addDisconnectListener(k -> { synchronized (s) { Sock o = s.socks.remove(k.getSessionId()); if (o != null) { s.log.add("disconnect " + o.uid() + " {}"); s.leave(o); } } });
        for (String e : List.of("heartbeat", "room_enter", "call_join", "call_received", "room_leave", "media_state", "webrtc_signal",
                "call_interpreter", "interpreter_audio", "interpreter_failure", "caption_toggle", "caption_audio"))
            s.io.addEventListener(e, Map.class, (k, d, ack) -> { synchronized (s) {
                Sock o = s.socks.get(k.getSessionId());
                Map<Object, Object> shown = d == null ? new HashMap<>() : new LinkedHashMap<>(d); shown.computeIfPresent("pcm", (key, v) -> Base64.getDecoder().decode(v.toString()).length + " bytes");
                s.log.add(e + " " + (o == null ? "-" : o.uid()) + " " + json(shown));
                try { ack.sendAckData(m("ok", true, "data", o == null ? m() : s.handle(e, o, d))); }
                catch (IllegalArgumentException x) { ack.sendAckData(m("ok", false, "error", x.getMessage())); }
            } });
        s.io.start(); return s;
    }

    public void stop() { io.stop(); web.stop(0); timer.shutdownNow(); }

    Map<String, Object> user(String cookie) {
        if (cookie != null) for (String p : cookie.split(";")) if (p.trim().startsWith("nexo_session=")) return sessions.get(p.trim().substring(13));
        return null;
    }
    boolean member(String room, String user) { Map<String, Object> r = rooms.get(room); return r != null && ((List<?>) r.get("members")).contains(user); }
    List<Sock> inCall(String room) { return socks.values().stream().filter(o -> !room.isEmpty() && o.call.equals(room)).collect(Collectors.toList()); }
    void send(String user, Sock except, String event, Object data) { for (Sock o : socks.values()) if (o.uid().equals(user) && o != except) o.c.sendEvent(event, data); }
    void toCall(String room, String event, Object data) { for (Sock o : inCall(room)) o.c.sendEvent(event, data); }
    /** Settles an invitation and tells the caller's socket (while in the call) and the invitee's sockets but except. */
    void settle(Inv i, String status, String event, Sock except) {
        Map<String, Object> body = m("room_id", i.room, "call_id", i.id); i.status = status;
        if (i.from != null) i.from.c.sendEvent(event, body); send(i.to, except, event, body);
    }

    Map<String, Object> interpreter(Sock s) {
        List<Object> peers = new ArrayList<>();
        // Every peer is reported with an empty error and recovering false, and the state below
        // always says available true, so these fields never vary here, whatever the call server
        // would report.
        for (Sock o : inCall(s.call)) peers.add(m("peer_id", o.id(), "session", o.session, "mode", o.mode, "source", o.source, "target", o.target, "voice", o.voice,
                "ready", o.ready, "paused", !o.audio, "error", "", "activity", o.activity, "activity_at", o.activityAt, "audio_at", o.audioAt, "recovering", false));
        return m("room_id", s.call, "revision", revision, "server_time", System.currentTimeMillis(), "self_id", s.id(), "available", true, "peers", peers);
    }
    void interpreterChanged(String room) { revision++; for (Sock o : inCall(room)) o.c.sendEvent("interpreter_state", interpreter(o)); }
    /**
     * Captions are always available, and ready simply mirrors enabled at once, with an empty
     * error, so no caption start-up or failure state is ever produced here.
     */
    Map<String, Object> captions(Sock s) { return m("room_id", s.call, "available", true, "enabled", s.captions, "ready", s.captions, "error", ""); }

    /** Removes full seconds (32000 bytes) from the buffer. */
    static List<byte[]> seconds(ByteArrayOutputStream buffer, String pcm) {
        byte[] add = Base64.getDecoder().decode(pcm); buffer.write(add, 0, add.length);
        List<byte[]> out = new ArrayList<>(); byte[] all = buffer.toByteArray(); int n = 0;
        for (; n + 32000 <= all.length; n += 32000) out.add(Arrays.copyOfRange(all, n, n + 32000));
        buffer.reset(); buffer.write(all, n, all.length - n); return out;
    }
    /** Peak level of 16-bit little-endian samples. */
    static String describe(byte[] pcm) {
        int peak = 0; for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 255) | (pcm[i + 1] << 8))));
        return String.format(Locale.ROOT, "%.1f s · nivel %d", pcm.length / 32000.0, peak);
    }

    Map<String, Object> handle(String e, Sock s, Map<?, ?> d) {
        long now = System.currentTimeMillis();
        switch (e) {
            case "room_enter": {
                String r = str(d, "room_id"); if (!member(r, s.uid())) throw no("Sin acceso a este Room");
                s.room = r; return m("room_id", r);
            }
            case "call_join": {
                String r = str(d, "room_id"), id = str(d, "invitation_id"); Inv accepted = null;
                if (!member(r, s.uid()) || !s.room.equals(r)) throw no("Sin acceso a este Room");
                if (!id.isEmpty()) { accepted = invs.get(id);
                    if (accepted == null || !accepted.to.equals(s.uid()) || !accepted.room.equals(r) || !accepted.pending()) throw no("Esta llamada ya no está disponible"); }
                leave(s);
                s.audio = bool(d, "audio", true); s.video = bool(d, "video", false);
                List<Object> peers = new ArrayList<>(); for (Sock o : inCall(r)) peers.add(o.info());
                Map<String, Object> joined = s.info(); joined.put("room_id", r);
                toCall(r, "peer_joined", joined); s.call = r;
                if (accepted != null) settle(accepted, "accepted", "call_accept", s);
                else for (Object u : (List<?>) rooms.get(r).get("members")) {
                    if (u.equals(s.uid()) || inCall(r).stream().anyMatch(o -> o.uid().equals(u))
                            || invs.values().stream().anyMatch(i -> i.room.equals(r) && i.to.equals(u) && i.pending())) continue;
                    Inv i = new Inv(); i.id = UUID.randomUUID().toString(); i.room = r; i.to = (String) u; i.from = s; i.expires = Instant.ofEpochMilli(now + ring);
                    i.shape = m("call_id", i.id, "room_id", r, "from", m("id", s.uid(), "name", s.user.get("name"), "avatar_url", s.user.get("avatar_url")), "video", s.video, "expires_at", i.expires.toString());
                    invs.put(i.id, i); timer.schedule(() -> expire(i), ring, TimeUnit.MILLISECONDS); send(i.to, null, "call_invite", i.shape);
                }
                List<Object> pending = new ArrayList<>();
                for (Inv i : invs.values()) if (i.room.equals(r) && i.pending()) pending.add(m("call_id", i.id, "user_id", i.to, "expires_at", i.expires.toString()));
                interpreterChanged(r);
                return m("peers", peers, "invitations", pending, "captions", captions(s), "interpreter", interpreter(s));
            }
            case "call_received": {
                Inv i = invs.get(str(d, "call_id"));
                if (i != null && i.to.equals(s.uid()) && i.from != null) i.from.c.sendEvent("call_received", m("room_id", i.room, "call_id", i.id, "audible", bool(d, "audible", false)));
                return m();
            }
            case "room_leave": leave(s); s.room = ""; return m();
            case "media_state": {
                s.audio = bool(d, "audio", s.audio); s.video = bool(d, "video", s.video);
                if (!s.call.isEmpty()) { List<Object> all = new ArrayList<>(); for (Sock o : inCall(s.call)) all.add(o.info());
                    toCall(s.call, "call_state", m("room_id", s.call, "peers", all));
                    interpreterChanged(s.call); }
                return m();
            }
            case "webrtc_signal": {
                Sock to = inCall(s.call).stream().filter(o -> o.id().equals(str(d, "to")) && o != s).findFirst().orElse(null);
                if (to == null) throw no("El otro teléfono ya no está en la llamada");
                Map<Object, Object> out = new LinkedHashMap<>(d); out.put("from", s.id()); to.c.sendEvent("webrtc_signal", out); return m();
            }
            case "call_interpreter": {
                String mode = str(d, "mode"), source = str(d, "source"), target = str(d, "target"), voice = str(d, "voice");
                if (s.call.isEmpty()) throw no("No estás en una llamada");
                if (!String.join(" ", mode, source, target, voice).matches("(off|voice|subtitles)( (es|en|ja)){2} (female|male)")) throw no("Configuración del intérprete no válida");
                if (!mode.equals("off") && source.equals(target)) throw no("Elige dos idiomas diferentes.");
                s.mode = mode; s.source = source; s.target = target; s.voice = voice; s.ready = !mode.equals("off");
                s.session = s.ready ? UUID.randomUUID().toString() : ""; s.activity = "idle"; s.activityAt = now; s.heard.reset();
                interpreterChanged(s.call); return interpreter(s);
            }
            case "interpreter_audio": {
                if (s.call.isEmpty() || !s.ready || !s.audio || !s.session.equals(str(d, "session"))) return m("received", false);
                s.audioAt = now;
                if (!s.activity.equals("hearing")) { s.activity = "hearing"; s.activityAt = now; interpreterChanged(s.call); }
                // No speech is recognised or translated here: each full second (32000 bytes, so
                // 64000 buffered bytes give two cues pairs and leave the rest for later) yields a
                // start cue and then a result cue whose times are fixed to the last 1000 ms before
                // now.
                for (byte[] second : seconds(s.heard, str(d, "pcm"))) {
                    Map<String, Object> cue = m("room_id", s.call, "peer_id", s.id(), "session", s.session, "id", UUID.randomUUID().toString(), "kind", "start",
                            "server_time", now, "source_start", now - 1000, "source_end", now, "speaker", s.user.get("name"), "language", s.target);
                    toCall(s.call, "interpreter_cue", cue);
                    // The text only names the language pair and the second's length and peak
                    // level, for example "[es→en] 1.0 s · nivel 1200", in place of a translation.
                    cue = new LinkedHashMap<>(cue); cue.put("text", "[" + s.source + "→" + s.target + "] " + describe(second));
                    // A voice cue carries back the speaker's own second of PCM, at 16000 Hz,
                    // rather than synthesised speech in the chosen voice.
                    if (s.mode.equals("voice")) { cue.put("kind", "voice"); cue.put("pcm", Base64.getEncoder().encodeToString(second)); cue.put("sample_rate", 16000); }
                    else cue.put("kind", "text");
                    toCall(s.call, "interpreter_cue", cue);
                }
                return m("received", true);
            }
            case "interpreter_failure": s.ready = false; s.activity = "idle"; s.activityAt = now; interpreterChanged(s.call); return interpreter(s);
            case "caption_toggle": s.captions = bool(d, "enabled", false); s.captioned.reset(); return captions(s);
            case "caption_audio": {
                // Caption text is likewise only "Audio" plus the second's length and peak, sent to
                // the speaking socket alone and never transcribed.
                if (s.captions) for (byte[] second : seconds(s.captioned, str(d, "pcm")))
                    s.c.sendEvent("call_caption", m("room_id", s.call, "id", UUID.randomUUID().toString(), "text", "Audio " + describe(second), "at", now));
                return m("received", true);
            }
            default: return m();
        }
    }

    /** Takes the socket out of its call: peer_left, then cancel or end of still pending invitations. */
    void leave(Sock s) {
        String r = s.call; if (r.isEmpty()) return;
        s.call = ""; s.mode = "off"; s.session = ""; s.ready = false; s.activity = "idle"; s.heard.reset(); s.captions = false;
        toCall(r, "peer_left", m("id", s.id(), "room_id", r));
        boolean answered = invs.values().stream().anyMatch(i -> i.from == s && i.status.equals("accepted"));
        for (Inv i : invs.values()) if (i.from == s) { i.from = null; if (!answered && i.pending()) settle(i, "cancelled", "call_cancel", null); }
        if (!inCall(r).isEmpty()) interpreterChanged(r);
        else for (Inv i : invs.values()) if (i.room.equals(r) && i.pending()) settle(i, "ended", "call_end", null);
    }

    synchronized void expire(Inv i) { if (i.pending()) settle(i, "expired", "call_timeout", null); }

    /** Web side: a message posted in a room notifies the other members. */
    public synchronized void post(String roomId, String fromUserId, String title, String body) {
        Map<String, Object> notice = m("id", UUID.randomUUID().toString(), "kind", "message", "room_id", roomId, "title", title, "body", body);
        for (Object u : (List<?>) rooms.get(roomId).get("members")) if (!u.equals(fromUserId)) send((String) u, null, "notification", notice);
    }

    /** Web side: removes a member from a room. */
    public synchronized void withdraw(String roomId, String userId) {
        ((List<?>) rooms.get(roomId).get("members")).remove(userId);
        for (Sock o : new ArrayList<>(socks.values())) if (o.uid().equals(userId)) {
            o.c.sendEvent("room_access_changed", m("room_id", roomId));
            if (o.call.equals(roomId)) leave(o);
            if (o.room.equals(roomId)) o.room = "";
        }
    }

    /** Web side: gives a member back their place in a room. */
    @SuppressWarnings("unchecked")
    public synchronized void admit(String roomId, String userId) { ((List<Object>) rooms.get(roomId).get("members")).add(userId); }

    /** Call server side: disconnects the user's sockets. */
    public synchronized void drop(String userId) { for (Sock o : new ArrayList<>(socks.values())) if (o.uid().equals(userId)) o.c.disconnect(); }

    void http(HttpExchange x) throws java.io.IOException {
        String p = x.getRequestURI().getPath(), type = "application/json"; int code = 200; Object out;
        synchronized (this) {
            Map<String, Object> u = user(x.getRequestHeaders().getFirst("Cookie")); String uid = u == null ? "-" : str(u, "id");
            log.add(x.getRequestMethod() + " " + p + " " + uid);
            String[] part = p.split("/");
            // Each route here answers from the data file or fixed values: /app gives one fixed
            // page, every avatar path gives the same PNG, /api/ice returns the file's ice entry as
            // it stands, and any path not matched below gets 404.
            if (u == null) { code = 401; out = m("error", "Inicia sesión en NEXO"); }
            else if (p.startsWith("/app")) { type = "text/html; charset=utf-8"; out = "<!doctype html><meta charset=utf-8><title>NEXO</title><h1>NEXO</h1>".getBytes(StandardCharsets.UTF_8); }
            else if (p.startsWith("/api/auth/avatar/")) { type = "image/png"; out = PNG; }
            else if (p.equals("/api/ice")) out = m("iceServers", data.get("ice"), "turn_configured", bool(data, "turn_configured", false));
            else if (p.equals("/api/calls/incoming")) { List<Object> calls = new ArrayList<>(); Instant now = Instant.now();
                for (Inv i : invs.values()) if (i.to.equals(uid) && i.pending() && i.expires.isAfter(now) && member(i.room, uid)) calls.add(i.shape);
                out = m("calls", calls); }
            else if (p.matches("/api/calls/[0-9a-f-]{36}/reject") && x.getRequestMethod().equals("POST") && invs.containsKey(part[3]) && invs.get(part[3]).to.equals(uid)) {
                if (invs.get(part[3]).pending()) settle(invs.get(part[3]), "rejected", "call_reject", null);
                out = m("ok", true); }
            else if (part.length == 4 && p.startsWith("/api/rooms/") && member(part[3], uid)) { Map<String, Object> r = rooms.get(part[3]);
                out = m("room", m("id", r.get("id"), "name", r.get("name"), "avatar_url", r.get("avatar_url"))); }
            else { code = 404; out = m("error", "No encontrado"); }
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : JSON.writeValueAsBytes(out);
        x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes); x.close();
    }
}
