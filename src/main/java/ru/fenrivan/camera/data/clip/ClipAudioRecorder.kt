package ru.fenrivan.camera.data.clip

/**
 * Звук для клипов: принимает PCM 16 бит с микрофона (его подаёт [MicSourceManager]) и отдаёт его
 * [ClipRecorder], пока тот пишет клип. При mute вместо звука идёт тишина той же длины.
 * Одноразовый: после [stop] больше не запускается ([isDisabled]).
 */
class ClipAudioRecorder {
    @Volatile var isDisabled = false
        private set

    /** Идёт ли захват: между [start] и [stop]. */
    @Volatile var isRecording = false
        private set

    @Volatile private var muted = false

    /** Получатель PCM (pcm, sampleRate, channels); ставит [ClipRecorder] на время записи клипа. */
    @Volatile var listener: ((ByteArray, Int, Int) -> Unit)? = null

    fun start() {
        if (!isDisabled) isRecording = true
    }

    fun stop() {
        isRecording = false
        isDisabled = true
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    fun onPcm(pcm: ByteArray, sampleRate: Int, channels: Int) {
        if (!isRecording) return
        listener?.invoke(if (muted) ByteArray(pcm.size) else pcm, sampleRate, channels)
    }
}
