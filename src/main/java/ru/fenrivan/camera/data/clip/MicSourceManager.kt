/*
 * Feeds microphone PCM to ClipAudioRecorder from whichever source holds the mic. While WebRTC's
 * audio device module records, samples arrive from its callback; otherwise they come from this
 * class's own AudioRecord and reader thread. start installs both hub listeners, and opens its own
 * record only if the module is idle. After that, the record-state callback swaps the sources. stop
 * clears the listeners and then closes the own record.
 */
package ru.fenrivan.camera.data.clip

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.webrtc.audio.JavaAudioDeviceModule
import ru.fenrivan.camera.webrtc.MicRecordStateHub
import ru.fenrivan.camera.webrtc.MicSamplesHub

/**
 * Подаёт микрофон в [ClipAudioRecorder]. Пока микрофон пишет WebRTC (зритель подключён), сэмплы
 * идут из его ADM через [MicSamplesHub]; когда ADM не пишет, микрофон читает собственный
 * [AudioRecord] (два захвата одного микрофона Android не даёт). Переключение — по [MicRecordStateHub].
 */
class MicSourceManager(
    private val context: Context,
    private val recorder: ClipAudioRecorder,
) {
    /**
     * Written only under the monitor; the reader thread compares it with its own record to know
     * when to exit.
     */
    private var ownRecord: AudioRecord? = null
    private var ownThread: Thread? = null
    // Set by [stop], so a record-state callback already under way cannot start a capture after it.
    @Volatile private var stopped = false

    fun start() {
        MicSamplesHub.listener = JavaAudioDeviceModule.SamplesReadyCallback { s ->
            recorder.onPcm(s.data, s.sampleRate, s.channelCount)
        }
        MicRecordStateHub.listener = object : JavaAudioDeviceModule.AudioRecordStateCallback {
            override fun onWebRtcAudioRecordStart() = stopOwn()
            override fun onWebRtcAudioRecordStop() = startOwn()
        }
        // If WebRTC is already recording, the own capture waits for its stop callback.
        if (!MicRecordStateHub.isRecording) startOwn()
    }

    fun stop() {
        stopped = true
        MicSamplesHub.listener = null
        MicRecordStateHub.listener = null
        stopOwn()
    }

    @Synchronized
    private fun startOwn() {
        if (stopped || ownRecord != null) return
        // Without RECORD_AUDIO it returns quietly; the next module stop tries again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer holds at least two chunks. 48_000 / 50 * 2 = 1_920 bytes per 20 ms chunk, so
        // the minimum is 3_840 bytes.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, CHUNK_BYTES * 2),
        )
        // A record that fails to initialize is released, and ownRecord stays null so a later call
        // can retry.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return
        }
        rec.startRecording()
        ownRecord = rec
        ownThread = thread(name = "ClipMic") {
            val buf = ByteArray(CHUNK_BYTES)
            // Loops until stopOwn replaces ownRecord or read reports an error. copyOf gives each
            // call its own array because buf is reused.
            while (ownRecord === rec) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) break
                if (n > 0) recorder.onPcm(buf.copyOf(n), SAMPLE_RATE, 1)
            }
        }
    }

    @Synchronized
    private fun stopOwn() {
        val rec = ownRecord ?: return
        ownRecord = null
        // ownRecord is cleared first so the loop exits after its current read; join waits at most
        // 500 ms before release.
        rec.stop()
        ownThread?.join(500)
        ownThread = null
        rec.release()
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
        const val CHUNK_BYTES = SAMPLE_RATE / 50 * 2 // 20 мс моно PCM 16 бит
    }
}
