// Stand-in for the WebRTC SDK's SurfaceTextureHelper (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
