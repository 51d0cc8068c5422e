// Stand-in for the WebRTC SDK's SurfaceViewRenderer (the SDK's native engine can't run on the JVM); it counts and keeps the frames it gets, without drawing them.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public volatile int frames;
    public volatile VideoFrame last;
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}
    public void setMirror(boolean mirror) {}
    public void setEnableHardwareScaler(boolean enabled) {}
    public void setScalingType(RendererCommon.ScalingType scalingType) {}
    @Override public void onFrame(VideoFrame frame) { frames++; last = frame; }
    public void release() { last = null; }
}
