// Stand-in for the native WebRTC engine: a plain View with a solid dark fill; it accepts frames
// and draws none of them.
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x10, 0x10, 0x10));
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

    public void setMirror(boolean mirror) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void release() {}

    @Override
    public void onFrame(VideoFrame frame) {}
}
