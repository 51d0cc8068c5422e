// Stand-in for the WebRTC SDK's VideoSink (the SDK's native engine can't run on the JVM).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
