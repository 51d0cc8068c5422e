// Stand-in for the WebRTC SDK's SdpObserver (the SDK's native engine can't run on the JVM).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
