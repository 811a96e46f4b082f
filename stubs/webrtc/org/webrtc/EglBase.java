// Stand-in for the native WebRTC engine: a plain EGL "context" with no GL behind it.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
