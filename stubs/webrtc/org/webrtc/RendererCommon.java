// Stand-in for the WebRTC SDK's RendererCommon (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    public interface RendererEvents {}
}
