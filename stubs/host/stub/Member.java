// Stands in for another room member's phone (socket.io client plus WebRTC negotiation like the app), scripted by tests.
package stub;

import io.socket.client.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.json.*;
import org.webrtc.*;

/** Socket and WebRTC callbacks run on its own thread (main); the blocking methods are for other threads. */
public final class Member {
    final String cookie;
    final Socket socket;
    final ExecutorService main = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "member"); t.setDaemon(true); return t; });
    /** "event json" of everything received, plus "connected" {id} when a peer connection reaches CONNECTED. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> invitations = new ConcurrentHashMap<>();
    private final List<Object[]> inbox = new ArrayList<>();
    private final Map<String, Peer> peers = new HashMap<>();
    private PeerConnectionFactory factory;
    private AudioTrack track;
    private VideoTrack video;
    volatile String session = "";

    static final class Peer { final String id; PeerConnection pc; boolean making, ignore; final List<IceCandidate> candidates = new ArrayList<>(); Peer(String id) { this.id = id; } }

    static JSONObject json(Object... kv) { JSONObject o = new JSONObject(); try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new IllegalArgumentException(e); } return o; }

    /** Connects with the nexo_session cookie value and waits up to 10 s for the socket. */
    public Member(String sessionCookie) throws Exception {
        cookie = "nexo_session=" + sessionCookie;
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"}; options.forceNew = true; options.reconnection = false; options.timeout = 12_000;
        options.extraHeaders = Map.of("Cookie", List.of(cookie), "Origin", List.of("https://calls.example"));
        socket = IO.socket("https://calls.example", options);
        socket.onAnyIncoming(args -> main.execute(() -> got((String) args[0], args.length > 1 && args[1] instanceof JSONObject ? (JSONObject) args[1] : new JSONObject())));
        for (String event : new String[]{Socket.EVENT_CONNECT, Socket.EVENT_DISCONNECT, Socket.EVENT_CONNECT_ERROR}) socket.on(event, args -> main.execute(() -> got(event, new JSONObject())));
        socket.connect();
        if (await(Socket.EVENT_CONNECT, 10_000) == null) { close(); throw new IllegalStateException("Sin conexión: " + log); }
    }
    public String id() { return socket.id(); }

    private void got(String event, JSONObject data) {
        log.add(event + " " + data);
        if (event.equals("call_invite")) invitations.put(data.optString("call_id"), data);
        else if (event.equals("peer_joined")) peer(data.optString("id"));
        else if (event.equals("peer_left")) drop(data.optString("id"));
        else if (event.equals("webrtc_signal")) signal(data);
        synchronized (inbox) { inbox.add(new Object[]{event, data}); inbox.notifyAll(); }
    }

    /** Takes the oldest not yet taken event of that name, waiting up to ms; null on timeout. */
    public JSONObject await(String event, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (inbox) {
            for (;;) {
                for (Iterator<Object[]> i = inbox.iterator(); i.hasNext();) { Object[] item = i.next(); if (item[0].equals(event)) { i.remove(); return (JSONObject) item[1]; } }
                long left = end - System.currentTimeMillis(); if (left <= 0) return null;
                try { inbox.wait(left); } catch (InterruptedException e) { return null; }
            }
        }
    }

    /** Emits with an ack and returns the whole reply ({ok, data} or {ok:false, error}). */
    public JSONObject emit(String event, JSONObject data) { return emit(event, data, null); }
    private JSONObject emit(String event, JSONObject data, Consumer<JSONObject> then) {
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        socket.emit(event, data, (Ack) args -> main.execute(() -> { JSONObject r = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(); if (then != null) then.accept(r); reply.complete(r); }));
        try { return reply.get(15, TimeUnit.SECONDS); } catch (Exception e) { throw new IllegalStateException(event + " sin respuesta", e); }
    }

    public JSONObject call(String roomId, boolean video) { return join(roomId, video, null); }
    /** Answers an invitation got by call_invite (or listed by GET /api/calls/incoming). */
    public JSONObject answer(String callId) {
        JSONObject invitation = invitations.get(callId); if (invitation == null) { incoming(); invitation = invitations.get(callId); }
        return join(invitation.optString("room_id"), invitation.optBoolean("video"), callId);
    }
    private JSONObject join(String room, boolean video, String invitation) {
        JSONObject entered = emit("room_enter", json("room_id", room)); if (!entered.optBoolean("ok")) return entered;
        // A null invitation leaves invitation_id out.
        return emit("call_join", json("room_id", room, "audio", true, "video", video, "interpreter_supported", true, "invitation_id", invitation), r -> { JSONArray list = r.optJSONObject("data") == null ? null : r.optJSONObject("data").optJSONArray("peers");
            if (list != null) for (int i = 0; i < list.length(); i++) peer(list.optJSONObject(i).optString("id")); });
    }
    public JSONObject received(String callId, boolean audible) { return emit("call_received", json("call_id", callId, "audible", audible)); }
    public JSONObject reject(String callId) { return http("POST", "/api/calls/" + callId + "/reject"); }
    public JSONObject incoming() {
        JSONObject r = http("GET", "/api/calls/incoming"); JSONArray calls = r.optJSONArray("calls");
        if (calls != null) for (int i = 0; i < calls.length(); i++) invitations.put(calls.optJSONObject(i).optString("call_id"), calls.optJSONObject(i));
        return r;
    }
    public JSONObject hangup() { JSONObject r = emit("room_leave", new JSONObject()); main.execute(() -> { for (String id : new ArrayList<>(peers.keySet())) drop(id); }); return r; }
    public JSONObject media(boolean audio, boolean video) { return emit("media_state", json("audio", audio, "video", video, "speaking", false)); }
    /** Configures its interpreter and keeps the session the server gave it. */
    public JSONObject interpreter(String mode, String source, String target, String voice) {
        JSONObject r = emit("call_interpreter", json("mode", mode, "source", source, "target", target, "voice", voice));
        JSONArray list = r.has("data") ? r.optJSONObject("data").optJSONArray("peers") : new JSONArray();
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("peer_id").equals(id())) session = list.optJSONObject(i).optString("session");
        return r;
    }
    /** Sends 16 kHz mono 16-bit PCM in 200 ms chunks under the current session; returns the last reply. */
    public JSONObject speak(byte[] pcm) {
        // Audio comes from the given bytes rather than a microphone, and each 6400-byte chunk (200
        // ms at 16 kHz, 2 bytes a sample) is sent only after the previous chunk's ack, so the
        // chunks reach the server in order but not paced to real time.
        JSONObject r = new JSONObject();
        for (int at = 0; at < pcm.length; at += 6400) r = emit("interpreter_audio", json("pcm", Base64.getEncoder().encodeToString(Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 6400))), "session", session));
        return r;
    }

    /** JSON request to https://app.example with this member's cookie; the reply gets "status" (HTTP code). */
    public JSONObject http(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://app.example" + path).openConnection();
            c.setRequestMethod(method); c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode(); String body = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            return (body.startsWith("{") ? new JSONObject(body) : new JSONObject()).put("status", code);
        } catch (Exception e) { throw new IllegalStateException(method + " " + path, e); }
    }

    public void close() {
        socket.off(); socket.offAnyIncoming(); socket.disconnect();
        main.execute(() -> { for (String id : new ArrayList<>(peers.keySet())) drop(id); if (factory != null) factory.dispose(); });
        main.shutdown();
    }

    // WebRTC, on main only: perfect negotiation as in the app (the impolite side offers).
    private boolean polite(String peer) { return socket.id().compareTo(peer) > 0; }
    private void send(Peer p, String key, JSONObject value) { socket.emit("webrtc_signal", json("to", p.id, key, value), (Ack) args -> {}); }
    private static SdpObserver sdp(Consumer<SessionDescription> done) {
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription d) { done.accept(d); }
            @Override public void onSetSuccess() { done.accept(null); }
            @Override public void onCreateFailure(String error) {}
            @Override public void onSetFailure(String error) {}
        };
    }
    private void peer(String id) {
        if (id.isEmpty() || id.equals(socket.id()) || peers.containsKey(id)) return;
        // The video source is never given a capturer, so the video track sends no frames, and the
        // audio source is built without any microphone input.
        if (factory == null) { factory = PeerConnectionFactory.builder().createPeerConnectionFactory(); track = factory.createAudioTrack("member-audio", factory.createAudioSource(new MediaConstraints()));
            video = factory.createVideoTrack("member-video", factory.createVideoSource(false)); }
        Peer p = new Peer(id); peers.put(id, p);
        // The ICE server list is empty and the member never asks /api/ice, so its connections
        // gather only local host candidates and use no STUN or TURN server.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(new ArrayList<>());
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        p.pc = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
            @Override public void onIceCandidate(IceCandidate c) { main.execute(() -> { if (peers.get(id) == p) send(p, "candidate", json("candidate", c.sdp, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex)); }); }
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel channel) {}
            @Override public void onRenegotiationNeeded() { main.execute(() -> { if (peers.get(id) == p && !polite(id)) offer(p); }); }
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                if (state == PeerConnection.PeerConnectionState.CONNECTED) main.execute(() -> got("connected", json("id", id))); }
        });
        // Like the app, it always adds a video track too.
        p.pc.addTrack(track, List.of("member")); p.pc.addTrack(video, List.of("member"));
    }
    private void drop(String id) { Peer p = peers.remove(id); if (p != null) { p.pc.close(); p.pc.dispose(); } }
    private void offer(Peer p) {
        if (p.making || p.pc.signalingState() != PeerConnection.SignalingState.STABLE) return;
        p.making = true;
        p.pc.createOffer(sdp(offer -> main.execute(() -> {
            if (peers.get(p.id) != p || p.pc.signalingState() != PeerConnection.SignalingState.STABLE) { p.making = false; return; }
            local(p, offer); })), new MediaConstraints());
    }
    private void local(Peer p, SessionDescription d) {
        p.pc.setLocalDescription(sdp(done -> main.execute(() -> { p.making = false;
            if (peers.get(p.id) == p) send(p, "description", json("type", d.type.canonicalForm(), "sdp", d.description)); })), d);
    }
    private void signal(JSONObject data) {
        // Unlike the app it needs no queue: the server acks call_join before a peer can signal.
        Peer p = peers.get(data.optString("from")); if (p == null) return;
        JSONObject d = data.optJSONObject("description"), c = data.optJSONObject("candidate");
        if (d != null) {
            boolean offer = d.optString("type").equals("offer"), collision = offer && (p.making || p.pc.signalingState() != PeerConnection.SignalingState.STABLE);
            p.ignore = collision && !polite(p.id); if (p.ignore) return;
            SessionDescription next = new SessionDescription(SessionDescription.Type.fromCanonicalForm(d.optString("type")), d.optString("sdp"));
            Runnable apply = () -> p.pc.setRemoteDescription(sdp(done -> main.execute(() -> {
                if (peers.get(p.id) != p) return;
                for (IceCandidate candidate : p.candidates) p.pc.addIceCandidate(candidate); p.candidates.clear();
                if (offer) p.pc.createAnswer(sdp(answer -> main.execute(() -> { if (peers.get(p.id) == p) local(p, answer); })), new MediaConstraints());
            })), next);
            if (collision && p.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER)
                p.pc.setLocalDescription(sdp(done -> main.execute(apply)), new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
            else apply.run();
        } else if (c != null && !p.ignore) {
            IceCandidate candidate = new IceCandidate(c.isNull("sdpMid") ? null : c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
            if (p.pc.getRemoteDescription() == null) p.candidates.add(candidate); else p.pc.addIceCandidate(candidate);
        }
    }
}
