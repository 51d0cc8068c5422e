// Stand-in for the WebRTC SDK's VideoTrack (the SDK's native engine can't run on the JVM); an enabled track hands its source's frames to its sinks.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();
    VideoTrack(String id) { super(id); }
    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
    void deliver(VideoFrame frame) { if (enabled()) for (VideoSink sink : sinks) sink.onFrame(frame); }
    @Override public void dispose() { sinks.clear(); }
}
