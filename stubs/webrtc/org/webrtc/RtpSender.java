// Stand-in for the WebRTC SDK's RtpSender (the SDK's native engine can't run on the JVM); parameters are kept, nothing is sent.
package org.webrtc;

public class RtpSender {
    final MediaStreamTrack track;
    final String stream;
    private RtpParameters parameters = new RtpParameters();
    RtpSender(MediaStreamTrack sent, String streamId) { track = sent; stream = streamId; }
    public RtpParameters getParameters() { return parameters; }
    public boolean setParameters(RtpParameters value) { parameters = value; return true; }
}
