// Stand-in for the WebRTC SDK's PeerConnectionFactory (the SDK's native engine can't run on the JVM); the audio module runs on its own.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Every setting is ignored and initialize does nothing, unlike the SDK, which loads its native
 * library; sources and tracks carry no media, and the configuration passed to createPeerConnection
 * is not read.
 */
public class PeerConnectionFactory {
    private PeerConnectionFactory() {}
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { VideoTrack track = new VideoTrack(id); source.tracks.add(track); return track; }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) { return new PeerConnection(observer); }
    public void dispose() {}

    public static class InitializationOptions {
        private InitializationOptions() {}
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder {
            Builder() {}
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private Builder() {}
        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
}
