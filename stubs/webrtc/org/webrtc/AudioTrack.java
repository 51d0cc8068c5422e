// Stand-in for the WebRTC SDK's AudioTrack (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
