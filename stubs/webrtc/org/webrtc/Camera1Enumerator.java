// Stand-in for the WebRTC SDK's Camera1Enumerator (the SDK's native engine can't run on the JVM); it lists one front camera whose capturer sends small gray I420 frames.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Lists one front-facing device, "1", on any machine; unlike the SDK, its capturer ignores the
 * events handler and emits gray I420 frames at a fortieth of the asked size on a timer.
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}
    public String[] getDeviceNames() { return new String[] {"1"}; }
    public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return new Capturer(); }

    private static final class Capturer implements CameraVideoCapturer {
        private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> { Thread t = new Thread(task, "camera"); t.setDaemon(true); return t; });
        private CapturerObserver observer;
        private ScheduledFuture<?> capture;
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver target) { observer = target; }
        public synchronized void startCapture(int width, int height, int framerate) {
            if (capture != null) capture.cancel(false);
            // Frames are 1/40 of the asked size, e.g. 32x18 for 1280x720.
            capture = thread.scheduleAtFixedRate(() -> {
                VideoFrame.I420 buffer = new VideoFrame.I420(Math.max(2, width / 40), Math.max(2, height / 40));
                Arrays.fill(buffer.data, (byte) 128);
                VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
                observer.onFrameCaptured(frame); frame.release();
            }, 0, 1000 / Math.max(1, framerate), TimeUnit.MILLISECONDS);
        }
        public synchronized void stopCapture() { if (capture != null) capture.cancel(false); capture = null; }
        public void switchCamera(CameraSwitchHandler handler) { if (handler != null) thread.execute(() -> handler.onCameraSwitchError("No other camera")); }
        public void dispose() { stopCapture(); thread.shutdown(); }
    }
}
