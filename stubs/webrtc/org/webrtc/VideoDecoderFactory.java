// Stand-in for the WebRTC SDK's VideoDecoderFactory (the SDK's native engine can't run on the JVM).
package org.webrtc;

public interface VideoDecoderFactory {}
