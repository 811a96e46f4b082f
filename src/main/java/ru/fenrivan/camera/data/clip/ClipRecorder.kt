/*
 * Records one MP4 clip per motion event from WebRTC video frames and, when the clip microphone is
 * capturing, its PCM. Frames enter through sink and PCM through a listener set on
 * ClipAudioRecorder. Both are copied and posted to a single executor thread, where the current
 * Capture creates H.264 and AAC encoders on first input and keeps every encoded sample in memory.
 * After clipMs a delayed task calls finish; stop also calls it. finish ends both encoders, muxes
 * the samples into the file and reports it. triggerCapture and stop are synchronized and allow one
 * Capture at a time.
 */
package ru.fenrivan.camera.data.clip

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.webrtc.VideoSink
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.snapshot.VideoFrameJpeg

/**
 * Клипы событий движения. По [triggerCapture] следующие [clipMs] видео-трека (H.264) и, если
 * идёт захват звука клипов, звука (AAC) кодируются MediaCodec'ом; в конце MediaMuxer пишет их
 * в dir/<eventId>.mp4 и вызывается onClip(eventId, file, durationMs). Имя файла — id события:
 * по нему [ClipUploader] дозагружает оставшиеся клипы. Пока клип пишется, новые триггеры
 * пропускаются. Кодирование идёт на своём потоке; [stop] дописывает начатый клип.
 */
