// Stand-in for the WebRTC SDK's CapturerObserver (the SDK's native engine can't run on the JVM).
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
