// Stand-in for the native WebRTC engine: renderer settings types.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    /** The stand-in renderer reports no events. */
    public interface RendererEvents {}
}
