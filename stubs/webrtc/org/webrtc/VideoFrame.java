// Stand-in for the WebRTC SDK's VideoFrame (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();
        I420Buffer toI420();
        void release();
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }
    public interface I420Buffer extends Buffer {}

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) { this.buffer = buffer; this.rotation = rotation; this.timestampNs = timestampNs; }
    public Buffer getBuffer() { return buffer; }
    public int getRotation() { return rotation; }
    public long getTimestampNs() { return timestampNs; }
    public void release() { buffer.release(); }

    // Y plane (width x height), then U and V (half size, rounded up) in one array; memory is left to the GC.
    static final class I420 implements I420Buffer {
        final int width, height;
        final byte[] data;
        I420(int w, int h) { width = w; height = h; data = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)]; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public I420Buffer toI420() { return this; }
        public void release() {}
        // Nearest-neighbour crop and scale of each plane.
        public Buffer cropAndScale(int x, int y, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            I420 out = new I420(scaleWidth, scaleHeight);
            for (int p = 0, from = 0, to = 0; p < 3; p++) {
                int s = p == 0 ? 0 : 1, w = (width + s) >> s, h = (height + s) >> s, ow = (scaleWidth + s) >> s, oh = (scaleHeight + s) >> s;
                for (int r = 0; r < oh; r++) for (int c = 0; c < ow; c++)
                    out.data[to + r * ow + c] = data[from + Math.min(h - 1, (y + (r << s) * cropHeight / scaleHeight) >> s) * w
                            + Math.min(w - 1, (x + (c << s) * cropWidth / scaleWidth) >> s)];
                from += w * h; to += ow * oh;
            }
            return out;
        }
    }
}
