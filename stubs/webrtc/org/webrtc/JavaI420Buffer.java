// Stand-in for the native WebRTC engine: an I420 picture in plain Java memory. The memory is
// garbage-collected, so retain/release only mark the ownership the callers follow.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideUV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        strideUV = (width + 1) / 2;
        int chroma = strideUV * ((height + 1) / 2);
        dataY = ByteBuffer.allocateDirect(width * height);
        dataU = ByteBuffer.allocateDirect(chroma);
        dataV = ByteBuffer.allocateDirect(chroma);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return strideUV; }
    @Override public int getStrideV() { return strideUV; }

    /** Returns this buffer with one more reference, which the caller releases. */
    @Override public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override public void retain() {}
    @Override public void release() {}
}
