// Stand-in for the WebRTC SDK's RtpParameters (the SDK's native engine can't run on the JVM).
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public final List<Encoding> encodings = List.of(new Encoding());
    RtpParameters() {}
    public static class Encoding {
        public Integer maxBitrateBps;
        public double bitratePriority = 1.0;
        Encoding() {}
    }
}
