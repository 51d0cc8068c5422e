// Stand-in for the WebRTC SDK's AudioSource (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class AudioSource {
    AudioSource() {}
    public void dispose() {}
}
