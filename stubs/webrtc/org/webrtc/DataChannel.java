// Stand-in for the WebRTC SDK's DataChannel (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class DataChannel {}
