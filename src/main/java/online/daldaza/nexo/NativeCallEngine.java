/*
 * Runs one WebRTC call in a room on behalf of a CallService. It fetches ICE servers, builds the
 * local audio and video pipeline, and joins the room over the service's socket. It then keeps one
 * PeerConnection per remote participant, negotiating each through offers, answers and candidates
 * relayed as "webrtc_signal" events. Socket events enter through event(), which adds or drops
 * peers, advances invitation states and forwards caption and interpreter data; refresh() then
 * derives phase and status from peers and invitations and may hang up. State is changed on
 * service.main, so library callbacks post there and re-check closed or live(peer), because close()
 * may have run in between.
 */
package online.daldaza.nexo;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Lint's MissingPermission check is silenced for the whole class, and nothing here checks camera
 * or microphone permission before capture starts.
 */
@SuppressLint("MissingPermission")
final class NativeCallEngine {
    /**
     * Per-participant state; the flags are the negotiation guards read by offer() and
     * receiveSignal(), and candidates holds remote ICE candidates that arrive before a remote
     * description exists.
     */
    final class Peer {
        final String id;
        JSONObject info;
        PeerConnection pc;
        final ArrayList<IceCandidate> candidates = new ArrayList<>();
        /**
         * True from createOffer until the resulting local description has been signalled; it
         * blocks a second offer and marks an incoming offer as a collision.
         */
        boolean makingOffer;
        /**
         * Set when an incoming offer collided and this side is not polite; while it is set, remote
         * candidates for this peer are dropped.
         */
        boolean ignoreOffer;
        /**
         * True while setRemoteDescription is in flight, so offer() cannot start in the middle of
         * applying a remote description.
         */
        boolean settingRemote;
        /**
         * Recomputed on every connection-state change; any state other than CONNECTED clears it.
         */
        boolean connected;
        VideoTrack remoteVideo;
        AudioTrack remoteAudio;
        /**
         * The id comes from optString, so info without "id" yields an empty id; ensurePeer rejects
         * such entries before constructing a Peer.
         */
        Peer(JSONObject next) { info = next; id = next.optString("id"); }
    }
    final CallService service;
    /**
     * An empty invitation means no invitation id was given; start() then also loads room details,
     * and join() leaves invitation_id out of call_join.
     */
    final String room, invitation;
    String title; boolean video, speaker;
    /**
     * Phase values written by refresh() are preparing, calling, delivered, ringing, waiting,
     * connecting, reconnecting and active.
     */
    String status = "Conectando…", phase = "preparing", photoUrl = "";
    final NativeCaptions captions = new NativeCaptions(this);
    final NativeInterpreter interpreter = new NativeInterpreter(this);
    /**
     * joining stays true until call_join is acknowledged; while it is set, room events are queued
     * in earlyEvents and peer_left cannot hang up.
     */
    boolean audio = true, turn, joining = true, closed;
    /**
     * connectedAt stays 0 until the first connected peer; refresh() uses it to choose connecting
     * versus reconnecting, and snapshot() reports 0 as null.
     */
    long startedAt = System.currentTimeMillis(), connectedAt;
    /**
     * Latest expiry among the invitations returned by call_join, or 0 when there were none.
     */
    private long deadline;
    PeerConnectionFactory factory;
    EglBase egl;
    private AudioSource audioSource;
    private VideoSource videoSource;
    AudioTrack localAudio;
    VideoTrack localVideo;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper surface;
    private JavaAudioDeviceModule device;
    private AudioManager manager;
    private AudioFocusRequest focus;
    private ToneGenerator ringback;
    private boolean playingBack;
    /**
     * Set by the first accepted call_received event; it decides between the "no answer" and
     * "unconfirmed" hang-up reasons.
     */
    private boolean received;
    /**
     * Insertion order is kept, so snapshot() lists peers in the order they were added.
     */
    final LinkedHashMap<String, Peer> peers = new LinkedHashMap<>();
    /**
     * Maps call_id to one of pending, delivered, ringing, accepted, rejected, expired or ended.
     */
    final Map<String, String> invitations = new HashMap<>();
    /**
     * Both queues are capped at 200 entries; anything beyond the cap is dropped.
     */
    final List<JSONObject> earlyEvents = new ArrayList<>();
    final List<JSONObject> earlySignals = new ArrayList<>();
    private List<PeerConnection.IceServer> ice = new ArrayList<>();
    /**
     * Plays a 1400 ms ring tone and re-posts itself every 4000 ms. The check at the top ends the
     * loop once stopRingback() clears playingBack or the call closes, even if a run was already
     * queued.
     */
    private final Runnable ringPulse = new Runnable() {
        @Override public void run() {
            if (!playingBack || closed) return;
            if (ringback != null) ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1400);
            service.main.postDelayed(this, 4000);
        }
    };
    private final Runnable answerDeadline = this::expireInvitation;
    /**
     * Posted by refresh() when the phase becomes connecting or reconnecting. After 30 s it fails
     * the call only if no peer is connected.
     */
    private final Runnable connectionDeadline = () -> {
        if (!closed && peers.values().stream().noneMatch(peer -> peer.connected))
            fail("No se pudo conectar el audio. Intenta nuevamente.");
    };

    /**
     * Only stores its arguments; no network or media work happens until start().
     */
    NativeCallEngine(CallService owner, String roomId, boolean wantsVideo, String invitationId, String name) {
        service=owner; room=roomId; video=wantsVideo; invitation=invitationId; title=name;
    }

    /**
     * On the Api.IO thread, requests the ICE server list, then hands off to the main thread to
     * build media and join. A failed ICE request fails the call and skips the room-details lookup.
     */
    void start() {
        Api.IO.execute(() -> {
            try {
                JSONObject settings = Api.request("/api/ice", "GET", null);
                ArrayList<PeerConnection.IceServer> parsed = new ArrayList<>();
                JSONArray all = settings.optJSONArray("iceServers");
                if (all != null) for (int index=0; index<all.length(); index++) {
                    JSONObject entry = all.getJSONObject(index);
                    JSONArray urls = entry.optJSONArray("urls"); ArrayList<String> values = new ArrayList<>();
                    // Each entry's urls may be a JSON array or a single string. A malformed entry
                    // throws, which sends the whole request to the catch below.
                    if (urls != null) for (int position=0; position<urls.length(); position++) values.add(urls.getString(position));
                    else values.add(entry.getString("urls"));
                    // A missing username or credential becomes an empty string.
                    parsed.add(PeerConnection.IceServer.builder(values)
                            .setUsername(entry.optString("username", ""))
                            .setPassword(entry.optString("credential", "")).createIceServer());
                }
                // The closed check covers a hang-up during the network request. Any exception from
                // media() or join(), such as refused audio focus or a missing camera, fails the
                // call.
                service.main.post(() -> {
                    if (closed) return; ice=parsed; turn=settings.optBoolean("turn_configured");
                    try { media(); join(); } catch (Exception e) { fail("No se pudo iniciar el audio o la cámara."); }
                });
                // With an invitation, the room-details request is skipped.
                if (!invitation.isEmpty()) return;
            } catch (Exception e) { service.main.post(() -> fail("No se pudo preparar la conexión. Revisa internet.")); return; }
            try {
                // Failures here are ignored, and the title keeps its constructor value; a room
                // without a name gets the default label.
                JSONObject details = Api.request("/api/rooms/"+room, "GET", null);
                String name = details.getJSONObject("room").optString("name", "Llamada NEXO");
                String photo = details.getJSONObject("room").optString("avatar_url", "");
                service.main.post(() -> { if (!closed) { title=name; photoUrl=photo; service.changed(); } });
            } catch (Exception ignored) {}
        });
    }

    /**
     * The library is initialized first, then communication mode is set. One EGL context is created
     * and shared by the video encoder, the decoder and the camera surface. The audio device module
     * feeds played samples to captions and recorded buffers to the interpreter.
     */
    private void media() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(service).createInitializationOptions());
        manager=service.getSystemService(AudioManager.class); manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        egl=EglBase.create();
        device=JavaAudioDeviceModule.builder(service)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setUseStereoInput(false)
                .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                .setPlaybackSamplesReadyCallback(captions::received)
                .setAudioBufferCallback(interpreter::recorded)
                .createAudioDeviceModule();
        factory=PeerConnectionFactory.builder().setAudioDeviceModule(device)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
        // Adds the four legacy audio-processing constraints as optional, each set to "true".
        MediaConstraints audioConstraints=new MediaConstraints();
        for (String name: List.of("googEchoCancellation", "googNoiseSuppression", "googAutoGainControl", "googHighpassFilter"))
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair(name, "true"));
        audioSource=factory.createAudioSource(audioConstraints);
        localAudio=factory.createAudioTrack("nexo-audio", audioSource);
        // The video track is created and added to every peer even for audio calls, only disabled,
        // so camera() toggles setEnabled rather than adding a track.
        videoSource=factory.createVideoSource(false);
        localVideo=factory.createVideoTrack("nexo-video", videoSource); localVideo.setEnabled(video);
        manager=service.getSystemService(AudioManager.class); manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Only a permanent AUDIOFOCUS_LOSS fails the call; transient focus changes are ignored.
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(change -> { if (change == AudioManager.AUDIOFOCUS_LOSS) service.main.post(() -> fail("Otra llamada tomó el audio del teléfono.")); }).build();
        // Throwing here reaches the catch in start(), which fails the call.
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IllegalStateException("Audio ocupado");
        // Speaker output defaults to on for video calls and off for audio calls.
        speaker=video; route(); if (video) startCamera();
    }

    /**
     * Chains two acknowledged emits, room_enter and then call_join; an error from either fails the
     * call.
     */
    private void join() {
        if (closed) return;
        service.emit("room_enter", Api.json("room_id", room), entered -> {
            if (closed) return; JSONObject request=Api.json("room_id", room, "audio", true, "video", video, "interpreter_supported", true);
            try { if (!invitation.isEmpty()) request.put("invitation_id", invitation); } catch (JSONException ignored) {}
            service.emit("call_join", request, ok -> {
                // joining is cleared before the replay below, so replayed events are handled
                // instead of being queued again.
                if (closed) return; joining=false; captions.state(ok.optJSONObject("captions"));
                interpreter.state(ok.optJSONObject("interpreter"));
                JSONArray peersList=ok.optJSONArray("peers");
                // Null entries and the local socket id are filtered out by ensurePeer.
                if (peersList != null) for (int index=0; index<peersList.length(); index++) ensurePeer(peersList.optJSONObject(index));
                JSONArray pending=ok.optJSONArray("invitations");
                if (pending != null) for (int index=0; index<pending.length(); index++) { JSONObject entry=pending.optJSONObject(index); if (entry != null) {
                    // deadline becomes the maximum expiry over all returned invitations.
                    invitations.put(entry.optString("call_id"), "pending"); deadline=Math.max(deadline, CallRules.expires(entry)); } }
                // The queue is copied and cleared before replay, so events added during the replay
                // cannot make the loop run forever.
                ArrayList<JSONObject> queued=new ArrayList<>(earlyEvents); earlyEvents.clear();
                for (JSONObject item: queued) event(item.optString("event"), item.optJSONObject("data"));
                // The answer deadline is the invitation expiry, or startedAt plus 60 s, with a
                // floor of 1000 ms. Example: deadline 0, startedAt 10 000 and now 25 000 give 70
                // 000 − 25 000 = 45 000 ms; an expiry already past gives 1000 ms.
                if (!closed) { refresh(); service.main.postDelayed(answerDeadline, Math.max(1000, (deadline == 0 ? startedAt + 60000 : deadline) - System.currentTimeMillis())); }
            }, error -> fail(error));
        }, error -> fail(error));
    }

    /**
     * Acts only when nobody ever connected, no peer exists and at least one invitation was
     * tracked; otherwise the deadline passes silently.
     */
    private void expireInvitation() {
        if (closed || connectedAt != 0 || !peers.isEmpty() || invitations.isEmpty()) return;
        service.hangup(received ? "No contestaron" : "No se confirmó la recepción",
                received ? "no_answer" : "unconfirmed");
    }

    /**
     * Returns the existing peer with refreshed info, or creates a PeerConnection for a new id. It
     * returns null when closed, for null info, for an empty id, or for this device's own socket
     * id.
     */
    private Peer ensurePeer(JSONObject info) {
        if (closed || info == null) return null; String peerId=info.optString("id");
        if (peerId.isEmpty() || peerId.equals(service.socket.id())) return null;
        Peer existing=peers.get(peerId); if (existing != null) { existing.info=info; return existing; }
        Peer peer=new Peer(info); peers.put(peerId, peer);
        PeerConnection.RTCConfiguration configuration=new PeerConnection.RTCConfiguration(ice);
        configuration.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy=PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.continualGatheringPolicy=PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Observer callbacks run on WebRTC threads, so each posts to main before touching shared
        // state.
        peer.pc=factory.createPeerConnection(configuration, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
            // Local candidates are signalled one by one as they are gathered.
            @Override public void onIceCandidate(IceCandidate candidate) { service.main.post(() -> { if (live(peer))
                signal(peer, Api.json("candidate", Api.json("candidate", candidate.sdp, "sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex))); }); }
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel channel) {}
            // Only the side for which CallRules.polite(self, peer) is false creates offers, and
            // only once the socket has an id.
            @Override public void onRenegotiationNeeded() { service.main.post(() -> { if (live(peer) && service.socket.id() != null && !CallRules.polite(service.socket.id(), peer.id)) offer(peer); }); }
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { service.main.post(() -> { if (!live(peer)) return;
                if (receiver.track() instanceof VideoTrack) peer.remoteVideo=(VideoTrack) receiver.track();
                else if (receiver.track() instanceof AudioTrack) { peer.remoteAudio=(AudioTrack) receiver.track();
                    // Remote audio starts disabled when interpreter.voice reports true for this
                    // peer.
                    peer.remoteAudio.setEnabled(!interpreter.voice(peer.id)); }
                service.changed(); }); }
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) { service.main.post(() -> {
                if (closed || !peers.containsKey(peer.id)) return; peer.connected=state == PeerConnection.PeerConnectionState.CONNECTED;
                // A FAILED state gets a 10 s grace period; the call fails only if the same peer is
                // still listed and not connected by then.
                if (state == PeerConnection.PeerConnectionState.FAILED) service.main.postDelayed(() -> { if (!closed && !peer.connected && peers.containsKey(peer.id)) fail("No se pudo recuperar la conexión de audio."); }, 10000);
                refresh(); }); }
        });
        // A null connection from the factory fails the whole call.
        if (peer.pc == null) { fail("No se pudo crear la conexión de audio."); return null; }
        // The audio sender's encodings are capped at 64 000 bps and given bitratePriority 2.0.
        RtpSender sender=peer.pc.addTrack(localAudio, List.of("nexo"));
        RtpParameters params=sender.getParameters();
        for (RtpParameters.Encoding encoding: params.encodings) {
            encoding.maxBitrateBps = 64_000;
            encoding.bitratePriority = 2.0;
        }
        sender.setParameters(params);
        peer.pc.addTrack(localVideo, List.of("nexo"));
        // Buffered signals from this peer are removed from earlySignals and replayed in arrival
        // order. Because the peer is now in the map, receiveSignal applies them rather than
        // queuing them again.
        ArrayList<JSONObject> matching=new ArrayList<>(earlySignals); earlySignals.removeIf(item -> peerId.equals(item.optString("from")));
        for (JSONObject item: matching) if (peerId.equals(item.optString("from"))) receiveSignal(item);
        refresh(); return peer;
    }

    /**
     * True only while the call is open and this exact Peer object is still stored under its id, so
     * callbacks from a peer that left, or was replaced under the same id, are ignored.
     */
    private boolean live(Peer peer) { return !closed && peer.pc != null && peers.get(peer.id) == peer; }
    /**
     * No offer is made while one is already in progress, while a remote description is being
     * applied, or outside the STABLE signaling state.
     */
    private void offer(Peer peer) {
        if (!live(peer) || peer.makingOffer || peer.settingRemote
                || peer.pc.signalingState() != PeerConnection.SignalingState.STABLE) return;
        peer.makingOffer=true; peer.pc.createOffer(new SDP() { @Override public void onCreateSuccess(SessionDescription description) {
            service.main.post(() -> { if (live(peer)) {
                // An incoming offer may have changed the state while createOffer ran; in that case
                // this offer is dropped.
                if (peer.pc.signalingState() != PeerConnection.SignalingState.STABLE) { peer.makingOffer=false; return; }
                local(peer, description, () -> peer.makingOffer=false); } }); }
            @Override public void onCreateFailure(String error) { service.main.post(() -> { peer.makingOffer=false;
                if (live(peer)) fail("No se pudo negociar el audio."); }); }
        }, new MediaConstraints());
    }
    /**
     * Sets the local description and only after success signals its type and SDP, then runs
     * complete.
     */
    private void local(Peer peer, SessionDescription description, Runnable complete) {
        if (!live(peer)) return;
        peer.pc.setLocalDescription(new SDP() { @Override public void onSetSuccess() { service.main.post(() -> {
            if (!live(peer)) return; signal(peer, Api.json("description", Api.json("type", description.type.canonicalForm(), "sdp", description.description))); complete.run(); }); }
            @Override public void onSetFailure(String error) { service.main.post(() -> { if (live(peer)) fail("No se pudo establecer el audio."); }); }
        }, description);
    }
    /**
     * Adds the target id under "to". An emit error fails the call only if the peer is still
     * listed.
     */
    private void signal(Peer peer, JSONObject data) {
        if (!live(peer)) return; try { data.put("to", peer.id); } catch (JSONException ignored) {}
        service.emit("webrtc_signal", data, ok -> {}, error -> { if (!closed && peers.containsKey(peer.id)) fail(error); });
    }

    /**
     * Signals from an unknown sender are buffered, up to 200, until ensurePeer creates that peer.
     */
    private void receiveSignal(JSONObject data) {
        if (closed) return; Peer peer=peers.get(data.optString("from"));
        if (peer == null) { if (earlySignals.size() < 200) earlySignals.add(data); return; }
        JSONObject description=data.optJSONObject("description"), candidate=data.optJSONObject("candidate");
        // A collision is an incoming offer that arrives while this side is making an offer or is
        // not in STABLE.
        if (description != null) { boolean collision=description.optString("type").equals("offer") && (peer.makingOffer || peer.pc.signalingState() != PeerConnection.SignalingState.STABLE);
            // On a collision the impolite side ignores the incoming offer and keeps its own; the
            // polite side continues.
            peer.ignoreOffer=collision && !CallRules.polite(service.socket.id(), peer.id); if (peer.ignoreOffer) return;
            SessionDescription next=new SessionDescription(SessionDescription.Type.fromCanonicalForm(description.optString("type")), description.optString("sdp"));
            // A polite side holding its own local offer rolls it back first and applies the remote
            // offer only after the rollback succeeds.
            Runnable apply=() -> remote(peer, next); if (collision && peer.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER)
                peer.pc.setLocalDescription(new SDP() { @Override public void onSetSuccess() { service.main.post(() -> { if (live(peer)) apply.run(); }); }
                    @Override public void onSetFailure(String error) { service.main.post(() -> { if (live(peer)) fail("No se pudo sincronizar la llamada."); }); }
                }, new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
            else apply.run();
        } else if (candidate != null && !peer.ignoreOffer) { IceCandidate value=new IceCandidate(candidate.isNull("sdpMid") ? null : candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex", 0), candidate.optString("candidate"));
            // Candidates are queued until a remote description exists; remote() adds them after
            // its description is set.
            if (peer.pc.getRemoteDescription() == null) peer.candidates.add(value); else peer.pc.addIceCandidate(value);
        }
    }

    /**
     * After the remote description is set, queued candidates are flushed. If the description was
     * an offer, an answer is created and sent through local() with no completion action.
     */
    private void remote(Peer peer, SessionDescription description) {
        if (!live(peer)) return; peer.settingRemote=true;
        peer.pc.setRemoteDescription(new SDP() { @Override public void onSetSuccess() { service.main.post(() -> { if (!live(peer)) return; peer.settingRemote=false;
            for (IceCandidate value: peer.candidates) peer.pc.addIceCandidate(value); peer.candidates.clear();
            if (description.type == SessionDescription.Type.OFFER) peer.pc.createAnswer(new SDP() { @Override public void onCreateSuccess(SessionDescription answer) {
                service.main.post(() -> { if (live(peer)) local(peer, answer, () -> {}); }); }
                @Override public void onCreateFailure(String error) { service.main.post(() -> { if (live(peer)) fail("No se pudo contestar el audio."); }); }
            }, new MediaConstraints()); }); }
            @Override public void onSetFailure(String error) { service.main.post(() -> { if (live(peer)) fail("No se pudo conectar el audio entre dispositivos."); }); }
        }, description);
    }

    /**
     * Only call_state and the default branch filter by room_id; the other event types are applied
     * whatever room they name.
     */
    void event(String type, JSONObject data) {
        if (closed || data == null) return;
        switch (type) {
            case "peer_joined": ensurePeer(data); break;
            case "peer_left":
                interpreter.peerLeft(data.optString("id"));
                // An unknown id removes nothing but still reaches the hang-up check below.
                Peer removed=peers.remove(data.optString("id")); if (removed != null) { CallActivity.detachVisible(); removed.pc.close(); removed.pc.dispose(); }
                // Hangs up once the last peer is gone, no invitation is still pending and joining
                // has finished.
                if (peers.isEmpty() && !pending() && !joining) service.hangup("Llamada finalizada"); else refresh(); break;
            case "call_state": {
                if (!room.equals(data.optString("room_id"))) return;
                // Refreshes info only for peers already known; unknown entries are ignored and
                // never create peers.
                JSONArray all=data.optJSONArray("peers"); if (all != null) for (int index=0; index<all.length(); index++) { JSONObject item=all.optJSONObject(index); Peer peer=item == null ? null : peers.get(item.optString("id")); if (peer != null) peer.info=item; }
                service.changed(); break; }
            case "caption_state": captions.state(data); break;
            case "call_caption": captions.line(data); break;
            case "interpreter_state": interpreter.state(data); break;
            case "interpreter_cue": interpreter.cue(data); break;
            case "webrtc_signal": receiveSignal(data); break;
            default: {
                if (!room.equals(data.optString("room_id"))) return;
                // Room events that arrive before call_join is acknowledged are queued, up to 200,
                // and replayed by join().
                if (joining) { if (earlyEvents.size() < 200) earlyEvents.add(Api.json("event", type, "data", data)); return; }
                // Events for call ids that call_join did not return are ignored.
                String callId=data.optString("call_id"); if (!invitations.containsKey(callId)) return; String previous=invitations.get(callId);
                if (type.equals("call_received")) {
                    // A receipt only advances pending, delivered or ringing, and ringing is
                    // sticky. Example: pending plus audible false gives delivered; a later audible
                    // true gives ringing; a later non-audible receipt keeps ringing.
                    if (!List.of("pending", "delivered", "ringing").contains(previous)) return;
                    received = true;
                    invitations.put(callId, data.optBoolean("audible") || previous.equals("ringing") ? "ringing" : "delivered"); }
                else if (type.equals("call_accept")) invitations.put(callId, "accepted");
                else if (type.equals("call_reject")) invitations.put(callId, "rejected");
                else if (type.equals("call_timeout")) invitations.put(callId, "expired");
                else if (type.equals("call_end") || type.equals("call_cancel")) invitations.put(callId, "ended");
                refresh();
            }
        }
    }
    private boolean pending() { return invitations.values().stream().anyMatch(value -> List.of("pending", "delivered", "ringing").contains(value)); }
    /**
     * The first matching branch wins: any connected peer, then no peers and no accepted
     * invitation, then the connecting or reconnecting fallback.
     */
    private void refresh() {
        if (closed) return; String previous=phase;
        // Becoming active records connectedAt once, cancels the connection deadline and stops the
        // ringback.
        if (peers.values().stream().anyMatch(peer -> peer.connected)) { phase="active"; status="En llamada";
            if (connectedAt == 0) connectedAt=System.currentTimeMillis(); service.main.removeCallbacks(connectionDeadline); stopRingback(); }
        else if (peers.isEmpty() && !invitations.containsValue("accepted")) {
            if (joining) { phase="preparing"; status="Conectando…"; }
            else if (pending()) { phase=invitations.containsValue("ringing") ? "ringing" : invitations.containsValue("delivered")
                    ? "delivered" : "calling"; status=phase.equals("ringing") ? "Sonando…" : phase.equals("delivered") ? "Aviso entregado" : "Llamando…"; startRingback(); }
            else if (invitations.isEmpty()) { phase="waiting"; status="En la llamada del Room"; stopRingback(); }
            else { boolean allRejected = invitations.values().stream().allMatch(v -> v.equals("rejected"));
                service.hangup(allRejected ? "Llamada rechazada"
                        : received ? "No contestaron" : "No disponible",
                        allRejected ? "rejected" : received ? "no_answer" : "unconfirmed");
                // Returning skips service.changed(), since the call is being hung up.
                return; }
        } else { phase=connectedAt == 0 ? "connecting" : "reconnecting"; status=connectedAt == 0 ? "Conectando llamada…" : "Reconectando…"; stopRingback();
            // The 30 s connection deadline restarts only when the phase changes, so repeated
            // refreshes in the same phase do not extend it.
            if (!previous.equals(phase)) { service.main.removeCallbacks(connectionDeadline); service.main.postDelayed(connectionDeadline, 30000); } }
        service.changed();
    }
    /**
     * The tone generator is created lazily on the voice-call stream at volume 65, and a creation
     * failure is swallowed, leaving no ringback. The playingBack guard stops a second pulse loop
     * from starting.
     */
    private void startRingback() { if (!playingBack) try { if (ringback == null) ringback=new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65); playingBack=true; ringPulse.run(); } catch (Exception ignored) {} }
    private void stopRingback() { playingBack=false; service.main.removeCallbacks(ringPulse); if (ringback != null) ringback.stopTone(); }

    /**
     * Flips the audio flag, tells the interpreter, and broadcasts it through media_state.
     */
    void mute() { if (closed || localAudio == null) return; audio=!audio; interpreter.microphone(audio); mediaState(); }
    void camera() {
        if (closed) return;
        // If enabling the camera throws, video is forced off, the track is disabled and an error
        // message is stored for the UI.
        try { video=!video; if (video) startCamera(); else if (capturer != null) capturer.stopCapture();
            localVideo.setEnabled(video); mediaState(); }
        catch (Exception ignored) { video=false; localVideo.setEnabled(false);
            service.lastMessage="No se pudo activar la cámara."; mediaState(); }
    }
    /**
     * The capturer is created once, preferring a front-facing camera and otherwise the first
     * listed one. Each call restarts capture at 1280×720 and 24 fps.
     */
    private void startCamera() {
        if (capturer == null) { CameraEnumerator enumerator=Camera2Enumerator.isSupported(service)
                    ? new Camera2Enumerator(service) : new Camera1Enumerator(false);
            String name=null; for (String item: enumerator.getDeviceNames()) if (enumerator.isFrontFacing(item)) { name=item; break; }
            if (name == null && enumerator.getDeviceNames().length > 0) name=enumerator.getDeviceNames()[0]; if (name == null) throw new IllegalStateException("Sin cámara");
            capturer=enumerator.createCapturer(name, null); surface=SurfaceTextureHelper.create("NEXO-camera", egl.getEglBaseContext());
            capturer.initialize(surface, service, videoSource.getCapturerObserver());
        }
        capturer.startCapture(1280, 720, 24);
    }
    /**
     * Does nothing before a capturer exists.
     */
    void flip() { if (capturer != null) capturer.switchCamera(null); }
    void speaker() { speaker=!speaker; route(); interpreter.routeChanged(); service.changed(); }
    /**
     * On Android 12 and later the communication-device API is used, and nothing changes if no
     * built-in speaker is listed; older versions toggle speakerphone.
     */
    private void route() {
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Speaker on: pick the built-in speaker as communication device; off: clear it.
            if (!speaker) { manager.clearCommunicationDevice(); return; }
            for (AudioDeviceInfo output: manager.getAvailableCommunicationDevices())
                if (output.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                { manager.setCommunicationDevice(output); return; }
        } else manager.setSpeakerphoneOn(speaker);
    }
    /**
     * Returns null below Android 12 or before media() has set the manager.
     */
    AudioDeviceInfo voiceOutputDevice() {
        return manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                ? null : manager.getCommunicationDevice();
    }

    /**
     * Formats current over maximum voice-call volume, for example "5 / 10".
     */
    String voiceVolume() {
        return manager == null ? "—"
                : manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                + " / " + manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Without a reported device the speaker flag decides the label; any unlisted device type is
     * labelled as headphones.
     */
    String voiceRouteLabel() {
        AudioDeviceInfo route=voiceOutputDevice();
        if (route == null) return speaker ? "altavoz" : "audio de llamada";
        switch (route.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "altavoz";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "auricular";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "Bluetooth";
            default:
                return "auriculares";
        }
    }
    /**
     * speaking is sent as false, and emit errors are ignored.
     */
    private void mediaState() { service.emit("media_state", Api.json("audio", audio, "video", video,
            "speaking", false), ok -> {}, error -> {}); service.changed(); }
    /**
     * Does nothing once closed; otherwise it hangs up with the reason "failed".
     */
    private void fail(String message) { if (!closed) service.hangup(message, "failed"); }
    /**
     * Peer entries are the info objects as last received from the server.
     */
    JSONObject snapshot() {
        JSONArray all=new JSONArray(); for (Peer peer: peers.values()) all.put(peer.info);
        return Api.json("roomId", room, "phase", phase, "audio", audio, "video", video,
                "joining", joining, "startedAt", startedAt,
                "connectedAt", connectedAt == 0 ? JSONObject.NULL : connectedAt,
                "peers", all, "turnConfigured", turn, "error", service.lastMessage,
                "feedbackRoomId", room, "captions", captions.state,
                "captionLines", captions.snapshotLines(),
                "interpreter", interpreter.state,
                "interpreterSettings", interpreter.settings,
                "interpreterError", interpreter.error);
    }
    /**
     * A second call returns at once. Peer connections are closed and disposed before the tracks,
     * sources and factory they use; the device module and EGL context come next, and audio focus,
     * routing and mode are restored last.
     */
    void close() {
        if (closed) return; closed=true;
        captions.close();
        interpreter.close();
        CallActivity.detachVisible();
        stopRingback(); if (ringback != null) ringback.release();
        service.main.removeCallbacks(answerDeadline); service.main.removeCallbacks(connectionDeadline);
        for (Peer peer: peers.values()) if (peer.pc != null) { peer.pc.close(); peer.pc.dispose(); }
        peers.clear(); if (capturer != null) { try { capturer.stopCapture(); } catch (Exception ignored) {} capturer.dispose(); }
        if (localAudio != null) localAudio.dispose(); if (localVideo != null) localVideo.dispose();
        if (audioSource != null) audioSource.dispose(); if (videoSource != null) videoSource.dispose();
        if (surface != null) surface.dispose(); if (factory != null) factory.dispose();
        if (device != null) device.release(); if (egl != null) egl.release();
        if (manager != null) { if (focus != null) manager.abandonAudioFocusRequest(focus);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice(); else manager.setSpeakerphoneOn(false);
            manager.setMode(AudioManager.MODE_NORMAL); }
    }
    /**
     * No-op SdpObserver base, so each anonymous observer overrides only the callbacks it needs.
     */
    private static abstract class SDP implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
