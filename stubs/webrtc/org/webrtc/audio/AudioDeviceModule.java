// Stand-in for the WebRTC SDK's AudioDeviceModule (the SDK's native engine can't run on the JVM).
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
