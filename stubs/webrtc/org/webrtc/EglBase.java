// Stand-in for the WebRTC SDK's EglBase (the SDK's native engine can't run on the JVM).
package org.webrtc;

public interface EglBase {
    interface Context {}
    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() { return context; }
            public void release() {}
        };
    }
    Context getEglBaseContext();
    void release();
}
