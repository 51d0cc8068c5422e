// Stand-in for the WebRTC SDK's PeerConnection (the SDK's native engine can't run on the JVM): it negotiates SDP with
// the real signaling states and reports one loopback host candidate, but carries no media.
package org.webrtc;

import static org.webrtc.PeerConnection.SignalingState.*;
import static org.webrtc.SessionDescription.Type.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Negotiates offers and answers through the JSEP signaling states on one daemon thread but moves
 * no media: unlike the SDK, it reads only the m= and a=mid: lines of an SDP, reports CONNECTED as
 * soon as signaling is stable with both descriptions set, with no ICE or DTLS, and gathers a
 * single loopback host candidate after the first local description.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        default void onConnectionChange(PeerConnectionState state) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;
        private IceServer(List<String> u, String name, String secret) { urls = u; username = name; password = secret; }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";
            private Builder(List<String> u) { urls = u; }
            public Builder setUsername(String value) { username = value; return this; }
            public Builder setPassword(String value) { password = value; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "peer-connection"); t.setDaemon(true); return t; });
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final Set<String> receiving = new HashSet<>();
    private final AtomicBoolean negotiation = new AtomicBoolean();
    private final long session = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private final int port = ThreadLocalRandom.current().nextInt(49152, 65536);
    private volatile SignalingState state = STABLE;
    private volatile SessionDescription local, remote;
    private SessionDescription stableLocal, stableRemote;
    private boolean gathered, connected;

    PeerConnection(Observer events) { observer = events; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
        senders.add(sender);
        // Tracks added before the event runs share one.
        if (!negotiation.getAndSet(true)) post(() -> { negotiation.set(false); observer.onRenegotiationNeeded(); });
        return sender;
    }

    public void createOffer(SdpObserver done, MediaConstraints constraints) {
        post(() -> {
            if (state != STABLE && state != HAVE_LOCAL_OFFER) { done.onCreateFailure("createOffer in state " + state); return; }
            List<String[]> media = new ArrayList<>();
            for (RtpSender sender : senders) media.add(new String[] {kind(sender.track), String.valueOf(media.size()), msid(sender)});
            done.onCreateSuccess(new SessionDescription(OFFER, sdp(media)));
        });
    }

    public void createAnswer(SdpObserver done, MediaConstraints constraints) {
        post(() -> {
            if (state != HAVE_REMOTE_OFFER && state != HAVE_LOCAL_PRANSWER) { done.onCreateFailure("createAnswer in state " + state); return; }
            // The answer mirrors the offer's m= lines, each sending a local track of its kind when there is one.
            List<RtpSender> free = new ArrayList<>(senders);
            List<String[]> media = media(remote.description);
            for (String[] line : media) for (RtpSender sender : free)
                if (kind(sender.track).equals(line[0])) { line[2] = msid(sender); free.remove(sender); break; }
            done.onCreateSuccess(new SessionDescription(ANSWER, sdp(media)));
        });
    }

    public void setLocalDescription(SdpObserver done, SessionDescription description) { post(() -> apply(done, description, true)); }
    public void setRemoteDescription(SdpObserver done, SessionDescription description) { post(() -> apply(done, description, false)); }
    public SignalingState signalingState() { return state; }
    public SessionDescription getRemoteDescription() { return remote; }
    /**
     * Unlike the SDK, the candidate is never used; the result only says whether a remote
     * description is set and the connection is not closed.
     */
    public boolean addIceCandidate(IceCandidate candidate) { return remote != null && state != CLOSED; }

    public void close() {
        post(() -> { if (state == CLOSED) return;
            observer.onSignalingChange(state = CLOSED); observer.onConnectionChange(PeerConnectionState.CLOSED); });
    }

    public void dispose() { close(); thread.shutdown(); }

    private void post(Runnable task) { if (!thread.isShutdown()) thread.execute(task); }

    private void apply(SdpObserver done, SessionDescription description, boolean isLocal) {
        SignalingState next = next(description.type, isLocal);
        // Any SDP starting with v=0 passes; unlike the SDK, nothing else in it is checked.
        if (next == null || description.type != ROLLBACK && !description.description.startsWith("v=0")) {
            done.onSetFailure("Can't set " + (isLocal ? "local " : "remote ") + description.type.canonicalForm() + " in state " + state); return; }
        if (description.type == ROLLBACK) { local = stableLocal; remote = stableRemote; }
        else if (isLocal) local = description;
        else {
            remote = description;
            for (String[] line : media(description.description)) if (line[0].matches("audio|video") && receiving.add(line[1])) {
                String id = UUID.randomUUID().toString();
                observer.onAddTrack(new RtpReceiver(line[0].equals("audio") ? new AudioTrack(id) : new VideoTrack(id)), new MediaStream[0]);
            }
        }
        if (next == STABLE) { stableLocal = local; stableRemote = remote; }
        if (next != state) observer.onSignalingChange(state = next);
        done.onSetSuccess();
        if (isLocal && description.type != ROLLBACK && !gathered) {
            gathered = true; observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 UDP 2122252543 127.0.0.1 " + port + " typ host")); }
        if (next == STABLE && local != null && remote != null && !connected) {
            connected = true; observer.onConnectionChange(PeerConnectionState.CONNECTED); }
    }

    // The state a description of this type and side leads to, or null where JSEP refuses it.
    private SignalingState next(SessionDescription.Type type, boolean isLocal) {
        SignalingState offer = isLocal ? HAVE_LOCAL_OFFER : HAVE_REMOTE_OFFER, answering = isLocal ? HAVE_REMOTE_OFFER : HAVE_LOCAL_OFFER,
                provisional = isLocal ? HAVE_LOCAL_PRANSWER : HAVE_REMOTE_PRANSWER;
        switch (type) {
            case OFFER: return state == STABLE || state == offer ? offer : null;
            case ROLLBACK: return state == HAVE_LOCAL_OFFER || state == HAVE_REMOTE_OFFER ? STABLE : null;
            default: return state != answering && state != provisional ? null : type == ANSWER ? STABLE : provisional;
        }
    }

    private static String kind(MediaStreamTrack track) { return track instanceof AudioTrack ? "audio" : "video"; }
    private static String msid(RtpSender sender) { return sender.stream + " " + sender.track.id; }

    // {kind, mid, msid} for each m= line of an SDP.
    private static List<String[]> media(String sdp) {
        List<String[]> media = new ArrayList<>();
        for (String line : sdp.split("\r?\n"))
            if (line.startsWith("m=")) media.add(new String[] {line.substring(2).split(" ")[0], String.valueOf(media.size()), null});
            else if (line.startsWith("a=mid:") && !media.isEmpty()) media.get(media.size() - 1)[1] = line.substring(6);
        return media;
    }

    private String sdp(List<String[]> media) {
        StringBuilder text = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String[] line : media) {
            boolean audio = line[0].equals("audio");
            // Codecs and ports are fixed here, Opus as 111 for audio and VP8 as 96 for video, and
            // no ICE credentials or DTLS fingerprint are written, unlike the SDK's SDP.
            text.append("m=").append(line[0]).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(line[1]).append(line[2] == null ? "\r\na=recvonly" : "\r\na=sendrecv\r\na=msid:" + line[2])
                    .append(audio ? "\r\na=rtpmap:111 opus/48000/2\r\n" : "\r\na=rtpmap:96 VP8/90000\r\n");
        }
        return text.toString();
    }
}
