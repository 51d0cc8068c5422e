/*
 * Sits between a WebRTC video source and a target sink so video can lag to match translated voice.
 * Without translated voice for the peer, frames pass straight through and the buffer is emptied.
 * With it, onFrame stores downscaled copies no more often than every 100 ms, and a main-thread
 * loop every 33 ms sends the target the newest stored frame whose capture time has not passed the
 * interpreter's video time. Frame handling, the loop and close all lock the sink; close stops the
 * loop and releases buffered frames.
 */
package online.daldaza.nexo;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

final class InterpreterVideoSink implements VideoSink {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeInterpreter interpreter;
    private final String peer;
    private final VideoSink target;
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    /**
     * Last frame handed to target by draw, compared by identity so the same frame is not sent
     * twice.
     */
    private Frame drawn;
    /**
     * Wall-clock time of the last stored frame, used for throttling.
     */
    private long previous;
    private boolean closed;
    // While translated voice plays, shows the latest buffered frame not newer than the interpreter's video time.
    private final Runnable draw = new Runnable() {
        @Override
        public void run() {
            synchronized (InterpreterVideoSink.this) {
                if (closed) return;
                if (interpreter.translatedVoice(peer) && !frames.isEmpty()) {
                    long audio = interpreter.videoTime(peer, System.currentTimeMillis());
                    // Starting from the oldest frame means that if every frame is newer than the
                    // video time, the oldest is still shown.
                    Frame next = frames.peekFirst();
                    // Frames are in arrival order, so the scan stops at the first one past the
                    // video time.
                    for (Frame frame : frames) {
                        if (frame.time <= audio) next = frame;
                        else break;
                    }
                    if (next != null && next != drawn) {
                        drawn = next;
                        target.onFrame(next.frame);
                    }
                }
            }
            // Reposted on every run, with or without voice, so only close stops the loop.
            main.postDelayed(this, 33);
        }
    };

    InterpreterVideoSink(NativeInterpreter owner, String id, VideoSink sink) {
        interpreter = owner;
        peer = id;
        target = sink;
        // Starts the draw loop right away.
        main.post(draw);
    }

    @Override public synchronized void onFrame(VideoFrame frame) {
        if (closed) return;
        if (!interpreter.translatedVoice(peer)) {
            clear(); target.onFrame(frame); return;
        }
        long now = System.currentTimeMillis();
        // Throttles storage to about 10 frames per second.
        if (now - previous < 100) return;
        previous = now;
        VideoFrame.I420Buffer source = frame.getBuffer().toI420();
        if (source == null) return;
        try {
            // Keep a downscaled copy (at most 480 px, even sizes) for delayed playback.
            double scale = Math.min(1.0, 480.0 / Math.max(source.getWidth(), source.getHeight()));
            int w = Math.max(2, ((int) (source.getWidth() * scale)) / 2 * 2);
            int h = Math.max(2, ((int) (source.getHeight() * scale)) / 2 * 2);
            VideoFrame.Buffer buffer = source.cropAndScale(0, 0, source.getWidth(), source.getHeight(), w, h);
            // After adding, the buffer is trimmed to 120 frames and to frames no older than 12 s,
            // releasing each one removed.
            frames.addLast(new Frame(now, new VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs())));
            while (frames.size() > 120 || (!frames.isEmpty() && frames.peekFirst().time < now - 12000)) frames.removeFirst().frame.release();
        } finally {
            // The I420 copy is released whatever happens, since only the cropped buffer is kept.
            source.release();
        }
    }

    /**
     * Releases every buffered frame and forgets the drawn one; callers already hold the lock.
     */
    private void clear() {
        drawn = null;
        while (!frames.isEmpty()) frames.removeFirst().frame.release();
    }

    synchronized void close() {
        // Setting closed under the lock makes any later draw or onFrame return at once.
        closed = true;
        main.removeCallbacks(draw);
        clear();
    }

    private static final class Frame {
        final long time; final VideoFrame frame;
        Frame(long when, VideoFrame value) { time = when; frame = value; }
    }
}
