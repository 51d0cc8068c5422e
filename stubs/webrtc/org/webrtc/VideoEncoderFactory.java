// Stand-in for the WebRTC SDK's VideoEncoderFactory (the SDK's native engine can't run on the JVM).
package org.webrtc;

public interface VideoEncoderFactory {}
