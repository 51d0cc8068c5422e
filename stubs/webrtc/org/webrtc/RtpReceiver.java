// Stand-in for the WebRTC SDK's RtpReceiver (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    RtpReceiver(MediaStreamTrack received) { track = received; }
    public MediaStreamTrack track() { return track; }
}
