package ru.fenrivan.camera.data.snapshot

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream
import org.webrtc.VideoFrame

/**
 * JPEG из I420-плоскостей кадра (через NV21 и [YuvImage]). Кадр не освобождается: им по-прежнему
 * владеет вызывающий; отпускается только буфер, полученный из toI420().
 */
object VideoFrameJpeg {

    fun toJpeg(frame: VideoFrame, quality: Int): ByteArray {
        val i420 = frame.buffer.toI420() ?: error("VideoFrame.toI420() returned null")
        try {
            val w = i420.width
            val h = i420.height
            val out = ByteArrayOutputStream()
            YuvImage(toSemiPlanar(i420, vFirst = true), ImageFormat.NV21, w, h, null)
                .compressToJpeg(Rect(0, 0, w, h), quality, out)
            return out.toByteArray()
        } finally {
            i420.release()
        }
    }

    /**
     * Плоскость Y без отступов строк, затем чередующиеся пары цветности: V,U (NV21) при [vFirst],
     * иначе U,V (NV12, вход видеокодера клипов).
     */
    internal fun toSemiPlanar(i420: VideoFrame.I420Buffer, vFirst: Boolean): ByteArray {
        val w = i420.width
        val h = i420.height
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        val out = ByteArray(w * h + 2 * cw * ch)
        val y = i420.dataY
        for (row in 0 until h) {
            y.position(row * i420.strideY)
            y.get(out, row * w, w)
        }
        val first = if (vFirst) i420.dataV else i420.dataU
        val second = if (vFirst) i420.dataU else i420.dataV
        val firstStride = if (vFirst) i420.strideV else i420.strideU
        val secondStride = if (vFirst) i420.strideU else i420.strideV
        var o = w * h
        for (row in 0 until ch) {
            for (col in 0 until cw) {
                out[o++] = first.get(row * firstStride + col)
                out[o++] = second.get(row * secondStride + col)
            }
        }
        return out
    }
}
