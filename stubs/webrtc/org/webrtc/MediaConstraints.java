// Stand-in for the WebRTC SDK's MediaConstraints (the SDK's native engine can't run on the JVM).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> optional = new ArrayList<>();
    public static class KeyValuePair {
        final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
}
