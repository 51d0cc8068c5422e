// Stand-in for the WebRTC SDK's MediaStreamTrack (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private volatile boolean enabled = true;
    MediaStreamTrack(String trackId) { id = trackId; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() {}
}
