// Stand-in for the WebRTC SDK's Camera2Enumerator (the SDK's native engine can't run on the JVM); it lists the same camera as Camera1Enumerator.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    private final Camera1Enumerator cameras = new Camera1Enumerator(false);
    public Camera2Enumerator(Context context) {}
    public static boolean isSupported(Context context) { return true; }
    public String[] getDeviceNames() { return cameras.getDeviceNames(); }
    public boolean isFrontFacing(String deviceName) { return cameras.isFrontFacing(deviceName); }
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return cameras.createCapturer(deviceName, eventsHandler); }
}