class ClipRecorder(
    private val dir: File,
    private val audioRecorder: ClipAudioRecorder,
    private val clipMs: Long = 10_000L,
    private val onClip: (eventId: String, file: File, durationMs: Long) -> Unit,
) {
    /**
     * One thread keeps encoding and finishing in order. With this policy, a pending clipMs timer
     * is discarded on shutdown, so only the finish posted by stop ends the clip.
     */
    private val executor = ScheduledThreadPoolExecutor(1).apply {
        executeExistingDelayedTasksAfterShutdownPolicy = false
    }
    /**
     * Gates only triggerCapture; frames are encoded whenever a capture exists.
     */
    @Volatile private var started = false
    /**
     * Set by triggerCapture and cleared in finish; the sink and the audio listener read it from
     * other threads.
     */
    @Volatile private var capture: Capture? = null

    /** Кадры копируются в NV12 сразу; сам кадр sink не удерживает. */
    val sink = VideoSink { frame ->
        val c = capture ?: return@VideoSink
        // Timestamps count from the capture's start. For example, a frame arriving 1.5 s after the
        // trigger gets 1_500_000 µs. They are taken on arrival, not from the frame's own
        // timestamp.
        val ptsUs = (System.nanoTime() - c.startNs) / 1000
        // A frame that cannot be converted is skipped.
        val i420 = frame.buffer.toI420() ?: return@VideoSink
        val w = i420.width
        val h = i420.height
        // The I420 buffer is released even if conversion throws; nv12 is a separate array, so it
        // can cross to the executor.
        val nv12 = try { VideoFrameJpeg.toSemiPlanar(i420, vFirst = false) } finally { i420.release() }
        val rotation = frame.rotation
        // The task holds c, not the field, so queued frames stay with their own clip; once finish
        // has run, encodeVideo ignores them.
        post { c.encodeVideo(nv12, w, h, rotation, ptsUs) }
    }

    fun start() {
        started = true
    }

    @Synchronized
    fun stop() {
        started = false
        // finish is posted before shutdown, so it still runs after the tasks already queued.
        capture?.let { c -> post { finish(c) } }
        executor.shutdown()
    }

    @Synchronized
    fun triggerCapture(eventId: String) {
        // A trigger while a clip is recording is logged and dropped, not queued.
        if (!started || capture != null) {
            ClientLogger.warn(TAG, "clip for $eventId skipped (stopped or another clip is recording)")
            return
        }
        val c = Capture(eventId)
        capture = c
        // Audio joins only if the clip microphone is already capturing when the trigger comes;
        // otherwise the clip is video only.
        if (audioRecorder.isRecording) {
            // PCM uses the same startNs clock as the frames, so both tracks share one time base.
            audioRecorder.listener = { pcm, rate, channels ->
                val ptsUs = (System.nanoTime() - c.startNs) / 1000
                post { c.encodeAudio(pcm, rate, channels, ptsUs) }
            }
        }
        // If stop has already finished c, the done flag makes this timer a no-op.
        executor.schedule({ guarded { finish(c) } }, clipMs, TimeUnit.MILLISECONDS)
    }

    private fun post(block: () -> Unit) {
        // After shutdown, blocks are dropped without running.
        if (!executor.isShutdown) executor.execute { guarded(block) }
    }

    // An exception escaping an executor task would reach the default handler and end the process.
    private fun guarded(block: () -> Unit) {
        // A failing block is only logged, and the executor keeps running for later tasks.
        runCatching(block).onFailure { ClientLogger.warn(TAG, "clip encoding failed: ${it.message}", it) }
    }

    /** Runs on the executor thread. */
    private fun finish(c: Capture) {
        // finish can be reached from both the timer and stop; the second call returns here.
        if (c.done) return
        c.done = true
        // Clearing the field lets the next trigger start a new clip.
        if (capture === c) capture = null
        audioRecorder.listener = null
        // The nested finally ends and releases the audio encoder even if ending the video stream
        // throws.
        try { c.video?.let { c.endStream(it, isVideo = true) } } finally { c.audio?.let { c.endStream(it, isVideo = false) } }
        val videoFormat = c.videoFormat
        val videoSamples = c.samples.filter { it.isVideo }
        // Without a video output format or a video sample there is nothing to mux, so any audio
        // samples are discarded.
        if (videoFormat == null || videoSamples.isEmpty()) {
            ClientLogger.warn(TAG, "clip ${c.eventId}: no video frames, nothing written")
            return
        }
        dir.mkdirs()
        val file = File(dir, "${c.eventId}.mp4")
        // A clip for the same event id overwrites the earlier file.
        val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            // The rotation of the first frame is stored as the orientation hint; the pixels are
            // written unrotated.
            muxer.setOrientationHint(c.rotation)
            val videoTrack = muxer.addTrack(videoFormat)
            // The audio track exists only if the AAC encoder reported an output format.
            val audioTrack = c.audioFormat?.let { muxer.addTrack(it) }
            muxer.start()
            val info = MediaCodec.BufferInfo()
            for (s in c.samples) {
                // The elvis applies only to the audio branch, so audio samples are skipped when
                // there is no audio track.
                val track = if (s.isVideo) videoTrack else audioTrack ?: continue
                // Offset 0 because each sample is a tight copy of the encoded bytes.
                info.set(0, s.data.size, s.ptsUs, s.flags)
                muxer.writeSampleData(track, ByteBuffer.wrap(s.data), info)
            }
            // If writing throws, the muxer is still released, onClip is not called and the error
            // is logged by guarded.
            muxer.stop()
        } finally {
            muxer.release()
        }
        // Duration runs from the first to the last video timestamp. For example, 40_000 µs to
        // 9_990_000 µs gives 9_950 ms; the last frame's own length is not counted.
        val durationMs = (videoSamples.last().ptsUs - videoSamples.first().ptsUs) / 1000
        ClientLogger.warn(TAG, "clip ${c.eventId} written: ${file.length()} B, ${durationMs} ms")
        // Runs on the executor thread.
        onClip(c.eventId, file, durationMs)
    }

    /**
     * One encoded access unit in arrival order; its flags keep everything except end-of-stream.
     */
    private class Sample(val isVideo: Boolean, val data: ByteArray, val ptsUs: Long, val flags: Int)

    /** One clip being recorded; everything but [startNs] is touched only on the executor thread. */
    private class Capture(val eventId: String) {
        /**
         * Set on the triggering thread and read from the sink and audio threads to compute
         * timestamps.
         */
        val startNs = System.nanoTime()
        var done = false
        var rotation = 0
        var video: MediaCodec? = null
        var audio: MediaCodec? = null
        var videoFormat: MediaFormat? = null
        var audioFormat: MediaFormat? = null
        val samples = mutableListOf<Sample>()
        private var width = 0
        private var height = 0

        fun encodeVideo(nv12: ByteArray, w: Int, h: Int, rotation: Int, ptsUs: Long) {
            if (done) return
            // Kept before configure, so a codec that fails to start is still released in endStream.
            val codec = video ?: MediaCodec.createEncoderByType(VIDEO_MIME).also {
                video = it
                val format = MediaFormat.createVideoFormat(VIDEO_MIME, w, h).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE)
                    setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                    // Requests a key frame every second.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
                it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                it.start()
                width = w
                height = h
                // Only the first frame's rotation is kept.
                this.rotation = rotation
            }
            // The encoder is sized by the first frame; frames of another size (a camera switch
            // mid-clip) are left out.
            if (w != width || h != height) return
            // Queue, then drain without waiting; output still pending is collected in endStream.
            queue(codec, nv12, ptsUs, 0)
            drain(codec, isVideo = true, untilEos = false)
        }

        fun encodeAudio(pcm: ByteArray, sampleRate: Int, channels: Int, ptsUs: Long) {
            if (done) return
            // The sample rate and channel count come from the first PCM chunk.
            val codec = audio ?: MediaCodec.createEncoderByType(AUDIO_MIME).also {
                audio = it
                val format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, channels).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
                }
                it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                it.start()
            }
            queue(codec, pcm, ptsUs, 0)
            drain(codec, isVideo = false, untilEos = false)
        }

        fun endStream(codec: MediaCodec, isVideo: Boolean) {
            try {
                // The end-of-stream input is stamped with this track's last sample time, or 0 if
                // it has none.
                queue(codec, ByteArray(0), samples.lastOrNull { it.isVideo == isVideo }?.ptsUs ?: 0L,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(codec, isVideo, untilEos = true)
                // stop comes after the final drain; release runs in the finally block even if
                // either step throws.
                codec.stop()
            } finally {
                codec.release()
            }
        }

        /** An input the encoder has no buffer for within the timeout is dropped. */
        private fun queue(codec: MediaCodec, data: ByteArray, ptsUs: Long, flags: Int) {
            // Waits up to TIMEOUT_US (10 ms). On a timeout the input is lost; for end-of-stream
            // the flag is lost too, and drain then gives up after MAX_EOS_WAITS.
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) return
            codec.getInputBuffer(index)!!.apply { clear(); put(data) }
            codec.queueInputBuffer(index, 0, data.size, ptsUs, flags)
        }

        /** Collects encoded output; with [untilEos] waits (bounded) for the end-of-stream buffer. */
        private fun drain(codec: MediaCodec, isVideo: Boolean, untilEos: Boolean) {
            val info = MediaCodec.BufferInfo()
            var waits = 0
            while (true) {
                // While encoding it polls without waiting; when ending the stream each try waits
                // 10 ms.
                val index = codec.dequeueOutputBuffer(info, if (untilEos) TIMEOUT_US else 0)
                when {
                    // The output format comes before the first data buffer; finish passes it to
                    // addTrack.
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                        if (isVideo) videoFormat = codec.outputFormat else audioFormat = codec.outputFormat
                    index >= 0 -> {
                        // Codec config (SPS/PPS, AAC config) reaches the muxer through the format.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val buf = codec.getOutputBuffer(index)!!
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            // The bytes are copied because the buffer goes back to the codec on
                            // release.
                            samples += Sample(isVideo, ByteArray(info.size).also { buf.get(it) }, info.presentationTimeUs,
                                info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM.inv())
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                    // Any other negative index ends a normal drain at once; when ending the
                    // stream, it gives up after 100 waits of 10 ms, about 1 s.
                    !untilEos || ++waits > MAX_EOS_WAITS -> return
                }
            }
        }
    }

    private companion object {
        const val TAG = "ClipRecorder"
        const val VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        const val VIDEO_BIT_RATE = 2_000_000
        const val AUDIO_BIT_RATE = 64_000
        const val FRAME_RATE = 30
        const val TIMEOUT_US = 10_000L
        const val MAX_EOS_WAITS = 100
    }
}
