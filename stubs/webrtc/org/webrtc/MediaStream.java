// Stand-in for the WebRTC SDK's MediaStream (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class MediaStream {}
