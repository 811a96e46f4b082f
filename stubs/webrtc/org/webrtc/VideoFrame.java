// Stand-in for the native WebRTC engine: a frame is a buffer and a rotation (the timestamp is not kept).
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();
        I420Buffer toI420();
        void retain();
        void release();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();
        ByteBuffer getDataU();
        ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
    }

    public Buffer getBuffer() { return buffer; }

    public int getRotation() { return rotation; }

    public void retain() { buffer.retain(); }

    public void release() { buffer.release(); }
}
