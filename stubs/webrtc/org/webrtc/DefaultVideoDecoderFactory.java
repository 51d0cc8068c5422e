// Stand-in for the WebRTC SDK's DefaultVideoDecoderFactory (the SDK's native engine can't run on the JVM).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
