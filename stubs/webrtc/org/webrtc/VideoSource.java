// Stand-in for the WebRTC SDK's VideoSource (the SDK's native engine can't run on the JVM); captured frames go to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    VideoSource() {}
    public CapturerObserver getCapturerObserver() { return frame -> { for (VideoTrack track : tracks) track.deliver(frame); }; }
    public void dispose() { tracks.clear(); }
}
